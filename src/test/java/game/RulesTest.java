/*
 * Checks BlockGame's rules by seeding a round's 9-by-6 grid and other values through Phone's get,
 * set and call helpers, which work by field or method name. It then drives play with key presses
 * and ticks until the state field reaches a wanted value. board() writes rows in, drop() plays one
 * piece, and rows() reads the result back as strings for comparison. The last two tests check that
 * SaveStore keeps records and how SpriteSheet and FontLoader read their files.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BlockGame;
import unnamed.FontLoader;
import unnamed.SaveStore;
import unnamed.SpriteSheet;

/**
 * The rules under the jobs: BlockGame's matches, scores, falls, actions and levels, and the
 * record store and file formats the game reads.
 */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once before any test, so every test shares what boot sets up, including the static
        // game that play, tick and the assertions read.
        boot();
    }

    // A new round whose board holds the rows given, bottom-aligned: '.' empty, a digit a piece.
    static BlockGame board(int mode, String... rows) {
        BlockGame b = play(mode);
        int[][] grid = (int[][]) get(b, "grid");
        for (int row = 0; row < 9; row++) {
            // Fewer than nine rows are padded with empty rows above. With three rows, grid rows 0
            // to 5 are empty and grid row 6 takes rows[0]. Each string must hold six characters.
            String text = row < 9 - rows.length ? "......" : rows[row - 9 + rows.length];
            for (int col = 0; col < 6; col++) {
                // '.' becomes 10, the value rows() reads as empty, and a digit becomes its value 0
                // to 9.
                grid[row][col] = text.charAt(col) == '.' ? 10 : text.charAt(col) - '0';
            }
        }
        return b;
    }

    // The board's rows, bottom-aligned like board(): a matched cell (20-29) shows as '*'.
    static String[] rows(BlockGame b, int count) {
        int[][] grid = (int[][]) get(b, "grid");
        String[] rows = new String[count];
        for (int n = 0; n < count; n++) {
            StringBuilder s = new StringBuilder();
            // Reads only the bottom count rows. A count of 2 reads grid rows 7 and 8.
            for (int cell : grid[9 - count + n]) {
                // Values from 20 to 29 print as '*'. Any other value outside 0 to 9 would print as
                // a non-digit character.
                s.append(cell == 10 ? '.' : cell >= 20 && cell < 30 ? '*' : (char) ('0' + cell));
            }
            rows[n] = s.toString();
        }
        return rows;
    }

    // Drops a piece of the type into the column, fast, and plays on until the next piece falls.
    static void drop(BlockGame b, int type, int col, int orientation) {
        set(b, "pieceType", type);
        set(b, "cursorCol", col);
        set(b, "orientation", orientation);
        // The two waits below first wait for state to leave 2, then for it to return to 1. Each
        // wait is bounded by its tick limit.
        action(Canvas.DOWN);
        until(() -> (Integer) get(b, "state") != 2, 100);
        until(() -> (Integer) get(b, "state") == 1, 1000);
    }

    @Test
    public void runsOfThreeMatchInRowsColumnsAndBothDiagonalsUpToTheEdges() {
        String[][][] cases = {
            { { "......", "......", "...111" }, { "......", "......", "...***" } },
            { { "......", "......", ".111.3" }, { "......", "......", ".***.3" } },
            { { "2.....", "2.....", "2....." }, { "*.....", "*.....", "*....." } },
            { { "3.....", ".3....", "..3..." }, { "*.....", ".*....", "..*..." } },
            { { ".....4", "....4.", "...4.." }, { ".....*", "....*.", "...*.." } },
            { { "......", "5.....", "5.55.." }, { "......", "5.....", "5.55.." } },
        };
        for (String[][] c : cases) {
            BlockGame b = board(1, c[0]);
            // The expected result is true when the top or bottom row differs between input and
            // expected, so a match was marked. The last case, an L shape with no three in a line,
            // expects false and the board unchanged.
            assertEquals(!c[0][2].equals(c[1][2]) || !c[0][0].equals(c[1][0]), call(b, "resolveMatches"));
            assertArrayEquals(c[1], rows(b, 3));
        }
    }

    @Test
    public void aClearPaysCellsTimesTheChainsTableTimesTheLevelAndPiecesAboveFallIntoAChain() {
        BlockGame b = board(1, ".44...", "411...");
        set(b, "level", 2);
        drop(b, 1, 3, 1);
        // 3 cells x 3 x level 2, then the fallen 4s clear: 3 cells x 5 x 2
        assertEquals(18 + 30, get(b, "score"));
        assertArrayEquals(new String[] { "......", "......" }, rows(b, 2));

        // A fall that matches nothing ends the chain, so the next clear pays 3 again
        b = board(1, ".4....", "411...");
        drop(b, 1, 3, 1);
        drop(b, 4, 2, 1);
        // Each drop clears three 1s or three 4s at level 1 as the first step of its own chain, so
        // each pays 3 × 3.
        assertEquals(9 + 9, get(b, "score"));

        // A chain of six clears: the sixth pays the table's last entry again
        b = board(1, "..1...", ".774..", ".347..", ".8866.", "343116");
        drop(b, 8, 0, 1);
        // 3 × (3 + 5 + 7 + 9 + 11 + 11) is 3 × 46, or 138, at level 1.
        assertEquals(3 * (3 + 5 + 7 + 9 + 11 + 11), get(b, "score"));
    }

    @Test
    public void unsupportedPiecesFallToTheFloorAndSupportedOnesStay() {
        BlockGame b = board(1, "3.....", "......", ".5....", ".2....");
        // Marks the unsupported cells, then sets state 5 by hand so the fall plays out within 200
        // ticks. The 3 drops to the floor, and the 5 stays on the 2 below it.
        call(b, "markFalling");
        set(b, "state", 5);
        until(() -> (Integer) get(b, "state") == 1, 200);
        assertArrayEquals(new String[] { "......", "......", ".5....", "32...." }, rows(b, 4));
    }

    @Test
    public void classicGameHasNoActionsAndNoLevels() {
        BlockGame b = board(1, "..3...");
        drop(b, 3, 2, 1);
        assertArrayEquals(new String[] { "..3...", "..3..." }, rows(b, 2));
        set(b, "score", 451);
        set(b, "state", 0);
        tick(1);
        assertEquals(1, game.level);
        // In mode 1, a score of 451 still leaves level 1 and the same BlockGame as game.sprites.
        assertSame(b, game.sprites);
    }

    @Test
    public void aLevelDoesNotPassAtItsThresholdItself() {
        BlockGame b = board(2);
        set(b, "score", 450);
        set(b, "state", 0);
        tick(1);
        assertEquals(1, game.level);
        // A score of exactly 450 in mode 2 leaves level 1 and returns the round to state 1.
        assertEquals(1, get(b, "state"));
    }

    @Test
    public void pushPullAndThrowMoveTheNeighbours() {
        BlockGame b = board(2, ".3.4..");
        drop(b, 0, 2, 1);
        assertArrayEquals("0 pushes both sides out", new String[] { "3.0.4." }, rows(b, 1));
        // The push pays 2 points and makes no match.
        assertEquals(2, get(b, "score"));
        b = board(2, "....3.");
        drop(b, 8, 2, 1);
        assertArrayEquals("8 pulls from two to the right", new String[] { "..83.." }, rows(b, 1));
        b = board(2, ".3....");
        drop(b, 8, 3, 2);
        assertArrayEquals("8 pulls from two to the left", new String[] { "..38.." }, rows(b, 1));
        b = board(2, "...2..");
        drop(b, 6, 2, 1);
        assertArrayEquals("6 throws the right neighbour over itself", new String[] { ".26..." }, rows(b, 1));
    }

    @Test
    public void convertSwapRemoveAndHopChangeThePieces() {
        BlockGame b = board(2, "14....");
        drop(b, 1, 2, 1);
        assertArrayEquals("1 turns the 4 between into a 1, and the row clears", new String[] { "......" }, rows(b, 1));
        assertEquals(2 + 9, get(b, "score"));
        b = board(2, "..3...");
        drop(b, 2, 2, 1);
        assertArrayEquals("2 swaps down", new String[] { "..3...", "..2..." }, rows(b, 2));
        b = board(2, "...4..");
        drop(b, 7, 2, 1);
        assertArrayEquals("7 removes the right neighbour", new String[] { "..7..." }, rows(b, 1));
        b = board(2, "..4...");
        drop(b, 7, 2, 2);
        assertArrayEquals("hop over a 4, then fall", new String[] { "......", "..47.." }, rows(b, 2));
    }

    @Test
    public void nineMovesOntoTheTargetPickedWithTheArrowsOrTheFirstWhenTimeRunsOut() {
        BlockGame b = board(2, "...34.");
        set(b, "pieceType", 9);
        action(Canvas.DOWN);
        until(() -> (Boolean) get(b, "scanning"), 100);
        // The scan starts on the first piece in the row, column 3. RIGHT then moves it to the 4 in
        // column 4, and fire confirms the choice.
        assertEquals(3, get(b, "targetCol"));
        action(Canvas.RIGHT);
        assertEquals(4, get(b, "targetCol"));
        fire();
        until(() -> (Integer) get(b, "state") == 1, 1000);
        assertArrayEquals(new String[] { "...39." }, rows(b, 1));
        BlockGame late = board(2, "...34.");
        set(late, "pieceType", 9);
        action(Canvas.DOWN);
        until(() -> (Boolean) get(late, "scanning"), 100);
        // 2500 / 30 gives 83 ticks, which still leave the choice open. Two more ticks end it, and
        // the 9 takes the first target, column 3.
        tick(2500 / 30);
        assertTrue("still choosing", (Boolean) get(late, "scanning"));
        tick(2);
        assertFalse((Boolean) get(late, "scanning"));
        until(() -> (Integer) get(late, "state") == 1, 1000);
        assertArrayEquals(new String[] { "...94." }, rows(late, 1));
    }

    @Test
    public void theRecordStoreSavesLoadsAndAnswersEmptyForAMissingRecord() {
        SaveStore store = new SaveStore("RulesTest");
        // A load of a record that was never saved returns an empty string.
        assertEquals("", store.load("Missing"));
        store.save("Best", "12");
        // The second save replaces the first value under the same name.
        store.save("Best", "345");
        assertEquals("345", store.load("Best"));
        store.close();
        // A new store under the same name, opened after close, reads the saved value back.
        assertEquals("345", new SaveStore("RulesTest").load("Best"));
    }

    @Test
    public void sheetsAndFontsReadTheirFlippedHeaders() {
        SpriteSheet sheet = new SpriteSheet(game, "sprites/animals.sif");
        assertEquals(28, sheet.frameWidth);
        assertEquals(10, sheet.frameData.length);
        // Frame 3 begins at x 84, which is 3 × the 28-wide frame. The 280-wide sheet holds ten
        // such frames.
        assertArrayEquals(new int[] { 84, 0, 28, 28, 0, 0 }, sheet.frameData[3]);
        assertEquals(280, sheet.sheet.getWidth());
        FontLoader font = new FontLoader(game, "turtles");
        assertTrue(font.charset.startsWith(" 0123456789ABC"));
        assertEquals(font.charset.length(), font.glyphTable.length);
        assertEquals(4, font.glyphTable[1].length);
        FontLoader missing = new FontLoader(game, "missing");
        // A font that cannot be found leaves atlas null. A missing sprite sheet, by contrast,
        // throws NullPointerException.
        assertNull(missing.atlas);
        try {
            new SpriteSheet(game, "sprites/missing.sif");
            fail("a missing sheet throws");
        } catch (NullPointerException expected) {
        }
    }
}
