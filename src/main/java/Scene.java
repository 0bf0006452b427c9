/** The type of GameScreen.scene, which the game only clears. */
public class Scene
{
}
