package unnamed;

/**
 * Builds the sprite set of a level and hands it to the canvas.
 */
public abstract class SceneLoader {

    public abstract void load(GameCanvas game, String[] names);
}
