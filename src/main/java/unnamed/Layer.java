package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen layer: a fill chosen by its type, then an optional image.
 */
public class Layer extends Background {

    // Fields

    private Image image;

    // Constructors

    public Layer(GameCanvas game, int style) {
        this.style = style;
    }

    // Methods

    // Sets the image drawn over the fill; null draws none.
    public final void init(GameCanvas game, Image image) {
        this.image = image;
    }

    /**
     * Type 0 draws no fill, so what lies under shows; any other type clears the whole frame, type
     * 2 (the board) in slate blue and the rest in black.
     */
    public void draw(GameCanvas game, Graphics g, int type) {
        if (type != 0) {
            g.setColor(type == 2 ? 0x4a6a8a : 0x000000);
            g.fillRect(0, 0, game.width, game.height);
        }
        if (image != null) {
            g.drawImage(image, 0, 0, 0);
        }
    }
}
