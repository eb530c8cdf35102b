package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What the board is drawn over. style is the type it is drawn with.
 */
public abstract class Background {

    // Fields

    public int style;

    // Methods

    // Makes this the layer that the game's board draws first.
    public final void attachTo(GameCanvas game) {
        game.background = this;
    }

    public abstract void draw(GameCanvas game, Graphics g, int type);
}
