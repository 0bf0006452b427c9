/**
 * Drives one enemy unit frame by frame as a state machine stored in stats[13]. Each frame,
 * updateLogic counts down the attack timers. It targets GameScreen.player while that player's
 * isReady() is false, applies contact damage through a halved bounds rectangle, and then moves
 * through states 0 to 7. States 0 to 3 idle, walk waypoint legs, slide sideways toward the target
 * and wait in contact; 4 attacks; 5 to 7 play charge, effect and drop-then-reset steps. applyState
 * turns the state into an animation action, and render draws the unit plus a charge bar in state
 * 5. Objects with stats[6] == 5 need reset() before updateLogic, because reset allocates the
 * timers array.
 */
public class Turret extends GameObject {

    // 蓄力时记录的剩余时间
    
    private int[] timers;
    
    /**
     * Copy of timeLeft, taken every frame while in state 5, which render scales into the charge
     * bar; setStats writes stat index 2, not this field, because its parameter of the same name
     * shadows it.
     */
    int chargeTime;
    
    /**
     * Reassigned every active frame to GameScreen.player or null, so it never outlives one update;
     * reset also clears it.
     */
    private GameObject target;
    
    public static GameObject create(int objectType, int roomId,
                                    int[] params) {
        Turret turret = new Turret();
        turret.init(objectType, params);
        GameObject.attach(turret, roomId);
        return turret;
    }

    // 初始化角色的属性
    public final void setStats(int detectRange,
                               int moveSpeed,
                               int chargeTime) {
        // The base is restored first, and only positive arguments are written, so a zero or
        // negative argument keeps the base value.
        resetBase();
        if (detectRange > 0) {
            setStatsIndex(0, detectRange, 1);
        }
        if (moveSpeed > 0) {
            setStatsIndex(1, moveSpeed, 1);
        }
        if (chargeTime > 0) {
            setStatsIndex(2, chargeTime, 1);
        }
        // Rebuilt last so the cached rectangle matches the data after the base reset.
        hitRect = computeHitRect();
    }

    public final void reset() {
        resetBase();
        clearPath();
        clearCache();
        
        target = null;
        
        // A dead unit goes straight to state 7 and returns before timers is allocated; updateLogic
        // also returns early for dead units, so it never reads the missing array.
        if (isDead()) {
            timeLeft = 0;
            setState(7);
            return;
        }
        // setState(0) loads a 1500 ms countdown into stats[15] and stats[14].
        setState(0);
        // A non-positive stats[12] makes getNextTile start the route at stats[5].
        stats[12] = -1;
        // 定时器已结束时, 立刻变为状态7
        if (canMove()) {
            setState(7);
        }
        applyState();
        if (isOwnedByPlayer()) {
            // Only objects with stats[6] == 5 get this array; updateLogic and state 3 read
            // timers[0] under the same test, so the first shot waits 3000 ms.
            timers = new int[1];
            timers[0] = 3000;
        }
    }
    
    final void resetState() {
        // setState(7) also sets both attack timers to -1, which stops the per-frame countdown and
        // keeps isTimerReady false.
        super.resetState();
        timeLeft = 0;
        setState(7);
    }

    // 炮台可被激活的条件是由定时器和当前状态决定
    final boolean isReady() {
        // Same test as canMove plus state 6; updateLogic treats false as able to deal or receive
        // contact damage, for this unit and for the player.
        return (timeLeft <= 0)
            || (stats[13] == 6)
            || (stats[13] == 7);
    }
    
    public final int[] getRect() {
        return boundsRect();
    }
    
    // 切换状态并重置攻击定时器
    final void setState(int state) {
        // State 0 reloads 1500 ms, state 3 reloads 200 ms, and every other state -1; for example,
        // setState(3) sets stats[15] and stats[14] to 200, so isTimerReady turns true after 200 ms
        // of frames.
        stats[13] = state;

        // 设置定时器
        int timer = -1;
        if (state == 0) {
            timer = 1500;
        } else if (state == 3) {
            timer = 200;
        }
        stats[15] = timer;
        stats[14] = stats[15];
    }
    
    private void applyState() {
        int action = -1;
        // 状态4时, 类型数据[14]可覆盖动作
        if (stats[13] == 4) {
            int[] list = getLinkData();
            if (list != null) {
                int[] data = GameScreen.getItemRow(list[0]);
                if (data != null && data[14] >= 0) {
                    action = data[14];
                }
            }
        }
        
        // States 0 and 3 map to action 1, 1 and 2 to action 2, 4 to 3, 5 to 7, and 6 and 7 to 8;
        // states 4 to 7 pass flag 1, and an unknown state gives action 0 with flag -1.
        int newAction = 0;
        int flag = -1;
        switch (stats[13]) {
            case 0:
                newAction = 1;
                break;
            case 1:
                newAction = 2;
                break;
            case 2:
                newAction = 2;
                break;
            case 3:
                newAction = 1;
                break;
            case 4:
                newAction = 3;
                flag = 1;
                break;
            case 5:
                newAction = 7;
                flag = 1;
                break;
            case 6:
                newAction = 8;
                flag = 1;
                break;
            case 7:
                newAction = 8;
                flag = 1;
                break;
            default:
        }
        if (action >= 0) {
            newAction = action;
        }
        
        // 如果动画的id不一样, 则切换动画
        if (getAction() != newAction) {
            setAction(newAction, flag);
        }
    }

