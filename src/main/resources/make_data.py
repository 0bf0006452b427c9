#!/usr/bin/env python3
"""Writes the game's data packs (F*.png) beside this file; run it again to reproduce them.
Formats: README.md, 'The data files'. The art is placeholder rectangles, the sounds short beeps."""
import os
import struct

OUT = os.path.dirname(os.path.abspath(__file__))


def u8(*v): return bytes(x & 0xFF for x in v)
def s16(*v): return b"".join(struct.pack("<h", x) for x in v)
def i32(v): return struct.pack("<i", v)


def pack(name, entries):
    """entries: bytes, or (tag, bytes)."""
    out = struct.pack("<H", len(entries))
    for e in entries:
        tag, data = e if isinstance(e, tuple) else (0, e)
        out += u8(tag) + struct.pack("<I", len(data)) + data
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(out)


def sprite(frames, anims):
    """frames: (x, y, w, h, rgb); anims: (ms, [frames])."""
    out = u8(len(frames))
    for x, y, w, h, rgb in frames:
        out += s16(x, y, w, h) + u8(rgb >> 16, rgb >> 8, rgb)
    out += u8(len(anims))
    for ms, fr in anims:
        out += u8(len(fr)) + struct.pack("<H", ms) + u8(*fr)
    return out


# F0: strings
STRINGS = {0: "ADVENTURE", 1: "Start: World ", 2: "Continue", 3: "Sound: On", 4: "Sound: Off",
           5: "Skip", 6: "Press fire", 7: "World clear!", 8: "Menu", 9: "Score: ", 10: "Kills: ",
           11: "The end", 12: "(no checkpoint)",
           20: "Long ago, the towers woke up.", 21: "Walk with left/right, jump with up, attack with fire.",
           30: "Paused", 31: "Resume", 32: "Quit to title",
           40: "A stranger stands by the road.", 41: "Will you help me?", 42: "Yes", 43: "No",
           44: "Thank you!", 45: "Too bad.",
           50: "Quick: press the keys!", 51: "Well done!", 52: "Too slow!",
           74: "All worlds unlocked", 85: "All worlds cleared"}
pack("F0.png", [STRINGS.get(i, "").encode("utf-8") for i in range(100)])


# F9: sound bank, 0-3 MIDI (tag 1), 4-11 WAV (tag 0)
def midi(note):
    ev = u8(0, 0x90, note, 80, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0)
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev


