package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All board and animation state lives in fields because update, handleInput and draw are called
 * separately on the same instance. Sprites 0 to 9 animate the piece type with the same index,
 * sprite 10 holds the plain tiles indexed by type, sprite 11 the clearing effect and sprite 12 the
 * orientation marker.
 */
public final class BlockGame extends EntityController {

    /**
     * Values 6 and 7 have no case in update, so the board stays frozen in them until fire in
     * handleInput hands control back to the screen.
     */
    private int state;
    /**
     * Board offset in cells: cell (row, col) is centred at cellWidth × (originCol + col) +
     * cellWidth / 2 and cellHeight × (originRow + row) + cellHeight / 2 in pixels.
     */
    private int originCol;
    private int originRow;
    /**
     * Column of the active piece, 0 to 5; spawn resets it to 2 and handleInput moves it only into
     * an empty neighbour.
     */
    private int cursorCol;
    /**
     * Screen y of the active piece in pixels; rowIndex turns it into a grid row, and state 1 adds
     * one pixel per accepted cycle.
     */
    private int pieceY;
    /**
     * Type 0 to 9 of the active piece; in state 3 it also picks which sprite update advances and
     * draw paints.
     */
    private int pieceType;
    /**
     * Pixel progress of one gravity step in state 5; falling cells are drawn this far below their
     * row and move a whole row when it reaches cellHeight.
     */
    private int dropTimer;
    /**
     * Step of the clearing effect in state 4, -1 while idle; draw also uses it as the frame of
     * sprite 11 over matched cells.
     */
    private int vibrateTimer;
    // Cell codes: 0-9 piece type, 10 empty; higher tens mark a transient state (matched, shifting, falling, animating, selectable)
    private int[][] grid;
    /**
     * Set once the first update in canvas state 5 has copied the screen's settings and loaded the
     * images.
     */
    private boolean started;
    /**
     * True while the piece glides to its new column; handleInput ignores sideways and down input
     * until it ends.
     */
    private boolean sliding;
    /**
     * Pixel shift of the glide, grown a quarter cell per tick in state 1 and reset to 0 when the
     * glide ends.
     */
    private int slideOffset;
    private int slideDir;
    /**
     * Set by checkCellRules when a type 0 or 8 piece moves a neighbour left or right; update
     * clears them once that neighbour's grid cell has been moved.
     */
    private boolean leftPending;
    private boolean rightPending;
    /**
     * leftOffset and rightOffset shift cells coded 50-59 and 30-39 sideways, and dropOffset shifts
     * them and the type 2 and 9 sprites vertically; state-3 animations set them and put them back
     * to 0 at the end.
     */
    private int leftOffset;
    private int rightOffset;
    private int dropOffset;
    /**
     * Horizontal pixel shift of the type-9 sprite while it travels toward its target.
     */
    private int moveOffsetX;
    /**
     * Shared animation step of the state-3 piece, -1 between animations; draw also reads it for
     * cells coded 70-99.
     */
    private int frame;
    /**
     * Counts type-3 steps that may mark the tile below; it wraps to 0 at the frame count of sprite
     * 11.
     */
    private int sparkCounter;
    /**
     * Direction of a type 6, 7 or 8 piece: 1 or 2 for types 6 and 7, 1 to 4 for type 8;
     * checkCellRules, update and the marker in draw branch on it.
     */
    private int orientation;
    /**
     * True while the landed piece hops one column right off a type-4 tile below it; update then
     * runs the hop instead of the per-type animation.
     */
    private boolean chained;
    /**
     * True while cells coded 80-89 are flashing for a type-1 conversion; draw clears it once frame
     * passes 16, and update then ends the animation.
     */
    private boolean flashing;
    /**
     * Cell the type-9 piece will move to; checkCellRules picks the first selectable cell and
     * handleInput moves it among cells coded 90-99.
     */
    private int targetRow;
    private int targetCol;
    /**
     * Images painted by draw: areaImage over selectable cells, pawImage on the type-9 target, and
     * the rest as game-over, pause, menu and play overlays.
     */
    private Image areaImage;
    private Image pawImage;
    private Image gameOverImage;
    private Image menuImage;
    private Image pauseImage;
    private Image playImage;
    /**
     * buffaloEffect is drawn under an animating type-3 piece and powderEffect where a piece lands;
     * both are built on the first update.
     */
    private Sprite buffaloEffect;
    private Sprite powderEffect;
    /**
     * powderPos holds the landing x and y in pixels and powderFrame the effect frame, -1 once the
     * effect has ended.
     */
    private boolean powderActive;
    private int[] powderPos;
    private int powderFrame;
    /**
     * Value of gv.time when type-9 scanning began; scanning stops by itself once gv.time is more
     * than 2500 past it.
     */
    private long lastTick;
    /**
     * scanning is true while the player may steer the target, scanStarted stays true until the
     * type-9 animation ends, and scanResult picks the path: 1 sideways, 2 vertical first.
     */
    private boolean scanning;
    private boolean scanStarted;
    private int scanResult;
    /**
     * Copied from the screen; only mode 2 enables the special-piece rules, the level score
     * threshold and the orientation marker.
     */
    private int mode;
    /**
     * scoreStep times 2 × level − 1 is added for each special action; scoreTable gives the points
     * per cleared cell by chain length.
     */
    private int scoreStep;
    private int[] scoreTable;
    private int chain;
    private int score;
    private int level;
    /**
     * Next piece and its orientation, shown as the preview and copied into pieceType and
     * orientation on spawn.
     */
    private int nextType;
    private int nextOrientation;
    /**
     * Six slots for the score text, filled right to left with digits and with the NUL character
     * above the highest digit.
     */
    private char[] scoreChars;
    /**
     * Y from which spawn places each new piece, half a cell above it.
     */
    private int startY;
    /**
     * Pause-menu selection: 1 quits the round on fire and 2 resumes; it returns to 2 after every
     * fire.
     */
    private int menuChoice;
    /**
     * Counts draw calls while the landing effect plays, -1 when idle; the effect advances a frame
     * on even counts.
     */
    private int powderTimer;
    /**
     * Period handed to isMultiple in state 1: 90 for levels 1 and 2, 60 for 3 and 4, 30 for 5.
     */
    private int fallDelay;

    /**
     * Sets every field to its starting value and loads frame sequences into sprites 0 to 12. The
     * grid starts as zeros, type 0 everywhere, and becomes empty cells only when the first update
     * fills it with 10.
     */
    public BlockGame(Sprite[] sprites, int viewW, int viewH) {
        super(sprites, viewW, viewH);
        state = 0;
        originCol = 1;
        originRow = 1;
        cursorCol = 2;
        pieceY = 0;
        pieceType = 5;
        dropTimer = 0;
        vibrateTimer = -1;
        // Row 8 is the bottom, where pieces come to rest, and row 0 the top.
        grid = new int[9][6];
        started = false;
        sliding = false;
        slideOffset = 0;
        slideDir = 0;
        leftPending = false;
        rightPending = false;
        leftOffset = 0;
        rightOffset = 0;
        dropOffset = 0;
        moveOffsetX = 0;
        frame = -1;
        sparkCounter = 0;
        orientation = 1;
        chained = false;
        flashing = false;
        targetRow = 0;
        targetCol = 0;
        powderActive = false;
        powderPos = new int[2];
        powderFrame = 0;
        lastTick = 0L;
        scanning = false;
        scanStarted = false;
        mode = 1;
        scoreTable = new int[6];
        chain = 0;
        score = 0;
        level = 1;
        nextType = 0;
        nextOrientation = 1;
        scoreChars = new char[6];
        startY = 0;
        menuChoice = 2;
        powderTimer = -1;
        fallDelay = 90;
        layerCount = 2;

        // Sprites 0 to 9 receive the animation played in state 3 for the piece type of the same
        // index.
        this.sprites[0].setSequence(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                                 10, 10, 10, 11, 12, 13, 14, 15, 13, 14,
                                 15, 13, 14, 15, 13, 14, 15, 13, 14, 13,
                                 13, 12, 11, 10, 10, 10, 9, 8, 7, 6,
                                 5, 4, 3, 2, 1, 0 }, 30, true);
        this.sprites[0].frameCount(1, 1);
        this.sprites[0].setFrame(0);