    final void setDirection(int dir) {
        // flags keeps the last direction, so hitRect is recomputed only when the direction really
        // changes.
        int oldDir = flags;
        super.setDirection(dir);
        if (dir != oldDir) {
            hitRect = computeHitRect();
            flags = dir;
        }
    }    
    
    // 定时器未结束且不处于状态7时返回false
    final boolean canMove() {
        // Used by reset and by state 5 to decide whether charging ends in the effect states or
        // returns to idle.
        return (timeLeft <= 0) || (stats[13] == 7);
    }

    private boolean isCharging() {
        return stats[13] == 5;
    }
    
    // 得到相对于自身坐标的碰撞矩形
    private int[] computeHitRect() {
        // Returns an offset rectangle {dx, dy, width, height} relative to getX/getY when data[9]
        // is 1 or 3, rangeRect when data[9] is 2, and null otherwise or when data is missing.
        int[] data = getData();
        if (data == null) {
            return null;
        }
        
        final int[] result;
        if ((data[9] == 1)
         || (data[9] == 3)) {
            int[] rect = boundsRect();
            if (rect == null) {
                return null;
            }
            // Width and height are taken while rect[0] and rect[1] are still absolute; for
            // example, bounds (100,50)-(130,90) at position (110,90) become (-10,-40,30,40).
            rect[2] -= rect[0];
            rect[3] -= rect[1];
            rect[0] -= getX();
            rect[1] -= getY();
            result = rect;
        } else if ((data[9] == 2)
                || (data[9] == 3)) {
            result = rangeRect;
        } else {
            result = null;
        }
        return result;
    }
    
    private boolean canReachTarget() {
        // Range test: the target's hitRect against this unit's rangeRect; canReachDestination
        // below does the same against the tighter hitRect, meaning contact.
        if ((target == null) || (rangeRect == null)) {
            return false;
        }
        return GameScreen.rectsOverlap(target.hitRect, target, rangeRect, this);
    }

    private boolean canReachDestination() {
        if ((target == null) || (hitRect == null)) {
            return false;
        }
        return GameScreen.rectsOverlap(target.hitRect, target, hitRect, this);
    }
    
    // 攻击定时器是否到期
    private boolean isTimerReady() {
        // A reload of -1 means the timer is off, so states other than 0 and 3 never report ready
        // unless state 4 sets 1000.
        return (stats[15] >= 0) 
            && (stats[14] <= 0);
    }
    
    // 得到寻路的下一个tile, 得到的是tile的索引
    private int getNextTile() {
        // stats[5] <= 0 means no route (-1); with no current tile the route starts at stats[5];
        // otherwise it returns the waypoint after stats[12].
        if (stats[5] <= 0) {
            return -1;
        }
        if (stats[12] <= 0) {
            return stats[5];
        }
        return GameScreen.getNextWaypoint(stats[12]);
    }
    
    private int getMoveFlags (int tx) {
        // 4112 is 0x1010, the bit state 2 tests to move left; 8256 is 0x2040 for facing right.
        if (tx < getX()) {
            return 4112;
        }
        return 8256;
    }
    
    private boolean isOwnedByPlayer() {
        return stats[6] == 5;
    }