def wav(period):
    data = bytes(128 + (40 if (i // period) % 2 else -40) for i in range(800))
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " +
            struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data" + struct.pack("<I", len(data)) + data)


pack("F9.png", [(1, midi(60 + 4 * i)) for i in range(4)] + [(0, wav(4 + i)) for i in range(8)])


# script records: u16 size, then type byte, s16 id, commands, 0
def script(sid, body):
    rec = u8(0) + s16(sid) + body + u8(0)
    return struct.pack("<H", len(rec)) + rec


def MSG(text, then=-1): return u8(1) + s16(text, then)
def CHOICE(text, items, cancel, confirm): return u8(2) + s16(text) + u8(len(items)) + s16(*items) + s16(cancel, confirm)
def SHOWMSG(text, ms): return u8(3) + s16(text, ms)
def QTE(k1, k2, k3, ms, ok, fail): return u8(4, k1, k2, k3) + s16(ms, ok, fail)
def FLASH(ms, argb): return u8(5) + s16(ms) + i32(argb)
def SHAKE(ms): return u8(6) + s16(ms)
def WAIT(ms): return u8(7) + s16(ms)
def SOUND(i, loop): return u8(8, i, 1 if loop else 0)
def TITLE(): return u8(11)
def RESUME(): return u8(12)
def CHUNK(cid): return u8(13) + s16(cid)
def PICK(chunk_ok, at_ok, chunk_fail, at_fail): return u8(14) + s16(chunk_ok, at_ok, chunk_fail, at_fail)
def BORDER(ms): return u8(15) + s16(ms)
def DARK(ms): return u8(16) + s16(ms)


GLOBAL = (script(1000, MSG(20) + MSG(21)) +
          script(1001, CHOICE(30, [31, 32], 1003, 1002)) +
          script(1002, RESUME()) +
          script(1003, TITLE()))

# F10: boot: font, splash (none), panel sheet, global scripts
font = sprite([(0, 0, 8, 12, 0xFFFFFF)] * 3, [(100, [0])])
panel = sprite([(-6, -6, 6, 6, 0xFFFF00), (-6, -6, 6, 6, 0x808000)], [(200, [0])] * 13 + [(300, [0, 1])])
pack("F10.png", [font, b"", panel, GLOBAL])

# F15: HUD (bars of health and energy), loading bar of 12 frames
hud = sprite([(0, 0, 100, 20, 0x303030), (4, 3, 92, 6, 0xE00000), (4, 11, 92, 6, 0x2060FF)], [(100, [0])])
bar = sprite([(-60, -4, 10 * (k + 1), 8, 0x40C040) for k in range(12)], [(100, list(range(12)))])
pack("F15.png", [hud, b"", bar])

# F16: quick-time key icons (3 animations a key: shown, pressed, missed)
keys = sprite([(-12, -12, 24, 24, 0x808080), (-12, -12, 24, 24, 0x00C000), (-12, -12, 24, 24, 0xC00000)],
              [(100, [0])] * 16 + [(150, [k % 3]) for k in range(30)])
pack("F16.png", [b""] * 5 + [keys, keys])


# F5: type rows, stage rows, tile sheets (sprites 7-9), object sheets (sprites 18-30)
def row(idx, kind, rect=(0, 0, 0, 0), effect=0, drop=0, charge=0, mode=0, speed=0, damage=0, slot=-1):
    return u8(idx, kind) + s16(*rect) + u8(effect, drop, charge, mode, 0) + s16(speed, damage) + u8(slot, 0xFF, 0)


ROWS = [row(10, 10, slot=0), row(20, 20, (-80, -30, 160, 40), 21, 6, 100, 1, 30, 10, 1), row(21, 21, slot=2),
        row(25, 25, slot=3), row(16, 16, slot=4), row(23, 23, slot=7), row(18, 18), row(14, 14, slot=8)]
tiles = sprite([(0, 0, 16, 16, c) for c in (0x101840, 0x8B5A2B, 0x707070, 0x2E8B57)], [(100, [0])])
OBJECTS = [
    sprite([(-6, -23, 12, 23, 0x00C0E0), (-6, -22, 12, 22, 0x00A0C0), (-6, -23, 24, 23, 0xFFFF60)],
           [(100, [0]), (150, [0, 1]), (300, [2])]),
    sprite([(-10, -20, 20, 20, 0xFF8000), (-10, -20, 20, 20, 0xFFFFFF), (-16, -26, 32, 32, 0xFFFF00),
            (-10, -6, 20, 6, 0x404040)],
           [(100, [0])] * 3 + [(150, [0, 1])] + [(100, [0])] * 3 + [(200, [1, 0]), (300, [2, 3])]),
    sprite([(-16, -32, 32, 32, 0xFFC000), (-20, -36, 40, 40, 0xFF4000)], [(100, [0, 1])]),
    sprite([(-5, -10, 10, 10, 0x40FF40), (-4, -9, 8, 8, 0x20C020)], [(200, [0, 1])]),
    sprite([(-12, -32, 24, 32, 0x6B3A1B), (-12, -32, 24, 32, 0x6B3A1B)], [(100, [0])]),
    b"", b"",  # slots 23 and 24 hold the quick-time key icons (F16)
    sprite([(-8, -32, 16, 32, 0x301030), (-8, -32, 16, 32, 0x301030)], [(100, [0])]),
    sprite([(-6, -23, 12, 23, 0xFF80C0), (-6, -22, 12, 22, 0xE060A0)], [(100, [0]), (150, [0, 1])]),
]
pack("F5.png", [u8(len(ROWS)) + b"".join(ROWS), u8(0), tiles, tiles, tiles] + OBJECTS + [b""] * (13 - len(OBJECTS)))

# worlds: back layer, code table, waypoints, chunks, then 12 entries a room
COLS, ROWS_N = 40, 24


def layer(cells):
    return [s16(COLS, ROWS_N), bytes(cells), b""]


def room_cells(platforms):
    solid = [0] * (COLS * ROWS_N)
    for r in range(ROWS_N):
        for c in range(COLS):
            if r >= 21 or c == 0 or c == COLS - 1:
                solid[r * COLS + c] = 1
    for c0, c1, r in platforms:
        for c in range(c0, c1):
            solid[r * COLS + c] = 1
    drawn = [2 if s else 0 for s in solid]
    collision = [2 if s else 1 for s in solid]
    deco = [1 if (r * 7 + c * 3) % 23 == 0 and not s else 0 for (r, c), s in
            zip(((i // COLS, i % COLS) for i in range(COLS * ROWS_N)), solid)]
    return deco, drawn, collision


def obj(kind, x, y, oid, *extra):
    return u8(kind, 4 + len(extra)) + s16(x, y, 0, oid, *extra)


def room(entries, objects, scripts, platforms):
    deco, drawn, collision = room_cells(platforms)
    data = u8(len(entries)) + b"".join(s16(x, y) for x, y in entries) + u8(len(objects)) + b"".join(objects)
    return layer(deco) + layer(drawn) + [data, scripts, b""] + layer(collision)


def track(kind, flags, oid, keys):
    out = u8(kind, flags) + (s16(oid) if kind in (2, 3) else b"") + s16(len(keys))
    for t, cmds in keys:
        out += s16(t) + u8(len(cmds)) + b"".join(cmds)
    return out


def POS(x, y): return u8(1) + s16(x, y)
def ANIM(a): return u8(2, a)
def FACE(left): return u8(3, 1 if left else 0)
def TRANS(kind, value, ms): return u8(5, kind) + s16(value, ms)
def WALK(x, y, speed): return u8(6) + s16(x, y, speed)


def chunks(items):
    out = u8(len(items)) + b"".join(s16(cid) + u8(len(tr)) for cid, tr in items)
    return out + b"".join(b"".join(tr) for _, tr in items)


CHUNKS = chunks([
    (900, [track(3, 0, 0, [(0, [POS(100, 200), ANIM(1)]), (600, [POS(120, 200)]), (1200, [POS(140, 200), ANIM(0)])])]),
    (901, [track(3, 0, 0, [(0, [POS(120, 200), ANIM(1)]), (900, [FACE(True)]), (1800, [FACE(False), ANIM(0)])]),
           track(3, 0, 8, [(0, [POS(150, 200), FACE(True)]), (1800, [])])]),
    (902, [track(3, 0, 8, [(0, [POS(100, 335), ANIM(1), WALK(250, 335, 60)]), (2500, [ANIM(0)])]),
           track(3, 0, 0, [(0, [POS(420, 335), FACE(True), ANIM(1), WALK(280, 335, 60)]), (2500, [ANIM(0)])]),
           track(0, 0, 0, [(0, [TRANS(1, 40, 500)]), (3500, [])])]),
])
CODES = u8(2, 1, 2, 2, 1)
WAYPOINTS = u8(2) + u8(1) + s16(240, 335, 0, 0, 0, 0, 0) + u8(2) + s16(380, 335, 0, 0, 0, 0, 0)
BACK = [s16(15, 20), bytes([1] * 300), b""]
WALL = (18, 600, 0, 1, 16, 400, 1)

ROOM1_SCRIPTS = (script(1, MSG(40) + CHOICE(41, [42, 43], 4, 3)) +
                 script(3, SHOWMSG(44, 2000) + WAIT(400) + FLASH(300, 0xFFFFFF)) +
                 script(4, SHOWMSG(45, 2000) + SHAKE(600)) +
                 script(2, SHOWMSG(50, 1500) + QTE(13, 17, 0, 3000, 5, 6)) +
                 script(5, SHOWMSG(51, 2000) + FLASH(200, 0x00FF00)) +
                 script(6, SHOWMSG(52, 2000) + DARK(200) + SHAKE(600) + BORDER(1500)))
world1 = BACK + [CODES, WAYPOINTS, CHUNKS] + room(
    [(40, 335), (470, 335)],
    [obj(*WALL), obj(23, 120, 335, 9, 1), obj(20, 300, 335, 5, 1), obj(25, 200, 330, 6, 7),
     obj(23, 420, 335, 10, 2), obj(16, 480, 335, 7, 1, 1), obj(16, 570, 335, 8, -1, 0)],
    ROOM1_SCRIPTS, [(8, 14, 17)]) + room(
    [(60, 335)],
    [obj(*WALL), obj(16, 40, 335, 7, 0, 2), obj(25, 300, 330, 6, 8), obj(23, 200, 335, 9, 7),
     obj(16, 570, 335, 8, -1, 0)],
    script(7, CHUNK(902)), [(20, 26, 17)])
world2 = BACK + [CODES, WAYPOINTS, CHUNKS] + room(
    [(40, 335)],
    [obj(*WALL), obj(20, 300, 335, 5, 1), obj(25, 150, 330, 6, 6), obj(16, 570, 335, 8, -1, 0)],
    b"", [(10, 16, 17), (24, 30, 18)])
pack("F3.png", world1)
pack("F4.png", world2)