        this.sprites[1].setSequence(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                                 10, 11, 12, 13, 14, 15 }, 30, true);
        this.sprites[1].frameCount(1, 1);
        this.sprites[1].setFrame(0);

        this.sprites[2].setSequence(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                                 10, 10, 10, 11, 12, 13, 14, 15, 16, 17,
                                 10, 10, 9, 8, 7, 6, 5, 4, 3, 2,
                                 1, 0 }, 30, true);
        this.sprites[2].frameCount(1, 1);
        this.sprites[2].setFrame(0);

        this.sprites[3].setSequence(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                                 10, 10, 10, 11, 12, 12, 13, 14, 15, 16,
                                 17, 18, 18, 18, 19, 12, 12, 11, 10, 10,
                                 10, 9, 8, 7, 6, 5, 4, 3, 2, 1,
                                 0 }, 30, true);
        this.sprites[3].frameCount(1, 1);
        this.sprites[3].setFrame(0);

        this.sprites[4].setSequence(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                                 10, 10, 10, 11, 12, 13, 13, 14, 14, 12,
                                 12, 11, 10, 10, 10, 9, 8, 7, 6, 5,
                                 4, 3, 2, 1, 0 }, 30, true);
        this.sprites[4].frameCount(1, 1);
        this.sprites[4].setFrame(0);

        this.sprites[5].setSequence(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                                 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
                                 20, 21, 22, 23 }, 30, true);
        this.sprites[5].frameCount(1, 1);
        this.sprites[5].setFrame(0);

        // Sprites 6 and 7 get two sequences and sprite 8 four, as many as the orientations those
        // piece types roll; update passes orientation as the first argument to frameCount for
        // exactly these three sprites.
        this.sprites[6].setSequence(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                                10, 11, 12, 17, 17, 18, 18, 19, 19, 20,
                                20, 20, 20, 17, 12, 12, 11, 10, 10, 9,
                                8, 7, 6, 5, 4, 3, 2, 1, 0 }, 30, false);
        this.sprites[6].setSequence(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                                10, 11, 12, 13, 13, 14, 14, 15, 15, 16,
                                16, 16, 16, 13, 12, 12, 11, 10, 10, 9,
                                8, 7, 6, 5, 4, 3, 2, 1, 0 }, 30, true);
        this.sprites[6].frameCount(1, 1);
        this.sprites[6].setFrame(0);

        this.sprites[7].setSequence(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                                10, 11, 12, 13, 14, 14, 15, 16, 10, 10,
                                10, 9, 8, 7, 6, 5, 4, 3, 2, 1,
                                0 }, 30, false);
        this.sprites[7].setSequence(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                                10, 11, 12, 17, 18, 18, 19, 20, 10, 10,
                                10, 9, 8, 7, 6, 5, 4, 3, 2, 1,
                                0 }, 30, true);
        this.sprites[7].frameCount(1, 1);
        this.sprites[7].setFrame(0);

        this.sprites[8].setSequence(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                                10, 11, 11, 12, 12, 13, 13, 10, 10, 9,
                                8, 7, 6, 5, 4, 3, 2, 1, 0 }, 30, false);
        this.sprites[8].setSequence(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                                10, 16, 16, 17, 17, 18, 18, 10, 10, 9,
                                8, 7, 6, 5, 4, 3, 2, 1, 0 }, 30, false);
        this.sprites[8].setSequence(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                                10, 11, 14, 15, 12, 13, 10, 10, 9, 8,
                                7, 6, 5, 4, 3, 2, 1, 0 }, 30, false);
        this.sprites[8].setSequence(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                                10, 16, 19, 20, 17, 18, 10, 10, 9, 8,
                                7, 6, 5, 4, 3, 2, 1, 0 }, 30, true);
        this.sprites[8].frameCount(1, 1);
        this.sprites[8].setFrame(0);

        this.sprites[9].setSequence(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                                10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
                                20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
                                20, 18, 19, 17, 16, 10, 9, 8, 7, 6,
                                5, 4, 3, 2, 1, 0 }, 30, true);
        this.sprites[9].frameCount(1, 1);
        this.sprites[9].setFrame(0);

        // Ten frames, one plain tile per piece type, selected directly from grid values 0 to 9.
        this.sprites[10].setSequence(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, 30, true);
        this.sprites[10].frameCount(1, 1);
        this.sprites[10].setFrame(0);

        // Sprite 11's frame count sets how many state-4 steps a clear takes and bounds
        // sparkCounter for type 3.
        this.sprites[11].setSequence(new int[] { 0, 0, 1, 1, 2, 3, 4, 4, 5, 5 }, 30, true);
        this.sprites[11].frameCount(1, 1);
        this.sprites[11].setFrame(0);

        // Four frames, shown as orientation − 1 for orientations 1 to 4.
        this.sprites[12].setSequence(new int[] { 0, 1, 2, 3 }, 30, true);
        this.sprites[12].frameCount(1, 1);
        this.sprites[12].setFrame(0);
    }

    /**
     * Advances the board by one tick. Landing paths all use the same order: resolveMatches first
     * (state 4), then checkCellRules (state 3), otherwise spawn; animation endings try markFalling
     * before or after resolveMatches depending on the piece type.
     */
    public final void update(GameCanvas gv, int cycle) {
        GameScreen screen;

        // Runs once, on the first update while the canvas state is 5; gv must then be a GameScreen
        // because of the cast.
        if (!started && gv.state == 5) {
            screen = (GameScreen) gv;
            // Mode, level and board origin come from the screen, and the running score carries
            // over from it.
            mode = screen.mode;
            score = screen.score;
            // scoreTable[0] is never set because resolveMatches reads scoreTable[chain + 1]. The
            // first clear pays 3 per cell, the next chained clear 5, and so on up to 11, which
            // every later clear of a longer chain pays too.
            scoreStep = 2;
            scoreTable[1] = 3;
            scoreTable[2] = 5;
            scoreTable[3] = 7;
            scoreTable[4] = 9;
            scoreTable[5] = 11;
            level = screen.level;
            // Type 5 and the type equal to the current level never spawn; both become 7, so at
            // level 3, for example, 7 comes up for rolls of 3, 5 and 7.
            nextType = StringUtil.random(0, 9);
            if (nextType == 5 || nextType == level) {
                nextType = 7;
            }
            // Only types 4, 6, 7 and 8 roll an orientation; for any other type nextOrientation
            // keeps its previous value.
            if (nextType == 7 || nextType == 4 || nextType == 6) {
                nextOrientation = StringUtil.random(1, 2);
            } else if (nextType == 8) {
                nextOrientation = StringUtil.random(1, 4);
            }
            // Images and effect sprites are loaded through gv once per instance, since started
            // guards this block.
            areaImage = gv.loadImage("sprites/area.png");
            pawImage = gv.loadImage("sprites/paw.png");
            gameOverImage = gv.loadImage("sprites/gameover.png");
            menuImage = gv.loadImage("sprites/menu.png");
            pauseImage = gv.loadImage("sprites/pause.png");
            playImage = gv.loadImage("sprites/play.png");
            powderEffect = new Sprite(gv, "sprites/powder.sif", 0, 0, 0, 0, 0, 0);
            powderEffect.setSequence(new int[] { 0, 1, 2, 3 }, 30, true);
            powderEffect.frameCount(1, 1);
            powderEffect.setFrame(0);
            buffaloEffect = new Sprite(gv, "sprites/bufEfect.sif", 0, 0, 0, 0, 0, 0);
            buffaloEffect.setSequence(new int[] { 0, 1, 2, 3, 4, 5, 6 }, 30, true);
            buffaloEffect.frameCount(1, 1);
            originCol = screen.originCol;
            originRow = screen.originRow;
            // Every cell is set to 10, the empty code, before the first piece spawns.
            for (int row = 0; row <= 8; row++) {
                for (int col = 0; col <= 5; col++) {
                    grid[row][col] = 10;
                }
            }
            started = true;
            // With cellHeight 32 and originRow 1, when originY is not above 32 the second branch
            // gives startY 48, the centre of row 0, so spawn places the piece at 32, that row's
            // top edge; otherwise startY is originY plus the remainder of (height + 12) divided by
            // cellHeight.
            if (gv.metrics.originY > originRow * gv.metrics.cellHeight) {
                startY = gv.metrics.originY + (gv.height + 12) - (gv.height + 12) / gv.metrics.cellHeight * gv.metrics.cellHeight;
            } else {
                startY = originRow * gv.metrics.cellHeight + gv.metrics.cellHeight / 2;
            }
            fallDelay = 90;
            // Levels outside 1 to 5 keep the default of 90.
            switch(level) {
                case 1:
                case 2:
                    fallDelay = 90;
                    break;
                case 3:
                case 4:
                    fallDelay = 60;
                    break;
                case 5:
                    fallDelay = 30;
                    break;
                default:
                    break;
            }
        }

        switch(state) {
            case 0:
                // The new piece starts half a cell above startY, in column 2, with no vertical
                // offset.
                pieceY = startY - gv.metrics.cellHeight / 2;
                pieceType = nextType;
                orientation = nextOrientation;
                cursorCol = 2;
                state = 1;
                dropOffset = 0;
                // The following piece is rolled now so draw can show it as the preview while this
                // one falls.
                nextType = StringUtil.random(0, 9);
                if (nextType == 5 || nextType == level) {
                    nextType = 7;
                }
                if (nextType == 7 || nextType == 4 || nextType == 6) {
                    nextOrientation = StringUtil.random(1, 2);
                } else if (nextType == 8) {
                    nextOrientation = StringUtil.random(1, 4);
                }
                sliding = false;
                // Cells still coded 90-99 from a type-9 selection get their base tile back before
                // the next piece plays.
                for (int row = 0; row <= 8; row++) {
                    for (int col = 0; col <= 5; col++) {
                        if (grid[row][col] >= 90 && grid[row][col] < 100) {
                            grid[row][col] -= 90;
                        }
                    }

                }
                // With cellHeight 32 and originRow 1, pieceY 32 is an exact multiple of 32, so
                // rowIndex gives −1, clamped to 0, and the test reads row 1 of column 2; a filled
                // cell there freezes the board in state 7.
                if (grid[rowIndex(gv.metrics, pieceY) + 1][cursorCol] != 10) {
                    state = 7;
                }
                screen = (GameScreen) gv;
                // In mode 2, passing this level's score threshold ends the level. Below level 5 it
                // hands over through state 9; at level 5 the board waits in the win state 6
                // for fire.
                if (score > screen.scoreThresholds[level] && mode == 2) {
                    screen.score = score;
                    if (level < 5) {
                        screen.state = 9;
                        screen.finishRound();
                        return;
                    }
                    // The game-over test has already run, so at level 5 reaching the threshold
                    // replaces state 7 with the win state.
                    state = 6;
                    return;
                }
                break;

            case 1:
                // Exact equality works because state 1 moves pieceY one pixel at a time; the
                // bottom row's centre is 304 for cellHeight 32 and originRow 1.
                if (pieceY == gv.metrics.cellHeight * (originRow + 8) + gv.metrics.cellHeight / 2) {
                    grid[8][cursorCol] = pieceType;
                    sliding = false;
                    // The landing effect goes to the cell's horizontal centre and half a cell
                    // below pieceY; a landing while it still plays moves it without restarting its
                    // frames.
                    powderPos[0] = (originCol + cursorCol) * gv.metrics.cellWidth + gv.metrics.cellWidth / 2;
                    powderPos[1] = pieceY + gv.metrics.cellHeight / 2;
                    if (!powderActive) {
                        powderActive = true;
                    }
                    // Matches are tried before special rules, so a landing that completes a run is
                    // cleared and the piece's own action is skipped.
                    if (resolveMatches()) {
                        state = 4;
                        return;
                    }
                    if (checkCellRules(8, cursorCol)) {
                        state = 3;
                        return;
                    }
                    state = 0;
                    return;
                }
                // Probes the row holding the point just past the piece's half height: with
                // cellHeight 32 and originRow 1, pieceY 80, the centre of row 1, probes
                // rowIndex(97) = 2 and, if that cell is filled, stores the piece at rowIndex(96) =
                // 1 because 96 is a multiple of 32.
                if (grid[rowIndex(gv.metrics, pieceY + gv.metrics.cellHeight / 2 + 1)][cursorCol] != 10) {
                    grid[rowIndex(gv.metrics, pieceY + gv.metrics.cellHeight / 2)][cursorCol] = pieceType;
                    sliding = false;
                    powderPos[0] = (originCol + cursorCol) * gv.metrics.cellWidth + gv.metrics.cellWidth / 2;
                    powderPos[1] = pieceY + gv.metrics.cellHeight / 2;
                    if (!powderActive) {
                        powderActive = true;
                    }
                    if (resolveMatches()) {
                        state = 4;
                        return;
                    }
                    if (checkCellRules(rowIndex(gv.metrics, pieceY), cursorCol)) {
                        state = 3;
                        return;
                    }
                    state = 0;
                    return;
                }
                // Each tick moves the glide a quarter cell; with cellWidth 32 it is drawn at 8,
                // 16, 24 and 32, and the fifth step reaches 40, the 5/4 limit, ending the glide in
                // the same tick so draw returns to the plain column position.
                if (sliding) {
                    slideOffset += StringUtil.sign(slideDir) * gv.metrics.cellWidth / 4;
                    if (slideOffset >= gv.metrics.cellWidth * 5 / 4 || slideOffset <= -(gv.metrics.cellWidth * 5) / 4) {
                        sliding = false;
                        slideOffset = 0;
                    }
                }
                // The piece falls one pixel only on cycles that isMultiple accepts for fallDelay,
                // while the glide above advances on every tick.
                if (isMultiple(cycle, fallDelay)) {
                    pieceY++;
                }
                return;

            case 2:
                // Fast drop moves a quarter cell per tick while above the bottom row's top edge,
                // 288 for cellHeight 32 and originRow 1; past it the piece snaps to the bottom
                // row's centre.
                if (pieceY < gv.metrics.cellHeight * (originRow + 8)) {
                    if (grid[rowIndex(gv.metrics, pieceY + gv.metrics.cellHeight / 2 + 1)][cursorCol] == 10) {
                        pieceY += gv.metrics.cellHeight / 4;
                        return;
                    }
                    // The piece rests in the row holding pieceY, which fast drop does not align to
                    // a row centre.
                    grid[rowIndex(gv.metrics, pieceY)][cursorCol] = pieceType;
                    powderPos[0] = (originCol + cursorCol) * gv.metrics.cellWidth + gv.metrics.cellWidth / 2;
                    powderPos[1] = pieceY + gv.metrics.cellHeight / 2;
                    if (!powderActive) {
                        powderActive = true;
                    }
                    if (resolveMatches()) {
                        state = 4;
                        return;
                    }
                    if (checkCellRules(rowIndex(gv.metrics, pieceY), cursorCol)) {
                        state = 3;
                        return;
                    }
                    state = 0;
                    return;
                }
                pieceY = (originRow + 8) * gv.metrics.cellHeight + gv.metrics.cellHeight / 2;
                grid[8][cursorCol] = pieceType;
                powderPos[0] = (originCol + cursorCol) * gv.metrics.cellWidth + gv.metrics.cellWidth / 2;
                powderPos[1] = pieceY + gv.metrics.cellHeight / 2;
                if (!powderActive) {
                    powderActive = true;
                }
                if (resolveMatches()) {
                    state = 4;
                    return;
                }
                if (checkCellRules(8, cursorCol)) {
                    state = 3;
                    return;
                }
                state = 0;
                return;

            case 3:
                // Per-type animation of the landed piece; each type advances frame only on cycles
                // that isMultiple accepts, and type 9 first waits for a target to be chosen.
                if (!chained) {
                    switch(pieceType) {
                        case 0:
                            // Type 0 pushes neighbours: checkCellRules coded the right one +30 and
                            // the left one +50, and after frame 12 each is drawn an eighth of a
                            // cell further per step.
                            if (isMultiple(cycle, 150)) {
                                frame++;
                                if (rightPending) {
                                    if (frame > 12) {
                                        rightOffset += gv.metrics.cellWidth / 8;
                                    }
                                    // With cellWidth 32 the step is 4 and the limit 36, reached at
                                    // frame 21, when the neighbour's base value is written two
                                    // columns from the piece and its old cell empties.
                                    if (rightOffset >= gv.metrics.cellWidth * 9 / 8) {
                                        rightOffset = 0;
                                        rightPending = false;
                                        grid[rowIndex(gv.metrics, pieceY)][cursorCol + 2] = grid[rowIndex(gv.metrics, pieceY)][cursorCol + 1] - 30;
                                        grid[rowIndex(gv.metrics, pieceY)][cursorCol + 1] = 10;
                                    }
                                }
                                if (leftPending) {
                                    if (frame > 12) {
                                        leftOffset -= gv.metrics.cellWidth / 8;
                                    }
                                    if (leftOffset <= -gv.metrics.cellWidth * 9 / 8) {
                                        leftOffset = 0;
                                        leftPending = false;
                                        grid[rowIndex(gv.metrics, pieceY)][cursorCol - 2] = grid[rowIndex(gv.metrics, pieceY)][cursorCol - 1] - 50;
                                        grid[rowIndex(gv.metrics, pieceY)][cursorCol - 1] = 10;
                                    }
                                }
                                // At the end the piece's cell loses its +60 mark, and
                                // resolveMatches runs before markFalling because moved neighbours
                                // may complete runs.
                                if (frame >= sprites[0].frameCount(1, 1)) {
                                    frame = -1;
                                    grid[rowIndex(gv.metrics, pieceY)][cursorCol] -= 60;
                                    if (resolveMatches()) {
                                        state = 4;
                                        return;
                                    }
                                    if (markFalling()) {
                                        state = 5;
                                        return;
                                    }
                                    state = 0;
                                    return;
                                }
                                sprites[0].setFrame(frame);
                                return;
                            }
                            break;

                        case 1:
                            // Type 1 waits while flashing is true; draw turns the cells coded
                            // 80-89 into plain 1s and clears flashing once frame passes 16, and
                            // the next accepted tick restores this cell from its +60 mark.
                            if (isMultiple(cycle, 210)) {
                                frame++;
                                if (frame < sprites[1].frameCount(1, 1)) {
                                    sprites[1].setFrame(frame);
                                }
                                if (!flashing) {
                                    frame = -1;
                                    flashing = false;
                                    grid[rowIndex(gv.metrics, pieceY)][cursorCol] -= 60;
                                    if (resolveMatches()) {
                                        state = 4;
                                        return;
                                    }
                                    if (markFalling()) {
                                        state = 5;
                                        return;
                                    }
                                    state = 0;
                                    return;
                                }
                            }
                            break;

                        case 2:
                            // Type 2 sinks below the tile under it: from frame 20 it is drawn one
                            // cell lower, and at the end it swaps places with that tile.
                            if (isMultiple(cycle, 150)) {
                                frame++;
                                if (frame >= sprites[2].frameCount(1, 1)) {
                                    frame = -1;
                                    dropOffset = 0;
                                    // The lower tile, coded +70, gives its base value to this row
                                    // while a plain 2 takes the lower row, so pieceY moves down a
                                    // cell to follow the piece.
                                    grid[rowIndex(gv.metrics, pieceY)][cursorCol] = grid[rowIndex(gv.metrics, pieceY) + 1][cursorCol] - 70;
                                    grid[rowIndex(gv.metrics, pieceY) + 1][cursorCol] = 2;
                                    pieceY += gv.metrics.cellHeight;
                                    if (markFalling()) {
                                        state = 5;
                                        return;
                                    }
                                    if (resolveMatches()) {
                                        state = 4;
                                        return;
                                    }
                                    state = 0;
                                    return;
                                }
                                sprites[2].setFrame(frame);
                                if (frame > 19) {
                                    dropOffset = gv.metrics.cellHeight;
                                    return;
                                }
                            }
                            break;

                        case 3:
                            // Type 3 removes the tile below it and, at the end, only drops its own
                            // +60 mark and tries gravity, with no match check.
                            if (isMultiple(cycle, 150)) {
                                frame++;
                                if (frame >= sprites[3].frameCount(1, 1)) {
                                    frame = -1;
                                    grid[rowIndex(gv.metrics, pieceY)][cursorCol] -= 60;
                                    if (markFalling()) {
                                        state = 5;
                                        return;
                                    }
                                    state = 0;
                                    return;
                                }
                                sprites[3].setFrame(frame);
                                // While frame exceeds the sprite's frame count minus 23 and
                                // sparkCounter is below sprite 11's frame count, a base tile below
                                // gains 20 once, so draw shows the clearing effect on it; at frame
                                // 23 that cell is set empty.
                                if (frame > sprites[3].frameCount(1, 1) - 23) {
                                    sparkCounter++;
                                    if (sparkCounter < sprites[11].frameCount(1, 1)) {
                                        if (grid[rowIndex(gv.metrics, pieceY) + 1][cursorCol] < 10) {
                                            grid[rowIndex(gv.metrics, pieceY) + 1][cursorCol] += 20;
                                        }
                                    } else {
                                        sparkCounter = 0;
                                    }
                                }
                                if (frame == 23) {
                                    grid[rowIndex(gv.metrics, pieceY) + 1][cursorCol] = 10;
                                    return;
                                }
                            }
                            break;

                        case 6:
                            // Type 6 throws its neighbour over itself: orientation 1 carries the
                            // +50 tile on the right along an arc ending two cells left and one row
                            // up, and the other orientation mirrors it with the +30 tile on the
                            // left.
                            if (isMultiple(cycle, 120)) {
                                frame++;
                                if (orientation == 1) {
                                    if (frame == 18) {
                                        leftOffset = -gv.metrics.cellWidth / 2;
                                        dropOffset = -gv.metrics.cellHeight;
                                    }
                                    if (frame == 20) {
                                        leftOffset = -gv.metrics.cellWidth;
                                        dropOffset = -gv.metrics.cellHeight * 3 / 2;
                                    }
                                    if (frame == 22) {
                                        leftOffset = -gv.metrics.cellWidth * 3 / 2;
                                        dropOffset = -gv.metrics.cellHeight * 3 / 2;
                                    }
                                    if (frame == 24) {
                                        // Unary minus binds tighter than the shift, so this is
                                        // −cellWidth doubled, −64 for cellWidth 32.
                                        leftOffset = -gv.metrics.cellWidth << 1;
                                        dropOffset = -gv.metrics.cellHeight;
                                    }
                                } else {
                                    if (frame == 18) {
                                        rightOffset = gv.metrics.cellWidth / 2;
                                        dropOffset = -gv.metrics.cellHeight;
                                    }
                                    if (frame == 20) {
                                        rightOffset = gv.metrics.cellWidth;
                                        dropOffset = -gv.metrics.cellHeight * 3 / 2;
                                    }
                                    if (frame == 22) {
                                        rightOffset = gv.metrics.cellWidth * 3 / 2;
                                        dropOffset = -gv.metrics.cellHeight * 3 / 2;
                                    }
                                    if (frame == 24) {
                                        rightOffset = gv.metrics.cellWidth << 1;
                                        dropOffset = -gv.metrics.cellHeight;
                                    }
                                }
                                if (frame < sprites[6].frameCount(orientation, 1)) {
                                    sprites[6].setFrame(frame);
                                    return;
                                }
                                rightOffset = 0;
                                leftOffset = 0;
                                dropOffset = 0;
                                frame = -1;
                                // The piece becomes a plain 6 again and the thrown tile's base
                                // value lands one row up, two columns from where it was, whose
                                // cell is emptied.
                                grid[rowIndex(gv.metrics, pieceY)][cursorCol] = 6;
                                if (orientation == 1) {
                                    grid[rowIndex(gv.metrics, pieceY) - 1][cursorCol - 1] = grid[rowIndex(gv.metrics, pieceY)][cursorCol + 1] - 50;
                                    grid[rowIndex(gv.metrics, pieceY)][cursorCol + 1] = 10;
                                } else {
                                    grid[rowIndex(gv.metrics, pieceY) - 1][cursorCol + 1] = grid[rowIndex(gv.metrics, pieceY)][cursorCol - 1] - 30;
                                    grid[rowIndex(gv.metrics, pieceY)][cursorCol - 1] = 10;
                                }
                                if (markFalling()) {
                                    state = 5;
                                    return;
                                }
                                if (resolveMatches()) {
                                    state = 4;
                                    return;
                                }
                                state = 0;
                                return;
                            }
                            break;

                        case 7:
                            // Type 7 empties the tile it faces, right for orientation 1 and left
                            // otherwise, 15 frames before its animation ends, then becomes a plain
                            // 7; only gravity is tried afterwards.
                            if (isMultiple(cycle, 150)) {
                                frame++;
                                if (frame >= sprites[7].frameCount(orientation, 1)) {
                                    frame = -1;
                                    grid[rowIndex(gv.metrics, pieceY)][cursorCol] = 7;
                                    if (markFalling()) {
                                        state = 5;
                                        return;
                                    }
                                    state = 0;
                                    return;
                                }
                                sprites[7].setFrame(frame);
                                if (frame == sprites[7].frameCount(orientation, 1) - 15) {
                                    if (orientation == 1) {
                                        grid[rowIndex(gv.metrics, pieceY)][cursorCol + 1] = 10;
                                        return;
                                    } else {
                                        grid[rowIndex(gv.metrics, pieceY)][cursorCol - 1] = 10;
                                    }
                                    return;
                                }
                            }
                            break;

                        case 8:
                            // Type 8 pulls a tile next to itself: orientations 1 and 3 bring the
                            // +50 tile from two or three columns right into col + 1, and
                            // orientations 2 and 4 bring the +30 tile from two or three columns
                            // left into col − 1.
                            if (isMultiple(cycle, 150)) {
                                frame++;
                                if (orientation == 1) {
                                    if (leftPending) {
                                        // The pulled tile is drawn half a cell over at frames
                                        // 15-16 and a full cell over at 17-18, and moves in the
                                        // grid from frame 19.
                                        if (frame == 15 || frame == 16) {
                                            leftOffset = -gv.metrics.cellWidth / 2;
                                        }
                                        if (frame == 17 || frame == 18) {
                                            leftOffset = -gv.metrics.cellWidth;
                                        }
                                        if (frame >= 19) {
                                            leftOffset = 0;
                                            leftPending = false;
                                            grid[rowIndex(gv.metrics, pieceY)][cursorCol + 1] = grid[rowIndex(gv.metrics, pieceY)][cursorCol + 2] - 50;
                                            grid[rowIndex(gv.metrics, pieceY)][cursorCol + 2] = 10;
                                        }
                                    }
                                } else if (orientation == 3) {
                                    if (leftPending) {
                                        // With two gaps to cross, orientation 3 shifts a whole
                                        // cell per frame at 14 and 15 and moves the tile in the
                                        // grid after frame 15.
                                        if (frame == 14) {
                                            leftOffset = -gv.metrics.cellWidth;
                                        }
                                        if (frame == 15) {
                                            leftOffset = -gv.metrics.cellWidth << 1;
                                        }
                                        if (frame > 15) {
                                            leftOffset = 0;
                                            leftPending = false;
                                            grid[rowIndex(gv.metrics, pieceY)][cursorCol + 1] = grid[rowIndex(gv.metrics, pieceY)][cursorCol + 3] - 50;
                                            grid[rowIndex(gv.metrics, pieceY)][cursorCol + 3] = 10;
                                        }
                                    }
                                } else if (orientation == 2) {
                                    if (rightPending) {
                                        if (frame == 15 || frame == 16) {
                                            rightOffset = gv.metrics.cellWidth / 2;
                                        }
                                        if (frame == 17 || frame == 18) {
                                            rightOffset = gv.metrics.cellWidth;
                                        }
                                        if (frame >= 19) {
                                            rightOffset = 0;
                                            rightPending = false;
                                            grid[rowIndex(gv.metrics, pieceY)][cursorCol - 1] = grid[rowIndex(gv.metrics, pieceY)][cursorCol - 2] - 30;
                                            grid[rowIndex(gv.metrics, pieceY)][cursorCol - 2] = 10;
                                        }
                                    }
                                } else if (orientation == 4 && rightPending) {
                                    if (frame == 14) {
                                        rightOffset = gv.metrics.cellWidth;
                                    }
                                    if (frame == 15) {
                                        rightOffset = gv.metrics.cellWidth << 1;
                                    }
                                    if (frame > 15) {
                                        rightOffset = 0;
                                        rightPending = false;
                                        grid[rowIndex(gv.metrics, pieceY)][cursorCol - 1] = grid[rowIndex(gv.metrics, pieceY)][cursorCol - 3] - 30;
                                        grid[rowIndex(gv.metrics, pieceY)][cursorCol - 3] = 10;
                                    }
                                }
                                // At the end the piece becomes a plain 8; gravity is tried before
                                // matches.
                                if (frame >= sprites[8].frameCount(orientation, 1)) {
                                    frame = -1;
                                    grid[rowIndex(gv.metrics, pieceY)][cursorCol] = 8;
                                    if (markFalling()) {
                                        state = 5;
                                        return;
                                    }
                                    if (resolveMatches()) {
                                        state = 4;
                                        return;
                                    }
                                    state = 0;
                                    return;
                                }
                                sprites[8].setFrame(frame);
                                return;
                            }
                            break;

                        case 9:
                            // Scanning starts on the first tick here and ends by fire in
                            // handleInput or once gv.time has moved more than 2500 past lastTick.
                            if (!scanStarted) {
                                scanning = true;
                                scanStarted = true;
                                lastTick = gv.time;
                            }
                            if (scanning && gv.time - lastTick > 2500L) {
                                scanning = false;
                                // Result 2 is chosen whenever the target lies in another row, so
                                // the move goes vertically first; result 1 is a move within the
                                // piece's row.
                                if (targetRow != rowIndex(gv.metrics, pieceY)) {
                                    scanResult = 2;
                                } else {
                                    scanResult = 1;
                                }
                            }
                            // Animation frames advance only after scanning has stopped, on cycles
                            // that isMultiple accepts for 210.
                            if (isMultiple(cycle, 210) && !scanning && scanStarted) {
                                frame++;
                                // After frame 31 has moved the piece onto the target, both writes
                                // below land on that one cell, which becomes a plain 9 before
                                // matches are tried.
                                if (frame >= sprites[9].frameCount(1, 1)) {
                                    frame = -1;
                                    scanStarted = false;
                                    dropOffset = 0;
                                    moveOffsetX = 0;
                                    grid[targetRow][targetCol] = 9;
                                    grid[rowIndex(gv.metrics, pieceY)][cursorCol] = 9;
                                    if (resolveMatches()) {
                                        state = 4;
                                        return;
                                    }
                                    state = 0;
                                    return;
                                }
                                // Frames 21 to 23 depend on scanResult: sideways uses sprite
                                // frames 21-23 when the target is to the right and 24-26 when it
                                // is to the left, and vertical uses 27-29.
                                if (frame >= 21 && frame <= 24) {
                                    switch(scanResult) {
                                        case 1:
                                            if (frame < 24) {
                                                if (targetCol > cursorCol) {
                                                    sprites[9].setFrame(frame);
                                                } else {
                                                    sprites[9].setFrame(frame + 3);
                                                }
                                                // A move of more than one column shows a one-cell
                                                // shift at frame 23; at frame 24 the full distance
                                                // is applied and the counter skips to 30, so a
                                                // target three columns right with cellWidth 32 shows
                                                // 32 and then 96.
                                                if (Math.abs(targetCol - cursorCol) > 1 && frame == 23) {
                                                    moveOffsetX = gv.metrics.cellWidth * StringUtil.sign(targetCol - cursorCol);
                                                }
                                            } else {
                                                moveOffsetX = gv.metrics.cellWidth * (targetCol - cursorCol);
                                                sprites[9].setFrame(20);
                                                frame = 30;
                                            }
                                            break;

                                        case 2:
                                            if (frame < 24) {
                                                sprites[9].setFrame(frame + 6);
                                                if (frame == 23 && targetRow - rowIndex(gv.metrics, pieceY) == 2) {
                                                    dropOffset = gv.metrics.cellHeight;
                                                }
                                            } else {
                                                // A two-row drop shows one row at frame 23; at 24
                                                // the full drop is applied, and if the column also
                                                // differs the result switches to 1 and the counter
                                                // goes back to 20, replaying frames 21-24 sideways.
                                                dropOffset = gv.metrics.cellHeight * (targetRow - rowIndex(gv.metrics, pieceY));
                                                sprites[9].setFrame(20);
                                                if (cursorCol == targetCol) {
                                                    frame = 30;
                                                } else {
                                                    scanResult = 1;
                                                    frame = 20;
                                                }
                                            }
                                            break;
                                    }
                                } else {
                                    sprites[9].setFrame(frame);
                                    // At frame 31 the piece leaves its cell and the target becomes
                                    // 69, a 9 under the +60 mark that the grid loop in draw skips,
                                    // replacing the tile there; pieceY and cursorCol then point at
                                    // the target, so later frames need no offsets.
                                    if (frame == 31) {
                                        grid[rowIndex(gv.metrics, pieceY)][cursorCol] = 10;
                                        grid[targetRow][targetCol] = 69;
                                        pieceY = (targetRow + originRow) * gv.metrics.cellHeight + gv.metrics.cellHeight / 2;
                                        cursorCol = targetCol;
                                        moveOffsetX = 0;
                                        dropOffset = 0;
                                    }
                                }
                            }
                            break;
                    }
                } else {
                    // The hop off a type-4 tile: frames 15 to 18 place the piece a quarter, half,
                    // three quarters and a whole cell right while raising it half a cell, a cell,
                    // half a cell and back to 0.
                    if (isMultiple(cycle, 150)) {
                        frame++;
                        if (frame == 15) {
                            rightOffset = gv.metrics.cellWidth / 4;
                            dropOffset = -gv.metrics.cellHeight / 2;
                        }
                        if (frame == 16) {
                            rightOffset = gv.metrics.cellWidth / 2;
                            dropOffset = -gv.metrics.cellHeight;
                        }
                        if (frame == 17) {
                            rightOffset = gv.metrics.cellWidth / 4 * 3;
                            dropOffset = -gv.metrics.cellHeight / 2;
                        }
                        if (frame == 18) {
                            rightOffset = gv.metrics.cellWidth;
                            dropOffset = 0;
                        }
                        if (frame < sprites[4].frameCount(1, 1)) {
                            sprites[4].setFrame(frame);
                            return;
                        }
                        rightOffset = 0;
                        leftOffset = 0;
                        dropOffset = 0;
                        chained = false;
                        frame = -1;
                        // The 4 drops its +60 mark, the piece's base value moves one column right
                        // and cursorCol follows, so the checks below run for the new position and
                        // can start another action.
                        grid[rowIndex(gv.metrics, pieceY) + 1][cursorCol] -= 60;
                        grid[rowIndex(gv.metrics, pieceY)][cursorCol + 1] = grid[rowIndex(gv.metrics, pieceY)][cursorCol] - 30;
                        grid[rowIndex(gv.metrics, pieceY)][cursorCol] = 10;
                        cursorCol++;
                        if (markFalling()) {
                            state = 5;
                            return;
                        }
                        if (checkCellRules(rowIndex(gv.metrics, pieceY), cursorCol)) {
                            state = 3;
                            return;
                        }
                        if (resolveMatches()) {
                            state = 4;
                            return;
                        }
                        state = 0;
                        return;
                    }
                }
                break;

            case 4:
                // Each accepted tick advances vibrateTimer; at step 1 the device vibrates for 250
                // ms when gv.vibraOn is set, and any exception from the display is ignored.
                if (isMultiple(cycle, 90)) {
                    vibrateTimer++;
                    if (vibrateTimer == 1) {
                        if (gv.vibraOn) {
                            try {
                                Display.getDisplay(gv.midlet).vibrate(250);
                            } catch(Exception e) {}
                        }
                    }
                    // When the step count reaches sprite 11's frame count, every cell coded 20-29
                    // is emptied and gravity is tried.
                    if (vibrateTimer == sprites[11].frameCount(1, 1)) {
                        // chain counts the clears produced by one settle and indexes
                        // scoreTable[chain + 1]. It is reset once the board settles with no
                        // further match, here or after a fall.
                        chain++;
                        for (int r = 0; r <= 8; r++) {
                            for (int c = 0; c <= 5; c++) {
                                if (grid[r][c] >= 20 && grid[r][c] < 30) {
                                    grid[r][c] = 10;
                                }
                            }

                        }

                        if (markFalling()) {
                            state = 5;
                        } else {
                            chain = 0;
                            state = 0;
                        }
                        vibrateTimer = -1;
                        return;
                    }
                }
                break;

            case 5:
                // draw adds dropTimer to the y of cells coded 40-49, so with cellHeight 32 each
                // row of falling takes 32 ticks.
                dropTimer++;
                if (dropTimer == gv.metrics.cellHeight) {
                    // Rows are shifted from 7 upwards so a falling tile moves out before the one
                    // above needs its slot; each moved tile drops its +40 mark.
                    for (int row = 7; row >= 0; row--) {
                        for (int col = 0; col <= 5; col++) {
                            if (grid[row][col] >= 40 && grid[row][col] < 50) {
                                grid[row + 1][col] = grid[row][col] - 40;
                                grid[row][col] = 10;
                            }
                        }

                    }

                    dropTimer = 0;
                    // markFalling runs again after every row step; only when nothing more falls
                    // are matches tried, and chain resets if there are none.
                    if (!markFalling()) {
                        if (resolveMatches()) {
                            state = 4;
                            return;
                        }
                        chain = 0;
                        state = 0;
                        return;
                    }
                }
                break;
        }

    }

    /**
     * Handles one input event: the type-9 target and the falling piece while the canvas state is
     * 5, the pause menu in state 6 once bonusTaken is set, and fire on the win and game-over
     * boards in any canvas state.
     */
    public final void handleInput(GameCanvas gv, InputState input) {
        GameScreen screen = (GameScreen) gv;
        if (gv.state == 5) {
            // Target steering works only during the type-9 scanning phase of state 3.
            if (state == 3 && pieceType == 9 && scanning) {
                if (input.right && input.pressed) {
                    // Right looks for the next cell coded 90-99 in targetRow from targetCol up to
                    // column 5, skipping the current one; with none found targetCol stays. Left
                    // does the same toward column 0.
                    for (int targetCol = this.targetCol; targetCol <= 5; targetCol++) {
                        if (grid[targetRow][targetCol] >= 90 && grid[targetRow][targetCol] < 100 && this.targetCol != targetCol) {
                            this.targetCol = targetCol;
                            break;
                        }
                    }

                }
                if (input.left && input.pressed) {
                    for (int targetCol = this.targetCol; targetCol >= 0; targetCol--) {
                        if (grid[targetRow][targetCol] >= 90 && grid[targetRow][targetCol] < 100 && this.targetCol != targetCol) {
                            this.targetCol = targetCol;
                            break;
                        }
                    }

                }
                // Down and up search the rows below or above targetRow in the same column.
                if (input.down && input.pressed) {
                    for (int targetRow = this.targetRow; targetRow <= 8; targetRow++) {
                        if (grid[targetRow][this.targetCol] >= 90 && grid[this.targetRow][this.targetCol] < 100 && this.targetRow != targetRow) {
                            this.targetRow = targetRow;
                            break;
                        }
                    }

                }
                if (input.up && input.pressed) {
                    for (int targetRow = this.targetRow; targetRow >= 0; targetRow--) {
                        if (grid[targetRow][this.targetCol] >= 90 && grid[this.targetRow][this.targetCol] < 100 && this.targetRow != targetRow) {
                            this.targetRow = targetRow;
                            break;
                        }
                    }

                }
                // Fire ends scanning early, choosing the path with the same row test as the 2500
                // timeout in update.
                if (input.fire && input.pressed) {
                    scanning = false;
                    if (targetRow != rowIndex(gv.metrics, pieceY)) {
                        scanResult = 2;
                    } else {
                        scanResult = 1;
                    }
                }
            }
            // Moves are refused during a glide and go only into an empty neighbour in the row
            // holding pieceY + cellHeight / 2.
            if ((state == 1 || state == 2) && !sliding){
                if (input.right && input.pressed && cursorCol < 5 && grid[rowIndex(gv.metrics, pieceY + gv.metrics.cellHeight / 2)][cursorCol + 1] == 10){
                    cursorCol++;
                    sliding = true;
                    slideDir = 1;
                }
                if (input.left && input.pressed && cursorCol > 0 && grid[rowIndex(gv.metrics, pieceY + gv.metrics.cellHeight / 2)][cursorCol - 1] == 10){
                    cursorCol--;
                    sliding = true;
                    slideDir = -1;
                }
                // Down switches to fast drop unless the piece sits at the bottom row's centre or
                // the cell in the row holding pieceY + 1 is filled.
                if(input.down && input.pressed && pieceY != gv.metrics.cellHeight * (originRow + 8) + gv.metrics.cellHeight / 2 && grid[rowIndex(gv.metrics, pieceY + 1)][cursorCol] == 10)
                    state = 2;
            }
        } else if (gv.state == 6 && screen.bonusTaken){
            // Right selects 1 and left 2; fire with 1 copies the score back and hands the screen
            // state 1 through finishRound, otherwise play resumes in canvas state 5, and either
            // way bonusTaken is cleared.
            if (input.right && input.pressed)
                menuChoice = 1;
            if (input.left && input.pressed)
                menuChoice = 2;
            if (input.fire && input.pressed) {
                screen.bonusTaken = false;
                if (menuChoice == 1) {
                    screen.score = score;
                    screen.state = 1;
                    screen.finishRound();
                } else {
                    gv.state = 5;
                }
                menuChoice = 2;
            }
        }
        // Game over and the win state wait for fire, then copy the score to the screen and pass it
        // state 8 or 7 through finishRound.
        if (state == 7 && input.fire && input.pressed){
            screen.score = score;
            screen.state = 8;
            screen.finishRound();
        }
        if (state == 6 && input.fire && input.pressed){
            screen.score = score;
            screen.state = 7;
            screen.finishRound();
        }
    }

    /**
     * Paints the board, the active piece, score, preview, marker and overlays, and advances the
     * landing effect's frames here rather than in update.
     */
    public final boolean draw(GameCanvas gv2, Graphics g, int depth) {
        // Only depth 0 paints; any other depth returns true with nothing drawn.
        if(depth == 0) {
            for (int row = 0; row <= 8; row++) {
                for (int col = 0; col <= 5; col++) {
                    // Empty cells and cells coded 60-69 have no branch, so they are not drawn
                    // here; an animating piece is painted after the loop.
                    if (grid[row][col] != 10) {
                        sprites[10].x = gv2.metrics.cellWidth * (originCol + col) + gv2.metrics.cellWidth / 2;
                        sprites[10].y = gv2.metrics.cellHeight * (row + originRow) + gv2.metrics.cellHeight / 2;
                        if (grid[row][col] >= 0 && grid[row][col] < 10) {
                            sprites[10].setFrame(grid[row][col]);
                            super.draw(gv2, g, 10);
                        } else if (grid[row][col] >= 20 && grid[row][col] < 30) {
                            sprites[10].setFrame(grid[row][col] - 20);
                            sprites[11].x = sprites[10].x;
                            sprites[11].y = sprites[10].y;
                            if (vibrateTimer <= 4) {
                                super.draw(gv2, g, 10);
                            }
                            if (vibrateTimer >= 0) {
                                sprites[11].setFrame(vibrateTimer);
                                super.draw(gv2, g, 11);
                            }
                        } else if (grid[row][col] >= 30 && grid[row][col] < 40) {
                            // Cells coded 30-39 and 50-59 shift by rightOffset or leftOffset plus
                            // dropOffset, so every tile with the same code moves together.
                            sprites[10].x = gv2.metrics.cellWidth * (originCol + col) + gv2.metrics.cellWidth / 2 + rightOffset;
                            sprites[10].setFrame(grid[row][col] - 30);
                            sprites[10].y = sprites[10].y + dropOffset;
                            super.draw(gv2, g, 10);
                        } else if (grid[row][col] >= 40 && grid[row][col] < 50) {
                            // Falling cells are drawn dropTimer pixels below their row, so they
                            // reach the next row just as update shifts them.
                            sprites[10].y = gv2.metrics.cellHeight * (row + originRow) + gv2.metrics.cellHeight / 2 + dropTimer;
                            sprites[10].setFrame(grid[row][col] - 40);
                            super.draw(gv2, g, 10);
                        } else if (grid[row][col] >= 50 && grid[row][col] < 60) {
                            sprites[10].x = gv2.metrics.cellWidth * (originCol + col) + gv2.metrics.cellWidth / 2 + leftOffset;
                            sprites[10].setFrame(grid[row][col] - 50);
                            sprites[10].y = sprites[10].y + dropOffset;
                            super.draw(gv2, g, 10);
                        } else if (grid[row][col] >= 70 && grid[row][col] < 80) {
                            if (frame == 16) {
                                sprites[10].y = (row + originRow) * gv2.metrics.cellHeight;
                            }
                            if (frame == 17 || frame == 18) {
                                sprites[10].y = (row + originRow - 2) * gv2.metrics.cellHeight + gv2.metrics.cellHeight / 2;
                            }
                            if (frame > 18) {
                                sprites[10].y = (row + originRow - 1) * gv2.metrics.cellHeight + gv2.metrics.cellHeight / 2;
                            }
                            sprites[10].setFrame(grid[row][col] - 70);
                            super.draw(gv2, g, 10);
                        } else if (grid[row][col] >= 80 && grid[row][col] < 90) {
                            // Cells coded 80-89 show their plain tile up to frame 8, their own
                            // type's animation at 9-12 and the type-1 sprite played backwards at
                            // 13-16; from frame 17 flashing stops.
                            if (frame <= 8) {
                                sprites[10].setFrame(grid[row][col] - 80);
                                super.draw(gv2, g, 10);
                            } else if (frame < 13) {
                                sprites[grid[row][col] - 80].x = gv2.metrics.cellWidth * (originCol + col) + gv2.metrics.cellWidth / 2;
                                sprites[grid[row][col] - 80].y = gv2.metrics.cellHeight * (row + originRow) + gv2.metrics.cellHeight / 2;
                                sprites[grid[row][col] - 80].setFrame(frame - 9);
                                super.draw(gv2, g, grid[row][col] - 80);
                            } else if (frame < 17) {
                                sprites[1].x = gv2.metrics.cellWidth * (originCol + col) + gv2.metrics.cellWidth / 2;
                                sprites[1].y = gv2.metrics.cellHeight * (row + originRow) + gv2.metrics.cellHeight / 2;
                                sprites[1].setFrame(16 - frame);
                                super.draw(gv2, g, 1);
                            } else {
                                flashing = false;
                            }
                            // Once flashing is false each such cell is rewritten as a plain 1,
                            // which ends its flash for good.
                            if (!flashing) {
                                grid[row][col] = 1;
                                super.draw(gv2, g, grid[row][col]);
                            }
                        } else if (grid[row][col] >= 90 && grid[row][col] < 100) {
                            // Selectable cells show their tile under the area image while state 3
                            // lasts and get their base value back once frame passes 39.
                            sprites[10].x = gv2.metrics.cellWidth * (originCol + col) + gv2.metrics.cellWidth / 2;
                            sprites[10].y = gv2.metrics.cellHeight * (row + originRow) + gv2.metrics.cellHeight / 2;
                            if (state == 3) {
                                sprites[10].setFrame(grid[row][col] - 90);
                                super.draw(gv2, g, 10);
                                g.drawImage(areaImage,gv2.metrics.cellWidth * (originCol + col) - gv2.metrics.originX,gv2.metrics.cellHeight * (row + originRow) - gv2.metrics.originY,0);
                            }
                            if (frame > 39) {
                                grid[row][col] = grid[row][col] - 90;
                                sprites[10].setFrame(grid[row][col]);
                                super.draw(gv2, g, 10);
                            }
                        }
                    }
                }

            }

            if (state == 1 || state == 2) {
                if (sliding) {
                    // During a glide x starts from the previous column, cursorCol − slideDir, plus
                    // slideOffset, so the piece slides toward the column already stored.
                    sprites[10].x = gv2.metrics.cellWidth * (originCol + cursorCol - slideDir) + gv2.metrics.cellWidth / 2 + slideOffset;
                } else {
                    sprites[10].x = gv2.metrics.cellWidth * (originCol + cursorCol) + gv2.metrics.cellWidth / 2;
                }
                sprites[10].y = pieceY;
                sprites[10].setFrame(pieceType);
                super.draw(gv2, g, 10);
            } else if (state == 3) {
                // In state 3 the animating sprite stands in for the cell the grid loop skipped;
                // the hop draws sprite 4 over the type-4 tile one row below the piece.
                if (chained) {
                    sprites[4].x = gv2.metrics.cellWidth * (originCol + cursorCol) + gv2.metrics.cellWidth / 2;
                    sprites[4].y = gv2.metrics.cellHeight * (rowIndex(gv2.metrics, pieceY) + originRow + 1) + gv2.metrics.cellHeight / 2;
                    super.draw(gv2, g, 4);
                } else if (pieceType == 9) {
                    sprites[9].x = gv2.metrics.cellWidth * (originCol + cursorCol) + gv2.metrics.cellWidth / 2 + moveOffsetX;
                    sprites[9].y = gv2.metrics.cellHeight * (rowIndex(gv2.metrics, pieceY) + originRow) + gv2.metrics.cellHeight / 2 + dropOffset;
                    // The paw marks the target until frame 30, and while scanning the sprite is
                    // held at frame 0.
                    if (frame < 30){
                        g.drawImage(pawImage,gv2.metrics.cellWidth * (originCol + targetCol) - gv2.metrics.originX,gv2.metrics.cellHeight * (targetRow + originRow) - gv2.metrics.originY,0);
                    }
                    if (scanning && scanStarted) {
                        sprites[9].setFrame(0);
                    }
                    super.draw(gv2, g, 9);
                } else {
                    sprites[pieceType].x = gv2.metrics.cellWidth * (originCol + cursorCol) + gv2.metrics.cellWidth / 2;
                    sprites[pieceType].y = gv2.metrics.cellHeight * (rowIndex(gv2.metrics, pieceY) + originRow) + gv2.metrics.cellHeight / 2;
                    if (pieceType == 1) {
                        // The type-1 frame is clamped so −1 or a value past the sequence still
                        // picks a valid image.
                        sprites[1].setFrame(StringUtil.clamp(frame, 0, sprites[1].frameCount(1, 1) - 1));
                    }
                    if (pieceType == 2){
                        sprites[pieceType].y = gv2.metrics.cellHeight * (rowIndex(gv2.metrics, pieceY) + originRow) + gv2.metrics.cellHeight / 2 + dropOffset;
                    }
                    if (pieceType == 3) {
                        buffaloEffect.x = sprites[pieceType].x;
                        buffaloEffect.y = sprites[pieceType].y + gv2.metrics.cellHeight;
                        // The buffalo effect under a type 3 starts at animation frame 20 and plays
                        // its own frames from 0 in step with it.
                        if (frame > 19 && frame < buffaloEffect.frameCount(1, 1) + 19) {
                            buffaloEffect.setFrame(frame - 20);
                            buffaloEffect.draw(gv2, g);
                        }
                    }
                    super.draw(gv2, g, pieceType);
                }
            }
            // The score is split into six decimal digits drawn right-aligned 25 pixels from the
            // right edge; slots above the highest digit hold NUL, so 4072 becomes NUL, NUL, '4',
            // '0', '7', '2', a score of 0 still shows its ones digit, and six slots cover scores
            // up to 999999.
            int scoreX = gv2.width - 25;
            int scoreY = 15;
            int scoreValue = score;
            int hundredThousands = scoreValue / 100000;
            int tenThousands = scoreValue % 100000 / 10000;
            int thousands = scoreValue % 10000 / 1000;
            int hundreds = scoreValue % 1000 / 100;
            int tens = scoreValue % 100 / 10;
            int ones = scoreValue % 10;
            scoreChars[5] = (char)(ones + 48);
            if (scoreValue >= 10) {
                scoreChars[4] = (char)(tens + 48);
            } else {
                scoreChars[4] = '\000';
            }
            if (scoreValue >= 100) {
                scoreChars[3] = (char)(hundreds + 48);
            } else {
                scoreChars[3] = '\000';
            }
            if (scoreValue >= 1000) {
                scoreChars[2] = (char)(thousands + 48);
            } else {
                scoreChars[2] = '\000';
            }
            if (scoreValue >= 10000) {
                scoreChars[1] = (char)(tenThousands + 48);
            } else {
                scoreChars[1] = '\000';
            }
            if (scoreValue >= 100000) {
                scoreChars[0] = (char)(hundredThousands + 48);
            } else {
                scoreChars[0] = '\000';
            }
            gv2.drawText(g, scoreX, scoreY, null, scoreChars, 3, Graphics.RIGHT);
            // The next piece is previewed at originX plus half a tile frame and originY plus one
            // tile height.
            sprites[10].x = gv2.metrics.originX + sprites[10].sheet.frameWidth / 2;
            sprites[10].y = gv2.metrics.originY + sprites[10].sheet.frameHeight;
            sprites[10].setFrame(nextType);
            super.draw(gv2, g, 10);
            // In mode 2 the marker shows orientation − 1 while the current piece is a 6, 7 or 8,
            // including during its animation.
            if((pieceType == 8 || pieceType == 7 || pieceType == 6) && mode == 2){
                sprites[12].x = gv2.metrics.originX + sprites[12].sheet.frameWidth / 2;
                sprites[12].y = gv2.metrics.originY + gv2.height / 2;
                sprites[12].setFrame(orientation - 1);
                sprites[12].draw(gv2, g);
            }
            if (state == 7) {
                g.drawImage(gameOverImage,gv2.width / 2 - gameOverImage.getWidth() / 2,(gv2.height + 12) / 2 - gameOverImage.getHeight() / 2,0);
            }
            if (state == 6) {
                gv2.drawText(g, gv2.width / 2, gv2.height / 2, "CONGRULATIONS", null, 3, Graphics.HCENTER);
            }
            if (gv2.state == 6 && state != 7) {
                if (((GameScreen)gv2).bonusTaken) {
                    // Choice 1, selected with right and acting as quit, draws RESUME with 4 and
                    // QUIT with 3; choice 2 swaps them. Without bonusTaken only the play image is
                    // shown.
                    if (menuChoice == 1) {
                        gv2.drawText(g, gv2.width / 2, gv2.height / 2, "RESUME  ", null, 4, Graphics.RIGHT);
                        gv2.drawText(g, gv2.width / 2, gv2.height / 2, "  QUIT", null, 3, Graphics.LEFT);
                    } else {
                        gv2.drawText(g, gv2.width / 2, gv2.height / 2, "RESUME  ", null, 3, Graphics.RIGHT);
                        gv2.drawText(g, gv2.width / 2, gv2.height / 2, "  QUIT", null, 4, Graphics.LEFT);
                    }
                } else {
                    g.drawImage(playImage, 0, gv2.height - playImage.getHeight(), 0);
                }
            }
            // Pause and menu images appear while the canvas state is 5 and the board is not over.
            if (gv2.state == 5 && state != 7) {
                g.drawImage(pauseImage, 0, gv2.height - pauseImage.getHeight(), 0);
                g.drawImage(menuImage,gv2.width - menuImage.getWidth(),gv2.height - menuImage.getHeight(),0);
            }
            // Each effect frame is shown for two draws, since powderFrame advances on even
            // powderTimer counts; after the last frame both reset to −1, so the next landing
            // starts from frame 0.
            if (powderActive) {
                powderTimer++;
                if (powderTimer % 2 == 0) {
                    powderFrame++;
                }
                powderEffect.x = powderPos[0];
                powderEffect.y = powderPos[1];
                if (powderFrame >= 0) {
                    if (powderFrame < powderEffect.frameCount(1, 1)) {
                        powderEffect.setFrame(powderFrame);
                        powderEffect.draw(gv2, g);
                    } else {
                        powderActive = false;
                        powderTimer = -1;
                        powderFrame = -1;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Marks length cells ending at startCol and running left, adding 20 only to base tiles so a
     * cell matched in two directions is marked once; markRow(r, 2, 3) touches columns 2, 1 and 0.
     */
    private void markRow(int row, int startCol, int length){
        for (int c = length; c > 0; c--)
            if (grid[row][startCol - (length - c)] < 10)
                grid[row][startCol - (length - c)] += 20;
    }

    /**
     * Same as markRow vertically: the run ends at endRow and extends toward row 0.
     */
    private void markColumn(int endRow, int col, int length){
        for (int r = length; r > 0; r--)
            if (grid[endRow - (length - r)][col] < 10)
                grid[endRow - (length - r)][col] += 20;
    }

    /**
     * Converts a pixel y to a grid row clamped to 0-8; a y that is an exact multiple of 32 goes to
     * the row above, so with cellHeight 32 and originRow 1, y 64 gives 0 and y 80 gives 1.
     */
    private int rowIndex(BoardMetrics metrics, int y){
        int row;
        if(y % 32 == 0)
            row = y / metrics.cellHeight - originRow - 1;
        else
            row = y / metrics.cellHeight - originRow;
        return StringUtil.clamp(row, 0, 8);
    }

    /**
     * Marks every run of three or more linked tiles in rows, columns and both diagonals by adding
     * 20, scores the marked cells and reports whether any run was found; state 4 later empties
     * them.
     */
    private boolean resolveMatches(){
        boolean found = false;
        for (int row = 0; row <= 8; row++) {
            int streak = 1;
            // col stops at 4 because each step compares col with col + 1.
            for (int col = 0; col < 5; col++){
                if (grid[row][col] != 10){
                    // Two cells link when equal or 20 apart, so a tile already marked by another
                    // direction still extends a run; an empty cell starts no comparison.
                    boolean	match = grid[row][col] != 10 && (grid[row][col] == grid[row][col + 1] || Math.abs(grid[row][col] - grid[row][col + 1]) == 20);
                    if (match){
                        streak++;
                        // A run reaching the last column is marked here because no later mismatch
                        // would close it; 2, 1, 1, 1, 1, 1 reaches streak 5 at column 4 and marks
                        // columns 1 to 5.
                        if (col == 4 && streak > 2){
                            markRow(row, col + 1, streak);
                            found = true;
                        }
                    } else {
                        // Example: 3, 3, 3, 1 has streak 3 when column 2 mismatches, and columns 0
                        // to 2 are marked.
                        if (streak > 2){
                            markRow(row, col, streak);
                            found = true;
                        }
                        streak = 1;
                    }
                }
            }

        }

        for (int col = 0; col <= 5; col++) {
            int streak = 1;
            // Columns work the same way, comparing each row with the one below; row stops at 7 for
            // that reason.
            for (int row = 0; row < 8; row++) {
                if (grid[row][col] != 10) {
                    boolean match = grid[row][col] != 10 && (grid[row][col] == grid[row + 1][col] || Math.abs(grid[row][col] - grid[row + 1][col]) == 20);
                    if(match){
                        streak++;
                        if (row == 7 && streak > 2) {
                            // A column run reaching row 8 is marked here, as no later mismatch
                            // would close it.
                            markColumn(row + 1, col, streak);
                            found = true;
                        }
                    } else {
                        if (streak > 2){
                            markColumn(row, col, streak);
                            found = true;
                        }
                        streak = 1;
                    }
                }
            }

        }

        // Diagonals with row and column both growing start on row 0 at columns 0-3 and on column 0
        // at rows 1-6; the other starts give fewer than three cells, such as (0, 4), which reaches
        // only (1, 5).
        for (int col = 0; col <= 3; col++)
            if (checkDiagonalUp(0, col))
                found = true;

        for (int row = 1; row <= 6; row++)
            if (checkDiagonalUp(row, 0))
                found = true;

        // Diagonals with the row growing and the column shrinking start on row 0 at columns 5 down
        // to 2 and on column 5 at rows 1-6.
        for (int col = 5; col >= 2; col--)
            if (checkDiagonalDown(0, col))
                found = true;

        for (int row = 1; row <= 6; row++)
            if (checkDiagonalDown(row, 5))
                found = true;

        // Score is every cell currently in 20–29, times scoreTable[chain + 1] (at most the
        // table's last entry), times level.
        // Example: 4 cells, chain 0, level 2 gives 4 × 3 × 2 = 24.
        if (found) {
            int count = 0;
            for (int row = 0; row <= 8; row++) {
                for (int col = 0; col <= 5; col++) {
                    if (grid[row][col] >= 20 && grid[row][col] < 30)
                        count++;
                }
            }
            score += count * scoreTable[Math.min(chain + 1, scoreTable.length - 1)] * level;
        }
        return found;
    }

    /**
     * In mode 2 only, decides whether the tile at (row, col) starts a special action: it codes the
     * acting cell and the affected neighbours, sets flags that update reads in state 3, adds the
     * action bonus and returns true; in any other mode it returns false with no change. The switch
     * reads the grid value, not pieceType.
     */
    private boolean checkCellRules(int row, int col){
        boolean acted = false;
        if(mode == 2){
            // A non-4 piece on a type-4 tile hops right when the cell to its right and the one
            // above that are empty: the 4 is coded +60, the piece +30, and no type rule follows.
            if (pieceType != 4 && row > 0 && row < 8 && grid[row + 1][col] == 4 && col < 5 && grid[row - 1][col + 1] == 10 && grid[row][col + 1] == 10) {
                grid[row + 1][col] += 60;
                grid[row][col] += 30;
                chained = true;
                acted = true;
            }
            if (!chained) {
                switch(grid[row][col]) {
                    case 2:
                        // Type 2 acts when the tile below is filled and is not another 2; it is
                        // coded +60 and that tile +70 for the swap in update.
                        if (row < 8 && grid[row + 1][col] != 2 && grid[row + 1][col] != 10) {
                            grid[row][col] += 60;
                            grid[row + 1][col] += 70;
                            acted = true;
                        }
                        break;

                    case 3:
                        // Type 3 acts on any filled tile below that is not another 3, coding only
                        // itself +60.
                        if (row < 8 && grid[row + 1][col] != 3 && grid[row + 1][col] != 10) {
                            grid[row][col] += 60;
                            acted = true;
                        }
                        break;

                    case 0:
                        // Type 0 pushes a filled neighbour that is not a 0 one column further when
                        // the cell beyond is empty; when both sides push, the piece still gains 60
                        // only once, through the rightPending test.
                        if (col < 4 && grid[row][col + 2] == 10 && grid[row][col + 1] != 10 && grid[row][col + 1] != 0) {
                            grid[row][col + 1] += 30;
                            grid[row][col] += 60;
                            rightPending = true;
                            acted = true;
                        }
                        if (col > 1 && grid[row][col - 2] == 10 && grid[row][col - 1] != 10 && grid[row][col - 1] != 0) {
                            grid[row][col - 1] += 50;
                            if (!rightPending) {
                                grid[row][col] += 60;
                            }
                            leftPending = true;
                            acted = true;
                        }
                        break;

                    case 1:
                        // Type 1 converts the tile between it and another 1 two cells away,
                        // downward, left or right; the middle tile and the far 1 gain 80 so draw
                        // flashes them.
                        if (row < 7 && grid[row + 2][col] == 1) {
                            grid[row][col] += 60;
                            grid[row + 1][col] += 80;
                            grid[row + 2][col] += 80;
                            flashing = true;
                            acted = true;
                        }
                        if (col > 1 && grid[row][col - 2] == 1 && grid[row][col - 1] != 10) {
                            grid[row][col] += 60;
                            grid[row][col - 1] += 80;
                            grid[row][col - 2] += 80;
                            flashing = true;
                            acted = true;
                        }
                        if (col < 4 && grid[row][col + 2] == 1 && grid[row][col + 1] != 10) {
                            grid[row][col] += 60;
                            grid[row][col + 1] += 80;
                            grid[row][col + 2] += 80;
                            flashing = true;
                            acted = true;
                        }
                        break;

                    case 6:
                        // Type 6 needs both cells diagonally above it empty and a filled, non-6
                        // neighbour on its facing side: the right one coded +50 for orientation 1,
                        // the left one coded +30 otherwise.
                        if (orientation == 1) {
                            if (col < 5 && col > 0 && row > 0 && grid[row - 1][col - 1] == 10 && grid[row - 1][col + 1] == 10 && grid[row][col + 1] != 6 && grid[row][col + 1] != 10) {
                                grid[row][col] += 60;
                                grid[row][col + 1] += 50;
                                acted = true;
                            }
                        } else if (col < 5 && col > 0 && row > 0 && grid[row - 1][col + 1] == 10 && grid[row - 1][col - 1] == 10 && grid[row][col - 1] != 6 && grid[row][col - 1] != 10) {
                            grid[row][col] += 60;
                            grid[row][col - 1] += 30;
                            acted = true;
                        }
                        break;

                    case 7:
                        // Type 7 acts on a filled neighbour that is not a 7, to the right for
                        // orientation 1 and to the left otherwise.
                        if (orientation == 1) {
                            if (col < 5 && grid[row][col + 1] != 10 && grid[row][col + 1] != 7) {
                                sprites[7].frameCount(1, 1);
                                grid[row][col] += 60;
                                acted = true;
                            }
                        } else if (col > 0 && grid[row][col - 1] != 10 && grid[row][col - 1] != 7) {
                            sprites[7].frameCount(2, 1);
                            grid[row][col] += 60;
                            acted = true;
                        }
                        break;

                    case 9:
                        // Type 9 codes +90 every filled, non-9 tile within two columns on either
                        // side, from its own row down to two rows below, plus the two cells under
                        // it; it acts only if at least one was coded.
                        targetCol = -1;
                        targetRow = -1;
                        if (col > 0) {
                            if (grid[row][col - 1] != 10 && grid[row][col - 1] != 9) {
                                grid[row][col - 1] += 90;
                                acted = true;
                            }
                            if (row < 8 && grid[row + 1][col - 1] != 10 && grid[row + 1][col - 1] != 9) {
                                grid[row + 1][col - 1] += 90;
                                acted = true;
                            }
                            if (row < 7 && grid[row + 2][col - 1] != 10 && grid[row + 2][col - 1] != 9) {
                                grid[row + 2][col - 1] += 90;
                                acted = true;
                            }
                        }
                        if (col > 1) {
                            if (grid[row][col - 2] != 10 && grid[row][col - 2] != 9) {
                                grid[row][col - 2] += 90;
                                acted = true;
                            }
                            if (row < 8 && grid[row + 1][col - 2] != 10 && grid[row + 1][col - 2] != 9) {
                                grid[row + 1][col - 2] += 90;
                                acted = true;
                            }
                            if (row < 7 && grid[row + 2][col - 2] != 10 && grid[row + 2][col - 2] != 9) {
                                grid[row + 2][col - 2] += 90;
                                acted = true;
                            }
                        }
                        if (col < 5) {
                            if (grid[row][col + 1] != 10 && grid[row][col + 1] != 9) {
                                grid[row][col + 1] += 90;
                                acted = true;
                            }
                            if (row < 8 && grid[row + 1][col + 1] != 10 && grid[row + 1][col + 1] != 9) {
                                grid[row + 1][col + 1] += 90;
                                acted = true;
                            }
                            if (row < 7 && grid[row + 2][col + 1] != 10 && grid[row + 2][col + 1] != 9) {
                                grid[row + 2][col + 1] += 90;
                                acted = true;
                            }
                        }
                        if (col < 4) {
                            if (grid[row][col + 2] != 10 && grid[row][col + 2] != 9) {
                                grid[row][col + 2] += 90;
                                acted = true;
                            }
                            if (row < 8 && grid[row + 1][col + 2] != 10 && grid[row + 1][col + 2] != 9) {
                                grid[row + 1][col + 2] += 90;
                                acted = true;
                            }
                            if (row < 7 && grid[row + 2][col + 2] != 10 && grid[row + 2][col + 2] != 9) {
                                grid[row + 2][col + 2] += 90;
                                acted = true;
                            }
                        }
                        if (row < 8 && grid[row + 1][col] != 10 && grid[row + 1][col] != 9) {
                            grid[row + 1][col] += 90;
                            acted = true;
                        }
                        if (row < 7 && grid[row + 2][col] != 10 && grid[row + 2][col] != 9) {
                            grid[row + 2][col] += 90;
                            acted = true;
                        }
                        // first selectable cell in reading order becomes the initial target
                        int bestRow = 9;
                        int bestCol = 6;
                        // The key row × 5 + col makes a row's last column tie with the next row's
                        // first, and the strict test keeps the earlier one, so scan order decides;
                        // with nothing coded the target stays at row 9, column 6.
                        for (int checkRow = row; checkRow <= row + 2; checkRow++) {
                            for (int checkCol = 0; checkCol <= 5; checkCol++){
                                if (checkRow <= 8 && grid[checkRow][checkCol] >= 90 && grid[checkRow][checkCol] < 100 && checkRow * 5 + checkCol < bestRow * 5 + bestCol) {
                                    bestRow = checkRow;
                                    bestCol = checkCol;
                                }
                            }
                        }
                        targetRow = bestRow;
                        targetCol = bestCol;
                        if (acted) {
                            grid[row][col] += 60;
                        }
                        break;

                    case 8:
                        // Type 8 needs the cells between it and its target empty, one for
                        // orientations 1 and 2 and two for 3 and 4, and the target filled and not
                        // an 8.
                        if (orientation == 1) {
                            if (col < 4 && grid[row][col + 1] == 10 && grid[row][col + 2] != 10 && grid[row][col + 2] != 8) {
                                grid[row][col] += 60;
                                sprites[8].frameCount(1, 1);
                                grid[row][col + 2] += 50;
                                leftPending = true;
                                acted = true;
                            }
                        } else if (orientation == 3) {
                            if (col < 3 && grid[row][col + 1] == 10 && grid[row][col + 2] == 10 && grid[row][col + 3] != 10 && grid[row][col + 3] != 8) {
                                grid[row][col] += 60;
                                sprites[8].frameCount(3, 1);
                                grid[row][col + 3] += 50;
                                leftPending = true;
                                acted = true;
                            }
                        } else if (orientation == 2) {
                            if (col > 1 && grid[row][col - 1] == 10 && grid[row][col - 2] != 10 && grid[row][col - 2] != 8) {
                                grid[row][col] += 60;
                                sprites[8].frameCount(2, 1);
                                grid[row][col - 2] += 30;
                                rightPending = true;
                                acted = true;
                            }
                        } else if (orientation == 4 && col > 2 && grid[row][col - 1] == 10 && grid[row][col - 2] == 10 && grid[row][col - 3] != 10 && grid[row][col - 3] != 8) {
                            grid[row][col] += 60;
                            sprites[8].frameCount(4, 1);
                            grid[row][col - 3] += 30;
                            rightPending = true;
                            acted = true;
                        }
                        break;

                    // Types 4 and 5 have no action of their own; a 4 only serves as the base of
                    // the hop above.
                    case 4:
                    case 5:
                        break;
                }
            }
            if (acted) {
                // The bonus is scoreStep × (2 × level − 1): with scoreStep 2 that is 2 at level 1
                // and 10 at level 3.
                score += scoreStep * ((level << 1) - 1);
            }
        } else {
            acted = false;
        }
        return acted;
    }

    /**
     * Adds 40 to every base tile in rows 0-7 with an empty cell anywhere below it in its column
     * and reports whether any was marked; with 2 in row 5, 3 in row 6, row 7 empty and 1 in row 8,
     * both upper tiles are marked and fall together.
     */
    private boolean markFalling() {
        boolean marked = false;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col <= 5; col++) {
                if (grid[row][col] != 10) {
                    for (int nextRow = row + 1; nextRow <= 8; nextRow++) {
                        // Tiles already carrying a code of 10 or more never gain 40, so animating
                        // or marked cells hold their place; the break stops the search once a tile
                        // is marked.
                        if (grid[nextRow][col] == 10 && grid[row][col] < 10) {
                            grid[row][col] += 40;
                            marked = true;
                            break;
                        }
                    }

                }
            }

        }
        return marked;
    }

    /**
     * Walks from (startRow, startCol) with row and column both growing, linking each cell to the
     * next by the same equal-or-20-apart rule as the row scan, and marks runs of three or more
     * through markDiagonalUp.
     */
    private boolean checkDiagonalUp(int startRow , int startCol){
        boolean found = false;
        int streak = 1;
        for (int row = startRow; row <= startRow + 5 && row < 8 && (startCol + row - startRow) < 5; row++)
            if (grid[row][startCol + row - startRow] != 10)
                if(grid[row][startCol + row - startRow] == grid[row + 1][startCol + 1 + row - startRow] || Math.abs(grid[row][startCol + row - startRow] - grid[row + 1][startCol + 1 + row - startRow]) == 20){
                    streak++;
                    // A run still open at row 7 or column 4 ends at the diagonal's last cell and
                    // is marked from there; unlike the row scan, streak restarts after every
                    // marked run.
                    if ((row == 7 || (startCol + row - startRow) == 4) && streak > 2){
                        markDiagonalUp(row + 1, startCol + 1 + row - startRow, streak);
                        streak = 1;
                        found = true;
                    }
                } else if(streak > 2){
                    markDiagonalUp(row, startCol + row - startRow, streak);
                    streak = 1;
                    found = true;
                } else {
                    streak = 1;
                }
        return found;
    }

    /**
     * Marks length cells ending at (bottomRow, rightCol) and stepping back with row and column
     * both shrinking, adding 20 only to base tiles; markDiagonalUp(4, 3, 3) marks (4, 3), (3, 2)
     * and (2, 1).
     */
    private void markDiagonalUp(int bottomRow, int rightCol, int length){
        for (int row = bottomRow; row >= bottomRow + 1 - length; row--)
            if (grid[row][rightCol + row - bottomRow] < 10)
                grid[row][rightCol + row - bottomRow] += 20;

    }

    /**
     * Mirror of checkDiagonalUp with the column shrinking as the row grows; a run open at row 7 or
     * column 1 is closed at the diagonal's last cell.
     */
    private boolean checkDiagonalDown(int startRow, int startCol){
        boolean found = false;
        int streak = 1;
        for (int row = startRow; row <= startRow + 5 && row < 8 && (startCol + startRow - row) > 0; row++)
            if (grid[row][startCol + startRow - row] != 10)
                if(grid[row][startCol + startRow - row] == grid[row + 1][(startCol + startRow - row) - 1] || Math.abs(grid[row][startCol + startRow - row] - grid[row + 1][(startCol + startRow - row) - 1]) == 20) {
                    streak++;
                    if((row == 7 || (startCol + startRow - row) == 1) && streak > 2){
                        markDiagonalDown(row + 1, startCol + startRow - row - 1, streak);
                        streak = 1;
                        found = true;
                    }
                } else if(streak > 2){
                    markDiagonalDown(row, startCol + startRow - row, streak);
                    streak = 1;
                    found = true;
                } else{
                    streak = 1;
                }
        return found;
    }

    /**
     * Marks length cells ending at (bottomRow, leftCol) and stepping back up with the column
     * growing; markDiagonalDown(4, 1, 3) marks (4, 1), (3, 2) and (2, 3).
     */
    private void markDiagonalDown(int bottomRow, int leftCol, int length){
        for (int row = bottomRow; row >= bottomRow + 1 - length; row--)
            if (grid[row][leftCol + bottomRow - row] < 10)
                grid[row][leftCol + bottomRow - row] += 20;
    }
}