    final void updateLogic() {
        // 避免重复update
        if (updated) {
            return;
        }
        updated = true;

        // 如果炮台死亡, 直接退出
        if (isDead()) {
            return;
        }

        // 角色自己逻辑更新
        update();
        advance(GameScreen.frameTime);
        
        // 已被移除则退出
        if (isRemoved()) {
            return;
        }
        
        // 蓄力时间保存
        if (isCharging()) {
            // Saved before the isActive check, so the charge bar stays current even while
            // inactive.
            chargeTime = timeLeft;
        }

        // 未激活时不再处理
        if (!isActive()) {
            return;
        }
        
        // ATK TIMER
        if ((stats[15] >= 0) && (stats[14] >= 0)) {
            stats[14] -= GameScreen.frameTime; 
        }
        
        // TIMERS
        if (isOwnedByPlayer() && (timers[0] > 0)) {
            if ((GameScreen.platformFlags & 0xff) == 20) {
                System.gc();
            }
            timers[0] -= GameScreen.frameTime;
        }
        
        ////////////////////////////////////////////////////////////////////////
        // 检测目标
        if ((GameScreen.player != null) && !GameScreen.player.isReady()) {
            target = GameScreen.player;
            if (target != null) {
                setDirection(getMoveFlags(target.getX()));
            }
        } else {
            target = null;
        }
        ////////////////////////////////////////////////////////////////////////
        // 用缩小一半的碰撞矩形检测是否碰到目标, 碰到则造成伤害
        if (!isReady() && (target != null) && !target.isReady()) {
            boolean hit;
            // Shifting each value right by one halves it, so (-10,-40,30,40) becomes
            // (-5,-20,15,20), and damage needs a closer overlap than hitRect.
            int[] rect = boundsRect();
            if (rect == null) {
                hit = false;
            } else {
                rect[2] -= rect[0];
                rect[3] -= rect[1];
                rect[0] -= getX();
                rect[1] -= getY();
                for (int i = 0; i < 4; i++) {
                    rect[i] >>= 1;
                }
                hit = GameScreen.rectsOverlap(target.hitRect, target, rect, this);
            }
            int[] data;
            int dmg;
            // Damage is dealt only when data[12] is positive, with flags as the direction; the
            // cast requires GameScreen.player to be a Target.
            if (hit && ((data = getData()) != null) && ((dmg = data[12]) > 0)) {
                ((Target) target).applyDamage(flags, dmg);
            }
        }
        
        switch (stats[13]) {
            ////////////////////////////////////////////////////////////////////
            case 0: {
                // In range and in contact goes to state 3; in range without contact slides (state
                // 2) only when stats[11] is positive.
                if (canReachTarget()) {
                    if (canReachDestination()) {
                        setState(3);
                        break;
                    }
                    if (stats[11] > 0) {
                        setState(2);
                    }
                    break;
                }
                int nextTile;
                // A walk leg starts only after isTimerReady, so each leg begins after the 1500 ms
                // that setState(0) loaded.
                if ((stats[11] > 0) && ((nextTile = getNextTile()) > 0)
                 && isTimerReady()) {
                    int[] step = GameScreen.getWaypoint(nextTile);
                    startMove(step[0], step[1],
                              stats[11], -1);
                    setDirection(getMoveFlags(step[0]));
                    // 寻路
                    setState(1);
                }
                break;
            }
            // 寻路
            ////////////////////////////////////////////////////////////////////
            case 1: {
                // Falling back to state 0 does not end this case; a later setState in the same
                // frame can override it.
                if (stats[11] <= 0) {
                    setState(0);
                }
                // Arrival is read before the range checks, and only applies if the target is out
                // of range.
                boolean arrived = isMoveFinished();
                
                if (canReachTarget()) {
                    if (canReachDestination()) {
                        setState(3);
                        break;
                    }
                    setState(2);
                    break;
                }
                if (arrived) {
                    // On arrival the route moves on one waypoint and returns to state 0, which
                    // waits another 1500 ms before the next leg.
                    stats[12] = getNextTile();
                    setState(0);
                }
                break;
            }
            case 2: {
                if (stats[11] <= 0) {
                    setState(0);
                }
                
                if (target != null) {
                    // 左右移动
                    int dx = stats[11] * GameScreen.frameTime / 1000;
                    if (dx > 0) {
                        if ((flags & 0x1010) != 0) {
                            dx = -dx;
                        }
                        int step = GameScreen.toFixed(dx);

                        int targetX = x;
                        int targetY = y;
                        if (!GameScreen.isTileFlag(GameScreen.toTileX(GameScreen.toPixels(targetX)),
                                GameScreen.toTileX(GameScreen.toPixels(targetY)), 17)) {
                            // Moves in chunks of at most 2048 fixed units so a tile with flag 17
                            // cannot be skipped; a position within 8 pixels of either map edge
                            // falls back to x.
                            while (step != 0) {
                                int dd = Math.abs(step) > 2048 ? 2048 : Math.abs(step);
                                dd *= step > 0 ? 1 : -1;
                                
                                targetX += dd;
                                
                                if (GameScreen.toPixels(targetX) < 8
                                        || GameScreen.toPixels(targetX) > GameScreen.getMapWidth() - 8) {
                                    targetX = x;
                                }
                                
                                // On hitting a flag-17 tile, targetX snaps next to that tile's
                                // edge, on the side the unit came from, and the walk stops.
                                if (GameScreen.isTileFlag(GameScreen.toTileX(GameScreen.toPixels(targetX)),
                                        GameScreen.toTileX(GameScreen.toPixels(targetY)), 17)) {
                                    if (dx > 0) {
                                        targetX = GameScreen.toTileCoord(GameScreen.toTileX(GameScreen.toPixels(targetX))) - 8;
                                    } else {
                                        targetX = GameScreen.toTileCoord(GameScreen.toTileX(GameScreen.toPixels(targetX)) + 1) + 8;
                                    }
                                    dx = 0;
                                    break;
                                }
                                step -= dd;
                            }
                        }
                        // 前方在范围内且没有阻挡时才移动
                        if (GameScreen.isWallAt(getX() + dx, getY() + 1)
                         && !GameScreen.isBlockedAt(getX() + dx + 16 * (dx > 0 ? 1 : -1), getY())) {
                            setX(targetX);
                        }
                    }
                }
                
                // Stays in state 2 while in range without contact; it goes to state 3 on contact
                // and back to 0 when out of range.
                if (canReachTarget()) {
                    if (canReachDestination()) {
                        setState(3);
                    }
                    break;
                }
                
                setState(0);
                break;
            }
            ////////////////////////////////////////////////////////////////////
            case 3: {
                if (canReachTarget()) {
                    if (canReachDestination()) {
                        boolean ready;
                        // Objects with stats[6] == 5 fire on the 3000 ms timers[0]; others fire on
                        // the 200 ms attack timer that setState(3) loaded.
                        if (isOwnedByPlayer()) {
                            ready = !this.isReady() 
                                 && (stats[13] != 5)
                                 && (timers[0] <= 0);
                        } else {
                            ready = isTimerReady();
                        }
                        
                        if (ready) {
                            if (isOwnedByPlayer()) {
                                // The 3000 ms reload is reset right when the shot starts.
                                stopMoving();
                                timers[0] = 3000;
                                GameScreen.playSound(11);
                            }
                            setAttacking(false);
                            clearRoute();
                            setState(4);
                        }
                        break;
                    }
                    if (stats[11] > 0) {
                        setState(2);
                    }
                    break;
                }
                setState(0);
                break;
            }
            ////////////////////////////////////////////////////////////////////
            case 4: {
                int[] data = getData();
                // While attacking, units with data[9] of 1 or 3 call clearTarget every frame.
                if ((data != null) && ((data[9] == 1)
                                    || (data[9] == 3))) {
                    clearTarget();
                }

                if (animation.isDone()) {
                    // After the attack animation, units without stats[6] == 5 get a 1000 ms
                    // reload, replacing the 200 ms that setState(3) loaded.
                    setState(3);
                    if (!isOwnedByPlayer()) {
                        stats[15] = 1000;
                    }
                    stats[14] = stats[15];
                }
                break;
            }
            ////////////////////////////////////////////////////////////////////
            case 5: {
                if (animation.isDone()) {
                    // Charging ends early back to idle while timeLeft is still positive.
                    if (!canMove()) {
                        setState(0);
                        break;
                    }
                    setState(6);
                }
                break;
            }
            ////////////////////////////////////////////////////////////////////
            case 6: {
                if (animation.isDone()) {
                    setState(7);
                    // The effect id comes from stats[4]; zero or less spawns nothing.
                    if (stats[4] > 0) {
                        GameObject.spawnEffect(stats[4],
                                               getX(), getY());
                    }
                }
                break;
            }
            ////////////////////////////////////////////////////////////////////
            case 7: {
                if (animation.isDone()) {
                    // 掉落物品
                    GameObject.spawnItem(stats[8]);
                    resetState();
                    ++GameScreen.statValues[3];
                }
                break;
            }
            ////////////////////////////////////////////////////////////////////
            default:
                break;
        }
        // Runs after the switch so the animation matches any state change made this frame.
        applyState();
        stopAll();
        clearMessage();
    }

