package unnamed;

import bbs.framework.starter.BBSStarter;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas the MIDlet shows: keys, fonts, images, music, and the threads that load the game
 * and run its loop; the game on it: the menu, then levels played on a board.
 */
public abstract class GameCanvas extends Canvas {

    // Fields

    public BBSStarter midlet;
    public int width, height;
    // 0 loading, 1 menu, 3 start a level, 5 playing, 6 paused, 7 won, 8 game over, 9 level
    // passed, 10 quit
    public int state;
    // the game clock: 30 more each tick of the loop, which comes every 30 ms
    public int time;
    public boolean soundOn, musicOn, vibraOn;
    public BoardMetrics metrics = new BoardMetrics();
    protected InputState input = new InputState();
    protected LoadingScreen loading = new LoadingScreen();
    protected Screen menu;
    // in getSpriteNames order: drawText's font n is fonts[n - 1]
    protected FontLoader[] fonts;
    private Hashtable images = new Hashtable();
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

    // Shows "Please Wait..." while a thread loads the game, and starts the loop.
    public final void start() {
        width = getWidth();
        height = getHeight();
        new UpdateThread(this, UpdateThread.MODE_INIT);
        new UpdateThread(this, UpdateThread.MODE_WAIT);
    }

    public final void pause() {
        if (state == 5) {
            state = 6;
        }
    }

    public final void resume() {
        if (state == 6) {
            state = 5;
        }
    }

    // Ends the game: the loop stops and the MIDlet leaves.
    public final void advance() {
        state = 10;
        midlet.quitApp();
    }

    // The tune of the screen now shown, heard when music is on.
    public final void setMusic(String name) {
        GameUtil.playMusic(this, name, musicOn);
    }

    // A PNG of the jar, loaded once; null when it is missing.
    public final Image loadImage(String path) {
        Image image = (Image) images.get(path);
        if (image == null) {
            try {
                image = Image.createImage("/" + path);
                images.put(path, image);
            } catch (Exception ex) {
            }
        }
        return image;
    }

    /**
     * Draws text, or chars when text is null, in font 1 to 4 with its top at y. anchor is
     * Graphics.HCENTER, LEFT or RIGHT. A character the font lacks, such as '\000', draws nothing
     * and takes no room.
     */
    public final void drawText(Graphics g, int x, int y, String text, char[] chars, int font, int anchor) {
        FontLoader loader = fonts[font - 1];
        if (text != null) {
            chars = text.toCharArray();
        }
        int textWidth = 0;
        for (int n = 0; n < chars.length; n++) {
            int i = loader.charset.indexOf(chars[n]);
            if (i >= 0) {
                textWidth += loader.glyphTable[i][2];
            }
        }
        if (anchor == Graphics.HCENTER) {
            x -= textWidth / 2;
        } else if (anchor == Graphics.RIGHT) {
            x -= textWidth;
        }
        for (int n = 0; n < chars.length; n++) {
            int i = loader.charset.indexOf(chars[n]);
            if (i >= 0) {
                int[] glyph = loader.glyphTable[i];
                g.drawRegion(loader.atlas, glyph[0], glyph[1], glyph[2], glyph[3], 0, x, y, Graphics.TOP | Graphics.LEFT);
                x += glyph[2];
            }
        }
    }

    // Events sent by the soft keys: 1 the left, 2 the right.
    protected void onEvent(int event) {
    }

    /**
     * Left soft key: event 1; right soft key: event 2. The rest by their game action: arrows and
     * fire (the emulator's 2, 4, 6, 8 and 5 too), GAME_A select (held for selectPressed), GAME_B
     * start, GAME_C bonus (the emulator's 1, 3 and 7).
     */
    protected final synchronized void keyPressed(int keyCode) {
        input.pressed = true;
        if (keyCode == -6) {
            onEvent(1);
        } else if (keyCode == -7) {
            onEvent(2);
        } else {
            switch (getGameAction(keyCode)) {
            case UP: input.up = true; break;
            case DOWN: input.down = true; break;
            case LEFT: input.left = true; break;
            case RIGHT: input.right = true; break;
            case FIRE: input.fire = true; break;
            case GAME_A: input.select = input.selectPressed = true; break;
            case GAME_B: input.startPressed = true; break;
            case GAME_C: input.bonusPressed = true; break;
            }
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        if (getGameAction(keyCode) == GAME_A) {
            input.selectPressed = false;
        }
    }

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
