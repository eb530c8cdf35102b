package unnamed;

import bbs.framework.starter.BBSStarter;

/**
 * The game on the canvas: the menu, then levels played on a board.
 */
public abstract class GameCanvas extends GameCanvas2 {

    // Fields

    public Background background;
    public Layer overlay = new Layer(this, 0);
    public int level = 1;
    // the menu screen to show when a round has sent the game back to the menu (0: none)
    public int pendingState;
    protected EntityController entities;

    // Constructors

    public GameCanvas(BBSStarter midlet) {
        this.midlet = midlet;
    }

    // Methods

    protected abstract SceneLoader createLoader();

    public abstract String[] getSpriteNames();

    public abstract Screen createMenu();

    public abstract Background createLayer();

    public abstract void initLevel();

    public abstract void updateLayout();

    public abstract void finishRound();

    public abstract void update(InputState input, int time);

    public final void setSprites(EntityController entities) {
        this.entities = entities;
    }

    // Loads the fonts named by getSpriteNames, the background and the menu, then shows the menu.
    public final void loadAssets() {
        String[] names = getSpriteNames();
        fonts = new FontLoader[names.length];
        for (int n = 0; n < names.length; n++) {
            fonts[n] = new FontLoader(this, names[n]);
        }
        createLayer().attachTo(this);
        // Fixes the board's margins for this screen before the first level's board is set up.
        updateLayout();
        menu = createMenu();
        state = 1;
    }

    /**
     * One step of the loop: the clock, then the keys and the clock handed to the menu (state 1)
     * or the game; state 3 loads a level and starts it. The loop calls it only once loaded.
     */
    public final synchronized void tick() {
        time += 30;
        if (state == 1) {
            if (pendingState > 0) {
                menu = createMenu();
                menu.currentScreen = pendingState;
                pendingState = 0;
                setMusic("menu");
            }
            menu.handleInput(this, input, 0);
            menu.update(this, time);
        } else {
            if (state == 3) {
                if (entities != null) {
                    entities.release();
                }
                createLoader().load(this, null);
                initLevel();
                updateLayout();
                state = 5;
            }
            // A level's first update comes in the tick that starts it, before it is drawn.
            update(input, time);
            if (state == 5) {
                entities.update(this, time);
            }
        }
        reset();
    }

    // Forgets the keys seen: each tick ends with it, and a level starts with none pending.
    public final void reset() {
        input.up = input.down = input.left = input.right = input.fire = input.select = false;
        input.pressed = input.startPressed = input.bonusPressed = false;
    }
}
