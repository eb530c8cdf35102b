package unnamed;

import game.GameScreen;

import javax.microedition.lcdui.Graphics;

/**
 * The board's size and where it lies on the screen: the screen shows the board from originX,
 * originY on. It also draws each frame: the loading screen, the menu, or the board with the
 * background layer under the entity controller and the overlay over it.
 */
public final class BoardMetrics {

    // Fields

    public int boardWidth, cellWidth, cellHeight, originX, originY;

    // Methods

    /**
     * Square cells of 32 px. The board is the given columns with a margin of `originCol` cells on
     * each side, the grid's column offset in BlockGame. level, border and wrap are not used.
     */
    public final void setup(GameCanvas game, int level, int columns, int x, int y, int border, boolean wrap) {
        cellWidth = cellHeight = 32;
        boardWidth = (columns + 2 * ((GameScreen) game).originCol) * cellWidth;
        originX = x;
        originY = y;
    }

    public final void draw(GameCanvas game, Graphics g) {
        if (game.state == 0) {
            game.loading.paint(game, g);
            return;
        }
        game.background.draw(game, g, game.background.style);
        if (game.state == 1) {
            // The menu is drawn moved by its slide.
            g.translate(game.menu.offsetX, game.menu.offsetY);
            game.menu.paint(game, g);
            g.translate(-game.menu.offsetX, -game.menu.offsetY);
        } else if (game.entities != null) {
            for (int depth = 0; depth < game.entities.layerCount; depth++) {
                game.entities.draw(game, g, depth);
            }
            game.overlay.draw(game, g, 0);
        }
    }
}
