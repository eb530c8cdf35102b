package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A menu screen: rows of items, one row a screen, and a cursor on the current row.
 */
public abstract class Screen {

    // Fields

    // 1-based: the current row is menuItems[currentScreen - 1]
    public int currentScreen = 1;
    // 1-based item of the current row
    public int cursor = 1;
    public String[][] menuItems;
    // how far a slide has moved the screen from its place
    protected int offsetX, offsetY;

    // Constructors

    public Screen(GameCanvas game) {
        menuItems = getMenuItems();
    }

    // Methods

    public abstract String[][] getMenuItems();

    public abstract void update(GameCanvas game, int time);

    public abstract void handleInput(GameCanvas game, InputState input, int type);

    public abstract void onMenuSelect(GameCanvas game, int currentScreen, int action);

    public abstract void paint(GameCanvas game, Graphics g);

    public abstract void enter(GameCanvas game);

    // The menu's tune ends as the menu leaves.
    public void exit(GameCanvas game) {
        GameUtil.stopMusic("menu");
    }

    /**
     * Draws the items of the current row from `first` on, one under the other `gap` apart from
     * y, the one under the cursor in cursorFont.
     */
    public final void drawMenu(GameCanvas game, Graphics g, int x, int y, int anchor, int gap, int font, int cursorFont, int first) {
        String[] items = menuItems[currentScreen - 1];
        for (int n = first; n < items.length; n++) {
            game.drawText(g, x, y + (n - first) * gap, items[n], null, n == cursor - 1 ? cursorFont : font, anchor);
        }
    }
}
