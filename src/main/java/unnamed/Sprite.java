package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet with frame sequences, drawn centred at x, y. In play (any state past the menu)
 * x and y are board coordinates and the board's origin is subtracted; in the menu they are
 * screen coordinates.
 */
public final class Sprite implements Resource {

    // Fields

    public int x, y;
    public SpriteSheet sheet;
    private int[][] sequences = new int[0][];
    // the sequence that setFrame indexes (0-based) and the frame chosen in it
    private int sequence;
    private int frame;

    // Constructors

    /**
     * The last four numbers are not used by these sprites.
     */
    public Sprite(GameCanvas game, String path, int x, int y, int left, int top, int right, int bottom) {
        sheet = new SpriteSheet(game, path);
        this.x = x;
        this.y = y;
    }

    // Methods

    /**
     * Adds a sequence of sheet frames; the first one added is sequence 1. Frames change only
     * through setFrame, so the delay and loop flag are not used.
     */
    public final void setSequence(int[] frames, int delay, boolean loop) {
        int[][] grown = new int[sequences.length + 1][];
        System.arraycopy(sequences, 0, grown, 0, sequences.length);
        grown[sequences.length] = frames;
        sequences = grown;
    }

    /**
     * Makes sequence n (1-based) the one that setFrame indexes and returns its length.
     */
    public final int frameCount(int n, int unused) {
        sequence = n - 1;
        return sequences[sequence].length;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
    }

    public final boolean draw(GameCanvas game, Graphics g) {
        int[] data = sheet.frameData[sequences[sequence][frame]];
        int left = x - sheet.frameWidth / 2 + data[4];
        int top = y - sheet.frameHeight / 2 + data[5];
        if (game.state > 1) {
            left -= game.metrics.originX;
            top -= game.metrics.originY;
        }
        g.drawRegion(sheet.sheet, data[0], data[1], data[2], data[3], 0, left, top, Graphics.TOP | Graphics.LEFT);
        return true;
    }

    public final void release() {
        sheet.release();
        sequences = null;
    }
}
