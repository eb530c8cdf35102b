/*
 * Base for the object that drives gameplay sprites: it holds the sprite array, draws one sprite
 * per call by index, and releases them all.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class EntityController implements Resource {

    // Fields

    public Sprite[] sprites;
    public int frameIndex;
    // how many depths draw is called with each frame
    public int layerCount;

    // Constructors

    public EntityController(Sprite[] sprites, int startX, int startY) {
        // startX and startY are not read here.
        frameIndex = 0;
        this.sprites = sprites;
    }

    // Methods

    public abstract void update(GameCanvas game, int time);

    public void handleInput(GameCanvas game, InputState input) {
    }

    public boolean draw(GameCanvas game, Graphics g, int frame) {
        // frame indexes sprites directly, so it must be below sprites.length; the result is
        // whatever Sprite.draw returns.
        return sprites[frame].draw(game, g);
    }

    public final void release() {
        if (sprites != null) {
            for (int n = 0; n < sprites.length; n++) {
                sprites[n].release();
                sprites[n] = null;
            }
            sprites = null;
        }
    }
   
    // helpers
    protected static boolean isMultiple(int value, int delay) {
        return value % delay == 0;
    }
}
