/*
 * Runs each job of the game as one JUnit test against a single booted MIDlet, driving it with key
 * presses and ticks from Phone and reading or writing private fields by reflection. NAME_ASCENDING
 * makes the job numbers the run order, and all tests share one game, so most of them begin by
 * going to a known menu screen with menu(n) or starting a fresh round with play(mode). set(...)
 * forces values such as a round's state, a score or grid cells, so that game over, level changes
 * and high scores are reached in a few turns.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.BlockGame;
import unnamed.GameUtil;
import unnamed.LoadingScreen;
import unnamed.Screen;
import unnamed.TeaCipher;

/**
 * One test a job of shared/JOBS.md, played through key events on the booted MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * boot returns the game it already made on any later call, so the emulator starts once for the
     * whole class.
     */
    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    /**
     * Rows are the first index: dropIntoRow writes row 8, columns 0 and 1, which its comment calls
     * the bottom left.
     */
    static int[][] grid(BlockGame b) {
        return (int[][]) get(b, "grid");
    }

    // Two pieces like the falling one wait at the bottom left; the piece drops beside them.
    static void dropIntoRow(BlockGame b) {
        // The two cells get the falling piece's own type; after DOWN the round's state must pass
        // through 4 and come back to 1, each within 100 turns, or the test fails.
        int type = (Integer) get(b, "pieceType");
        grid(b)[8][0] = grid(b)[8][1] = type;
        action(Canvas.DOWN);
        until(() -> (Integer) get(b, "state") == 4, 100);
        until(() -> (Integer) get(b, "state") == 1, 100);
    }

    // Waits until the menu shows screen n with its slide done.
    static void shows(Screen menu, int n) {
        // offsetX is checked too because the screen slides: in job02, offsetX is already below 0
        // one tick after fire.
        until(() -> menu.currentScreen == n && (Integer) get(menu, "offsetX") == 0, 100);
    }

    /**
     * playing is the name of the tune started last; GameUtil sets it back to null when that tune
     * is stopped.
     */
    static String playing() throws Exception {
        java.lang.reflect.Field f = GameUtil.class.getDeclaredField("playing");
        f.setAccessible(true);
        return (String) f.get(null);
    }

    @Test
    public void job01StartLoadsThenTheLogoGivesWayToTheMainMenu() {
        // bootTime is the clock when boot first saw the menu, and tick adds 30 each turn, so a
        // value above 0 means the loop ticked.
        assertTrue("the loop ran", bootTime > 0);
        // A fresh LoadingScreen is checked with the clock forced to 4001, and the clock is put
        // back at once so that later jobs read it unchanged.
        LoadingScreen loading = new LoadingScreen();
        int time = game.time;
        game.time = 4001;
        loading.checkTimeout(game);
        game.time = time;
        assertTrue("loaded once the timeout has passed", loading.isLoaded());
        // menu(0) ticks with pendingState 0, so the menu is not rebuilt; the test puts the menu on
        // screen 1 and expects fire to bring screen 2.
        Screen menu = (Screen) menu(0);
        menu.currentScreen = 1;
        set(game, "menu", menu);
        tick(10);
        fire();
        shows((Screen) get(game, "menu"), 2);
    }

    @Test
    public void job02MenusMoveTheCursorAndSlideBetweenScreens() {
        Screen menu = (Screen) menu(2);
        // UP on the first item keeps the cursor at 1, and five DOWNs from 1 end at 4, not past it
        // and not wrapped.
        action(Canvas.UP);
        assertEquals(1, menu.cursor);
        for (int n = 0; n < 5; n++) {
            action(Canvas.DOWN);
        }
        assertEquals(4, menu.cursor);
        // Two UPs move the cursor to item 2, whose fire opens screen 3.
        action(Canvas.UP);
        action(Canvas.UP);
        fire();
        tick(1);
        assertTrue("slides out", (Integer) get(menu, "offsetX") < 0);
        shows(menu, 3);
        assertEquals("HIGH   SCORE", menu.menuItems[2][2]);
        // Three DOWNs and fire on screen 3 lead back to screen 2; its next fire must open screen 4
        // with the cursor on item 1.
        for (int n = 0; n < 3; n++) {
            action(Canvas.DOWN);
        }
        fire();
        shows(menu, 2);
        fire();
        shows(menu, 4);
        assertEquals(1, menu.cursor);
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        fire();
        shows(menu, 2);
    }

    @Test
    public void job03ClassicGameFallsMovesClearsScoresAndEndsAtGameOver() {
        // Mode 1 starts the piece in column 2; six ticks (180 on the clock) move pieceY down by 2.
        BlockGame b = play(1);
        assertEquals(1, get(b, "mode"));
        assertEquals(2, get(b, "cursorCol"));
        int y = (Integer) get(b, "pieceY");
        tick(6);
        assertEquals(y + 2, get(b, "pieceY"));
        action(Canvas.LEFT);
        assertEquals(1, get(b, "cursorCol"));
        // Each move slides, and the test waits for sliding to end before it sends the next key.
        until(() -> !(Boolean) get(b, "sliding"), 10);
        action(Canvas.RIGHT);
        assertEquals(2, get(b, "cursorCol"));
        until(() -> !(Boolean) get(b, "sliding"), 10);
        dropIntoRow(b);
        // The expected score is written as 3 * 3 * 1, which is 9.
        assertEquals(3 * 3 * 1, get(b, "score"));
        assertEquals(10, grid(b)[8][2]);
        // the spawn column is full: game over, and fire ends the round
        for (int row = 1; row <= 8; row++) {
            // Rows 1 to 8 of column 2 get 1 and 0 in turn; state 0 is then forced so that the next
            // tick must move the round to state 7.
            grid(b)[row][2] = row % 2;
        }
        set(b, "state", 0);
        tick(1);
        assertEquals(7, get(b, "state"));
        fire();
        assertEquals(1, game.state);
        // fire sets the canvas to state 1, but the menu is rebuilt on pendingState only in the
        // next tick, so a tick comes before currentScreen is checked.
        tick(1);
        assertEquals(2, ((Screen) get(game, "menu")).currentScreen);
    }

    @Test
    public void job04TotemMasterActsOnLandingAndPassesTheLevels() {
        // In mode 2, piece type 3 is dropped onto an emptied bottom cell of column 2; the round
        // must pass through state 3 and come back to 1.
        BlockGame b = play(2);
        set(b, "pieceType", 3);
        grid(b)[8][2] = 0;
        action(Canvas.DOWN);
        until(() -> (Integer) get(b, "state") == 3, 100);
        until(() -> (Integer) get(b, "state") == 1, 400);
        assertEquals("3 removed the piece below and fell", 3, grid(b)[8][2]);
        assertEquals(2, get(b, "score"));
        set(b, "score", 451);
        set(b, "state", 0);
        // With the score at 451 and state 0, two ticks must raise the level to 2 and build a new
        // BlockGame that keeps the score.
        tick(2);
        assertEquals(2, game.level);
        BlockGame next = (BlockGame) game.sprites;
        assertNotSame(b, next);
        assertEquals(451, get(next, "score"));
        // Level and score are set on both the canvas and the round; state 6 is expected, and after
        // fire the canvas is back at the menu with level 1.
        game.level = 5;
        set(next, "level", 5);
        set(next, "score", 7251);
        set(next, "state", 0);
        tick(1);
        assertEquals("CONGRULATIONS", 6, get(next, "state"));
        fire();
        assertEquals(1, game.state);
        assertEquals(1, game.level);
    }

    @Test
    public void job05PauseBySoftKeySelectWithStartAndTheMidletsPause() throws Exception {
        play(1);
        // Key code -6 is the left soft key (event 1) and must pause and then resume.
        press(-6);
        assertEquals(6, game.state);
        press(-6);
        assertEquals(5, game.state);
        // GAME_A is pressed and not released: only keyReleased clears selectPressed, and reset
        // does not touch it, so select stays held over the tick and the GAME_B presses below.
        int select = game.getKeyCode(Canvas.GAME_A);
        deliver(() -> keys().keyPressed(select), () -> input().selectPressed);
        tick(1);
        action(Canvas.GAME_B);
        assertEquals(6, game.state);
        action(Canvas.GAME_B);
        assertEquals(5, game.state);
        deliver(() -> keys().keyReleased(select), () -> !input().selectPressed);
        action(Canvas.GAME_B);
        assertEquals("start alone does nothing", 5, game.state);
        // The MIDlet's own pause and start must move the canvas between states 6 and 5.
        midlet.pauseApp();
        assertEquals(6, game.state);
        midlet.startApp();
        assertEquals(5, game.state);
    }

    @Test
    public void job06InGameMenuResumesOrQuitsWithTheScore() {
        BlockGame b = play(1);
        // Key code -7, the right soft key, opens the in-game menu, and fire on its first item
        // resumes.
        press(-7);
        assertEquals(6, game.state);
        fire();
        assertEquals("RESUME", 5, game.state);
        set(b, "score", game.highScore + 7);
        // With the score 7 above the high score, quitting must make it the new high score.
        press(-7);
        action(Canvas.RIGHT);
        fire();
        assertEquals("QUIT", 1, game.state);
        assertEquals(game.highScore, game.score);
    }

    @Test
    public void job07HighScoreIsKeptInTheRecordStoreAndShown() throws Exception {
        BlockGame b = play(1);
        int best = game.highScore + 100;
        set(b, "score", best);
        press(-7);
        action(Canvas.RIGHT);
        fire();
        // A new GameScreen on the same MIDlet reads the high score back, and a file whose name
        // holds the MIDlet's class name must exist under the temporary home.
        assertEquals(best, new GameScreen((TotemMaster) MIDletBridge.getCurrentMIDlet()).highScore);
        assertTrue("kept in a file", Files.walk(home.toPath()).anyMatch(p -> p.getFileName().toString().contains("TotemMaster")));
        Screen menu = (Screen) menu(3);
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        fire();
        shows(menu, 6);
    }

    @Test
    public void job08SoundTogglesTheMenuAndGameplayMusic() throws Exception {
        Screen menu = (Screen) menu(3);
        // The first fire on screen 3 must turn music on; going back to the menu brings back
        // "menu", since tick calls setMusic("menu") when it rebuilds the menu.
        fire();
        assertTrue(game.musicOn);
        assertEquals("SOUNDS   ON", menu.menuItems[2][0]);
        assertEquals("menu", playing());
        play(1);
        assertEquals("gameplay", playing());
        menu = (Screen) menu(3);
        assertEquals("menu", playing());
        // With music off, "menu" is stopped and nothing else starts, so playing is null.
        fire();
        assertFalse(game.musicOn);
        assertEquals("SOUNDS   OFF", menu.menuItems[2][0]);
        assertNull(playing());
    }

    @Test
    public void job09VibraTogglesAndAClearVibrates() {
        // Each pass toggles the second item of screen 3; the first pass must read ON and the
        // second OFF, and a row clear must vibrate for 250 only when it is on.
        for (String label : new String[] { "VIBRA   ON", "VIBRA   OFF" }) {
            Screen menu = (Screen) menu(3);
            action(Canvas.DOWN);
            fire();
            assertEquals(label, menu.menuItems[2][1]);
            vibrated = 0;
            dropIntoRow(play(1));
            assertEquals(label.endsWith("ON") ? 250 : 0, vibrated);
        }
    }

    @Test
    public void job10MoreGamesAsksThePlatformToOpenTheUrl() {
        // The third item of screen 2 must make a platform request, which Phone records instead of
        // sending.
        menu(2);
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        fire();
        assertTrue(requests.contains("http://www.gamestudio.example"));
    }

    @Test
    public void job11ExitLeavesTheMidlet() {
        menu(2);
        for (int n = 0; n < 3; n++) {
            action(Canvas.DOWN);
        }
        // The fourth item must end the game with state 10 and exactly one more notifyDestroyed,
        // and no platform request with an empty string.
        int before = destroyed;
        fire();
        until(() -> game.state == 10, 10);
        assertEquals(before + 1, destroyed);
        assertTrue("nothing opened", requests.stream().noneMatch(String::isEmpty));
    }

    @Test
    public void job12EachScreenWidthPlacesTheBoardAndTheFirstRowShows() {
        // Setting width and height directly overrides the emulator's 240x320, so updateLayout
        // places the board for each size in turn.
        int[][] sizes = { { 176, 208 }, { 240, 320 }, { 360, 640 } };
        for (int[] size : sizes) {
            game.width = size[0];
            game.height = size[1];
            game.updateLayout();
            BlockGame b = play(1);
            // left is the screen x of grid column 0; six columns of 32 px take 192, so at 240 wide
            // left must be 24.
            int left = game.metrics.cellWidth * game.originCol - game.metrics.originX;
            assertEquals("centred", size[0], 2 * left + 6 * game.metrics.cellWidth);
            // the spawn row's top: board row 0, or on a short screen the first row that shows
            int top = (Integer) get(b, "pieceY") - game.metrics.originY;
            // The spawn row is either at board row 0's place or, when the view is scrolled, within
            // the first 32 px; row 8's bottom edge, originRow + 9 cells down, must fit the height.
            assertTrue("spawn row at " + top, top == game.metrics.cellHeight * game.originRow || top >= 0 && top < 32);
            assertTrue("row 8 shows", game.metrics.cellHeight * (game.originRow + 9) - game.metrics.originY <= size[1]);
        }
    }

    @Test
    public void job13TeaCipherDecryptsWithTheBuiltInKeyAndRefusesAWrongLength() {
        // The second input is the first sixteen of the twenty fields of the first, and the test
        // expects a NullPointerException for it.
        assertEquals("TOTEM MASTER", TeaCipher.decrypt("0|0|0|12|14|-48|-78|-74|-29|-71|-2|-109|10|-31|-51|-120|10|123|-99|22"));
        try {
            TeaCipher.decrypt("0|0|0|12|14|-48|-78|-74|-29|-71|-2|-109|10|-31|-51|-120");
            fail("refused");
        } catch (NullPointerException expected) {
        }
    }
}