    // 渲染炮台
    public final void render() {
        if (isDead()) {
            return;
        }
        if (isRemoved()) {
            return;
        }
        if (isHidden(64)) {
            return;
        }

        prepareRender();
        
        // Highlights only on the first frame of the charging animation.
        if ((stats[13] == 5)
         && (animation.getFrameIndex() == 0)) {
            highlight = 1;
        } else {
            highlight = 0;
        }
        prepare();

        // 蓄力进度条
        if (isCharging()) {
            int x = screenX - 15;
            int y = screenY - 65;
            // Inner bar up to 29 pixels inside the 30-pixel outline, scaled by stats[0], which
            // must be non-zero here; for example, chargeTime 500 with stats[0]=1000 gives 14.
            int remain = chargeTime * 29 / stats[0];

            CanvasBase.graphics.setColor(0xFFFFFF);
            CanvasBase.graphics.drawRect(x, y, 30, 4);
            CanvasBase.graphics.setColor(0xFF0000);
            CanvasBase.graphics.fillRect(x + 1, y + 1, remain, 3);
        }
        
        if (hitRect != null) {
            // Drawn only when there is a hit rectangle, raised by its fourth value (its height in
            // the bounds case).
            GameObject.drawAt(this, screenX, screenY - hitRect[3]);
        }
    }
}
