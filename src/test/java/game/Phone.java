/*
 * Boots the game MIDlet once under MicroEmulator's Headless runner and lets the tests drive it
 * turn by turn. boot starts it in a fresh temporary home, wraps the emulator and the device in
 * proxies that record platform requests, notifyDestroyed calls and vibrate durations, waits for
 * the menu, and then stops the game's own loop so that only tick moves the game. Keys go in
 * through the emulator's DisplayAccess and are awaited with deliver; get, set and call reach
 * private members by reflection.
 */
package game;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import unnamed.BlockGame;
import unnamed.InputState;

/**
 * Boots game.TotemMaster once under MicroEmulator's Headless (file record store in a fresh
 * home) and plays it through key events. Platform requests, notifyDestroyed and vibrate are
 * recorded on their way to the emulator.
 */
final class Phone {

    /**
     * All static: every test shares this game and these records.
     */
    static GameScreen game;
    static File home;
    static int bootTime;
    /**
     * Never cleared, so tests check that a request is contained rather than counting requests.
     */
    static final List<String> requests = new ArrayList<>();
    /**
     * destroyed counts notifyDestroyed calls; vibrated keeps only the last vibrate duration.
     */
    static int destroyed, vibrated;
    static MIDletAccess midlet;
    /**
     * An off-screen Graphics of the game's size, so tick can paint without a display.
     */
    private static Graphics screen;

    static synchronized GameScreen boot() throws Exception {
        if (game != null) {
            return game;
        }
        home = Files.createTempDirectory("totem").toFile();
        // A new temporary user.home gives the file record store an empty start and lets job07 find
        // its file under home.
        System.setProperty("user.home", home.getPath());
        // The system class loader puts the MIDlet in the same classes the casts to GameScreen and
        // BlockGame here use.
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "file", "--appclassloader", "system", "game.TotemMaster" });
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // platformRequest is recorded and answered false without reaching the emulator;
        // notifyDestroyed is counted and not passed on, so the exit in job11 leaves the emulator
        // running for later jobs.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class[] { MicroEmulator.class }, (p, m, a) -> {
            if (m.getName().equals("platformRequest")) {
                requests.add((String) a[0]);
                return false;
            }
            if (m.getName().equals("notifyDestroyed")) {
                destroyed++;
                return null;
            }
            return m.invoke(emulator, a);
        }));
        Device device = DeviceFactory.getDevice();
        // vibrate is recorded and answered true; the real device never gets it.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class[] { Device.class }, (p, m, a) -> {
            if (m.getName().equals("vibrate")) {
                vibrated = (Integer) a[0];
                return true;
            }
            return m.invoke(device, a);
        }));
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for the current displayable to be the game in state 1 with its clock
        // above 0, meaning at least one tick has run.
        while ((game == null || game.state != 1 || game.time == 0) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            game = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        midlet = MIDletBridge.getMIDletAccess();
        bootTime = game.time;
        // The loop ends at state 10; from here the tests tick the game themselves.
        game.state = 10;
        // The 200 ms pause gives the loop thread time to see state 10 before state 1 is restored;
        // without it, the loop could keep ticking alongside the tests.
        Thread.sleep(200);
        game.state = 1;
        screen = Image.createImage(game.width, game.height).getGraphics();
        return game;
    }

    // One turn of the loop: a tick, then a paint, which BlockGame's rules partly run in.
    static void tick(int turns) {
        for (int n = 0; n < turns; n++) {
            game.tick();
            game.paint(screen);
        }
    }

    static void until(BooleanSupplier done, int turns) {
        // Ticks only while done is false, so a condition that already holds costs no turn; the
        // last check fails with the turn count.
        for (int n = 0; n < turns && !done.getAsBoolean(); n++) {
            tick(1);
        }
        assertTrue("not reached in " + turns + " turns", done.getAsBoolean());
    }

    static DisplayAccess keys() {
        return midlet.getDisplayAccess();
    }

    // Keys reach the canvas on the emulator's event thread: this waits until they have.
    static void deliver(Runnable key, BooleanSupplier arrived) {
        key.run();
        // Gives up after 2 s without failing; a key that never arrived shows up in the test's next
        // assertion.
        long end = System.currentTimeMillis() + 2000;
        while (!arrived.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
    }

    static InputState input() {
        return (InputState) get(game, "input");
    }

    // A key pressed and let go, then a turn to read it.
    static void press(int keyCode) {
        // Waits only for the press; the release follows at once, so a GAME_A press clears
        // selectPressed again, and the tick then reads the keys and reset clears them.
        deliver(() -> keys().keyPressed(keyCode), () -> input().pressed);
        keys().keyReleased(keyCode);
        tick(1);
    }

    static void action(int gameAction) {
        // getKeyCode gives the device's key for the action, and keyPressed turns it back into that
        // action with getGameAction.
        press(game.getKeyCode(gameAction));
    }

    static void fire() {
        action(Canvas.FIRE);
    }

    // The menu, back on screen n as after a round.
    static Object menu(int n) {
        // A pendingState above 0 makes the next tick build a fresh menu on that screen and start
        // the menu tune; 0 keeps the current menu.
        game.state = 1;
        game.pendingState = n;
        tick(1);
        return get(game, "menu");
    }

    // A new round of mode 1 (CLASSIC GAME) or 2 (TOTEM MASTER) from the play menu.
    static BlockGame play(int mode) {
        // The level goes back to 1 before each round; screen 4's first item is mode 2, so one DOWN
        // picks mode 1, and state 5 must come within 100 turns.
        game.level = 1;
        menu(4);
        if (mode == 1) {
            action(Canvas.DOWN);
        }
        fire();
        until(() -> game.state == 5, 100);
        return (BlockGame) game.sprites;
    }

    /**
     * Goes through field, so fields declared in a superclass, such as GameCanvas's input and menu,
     * are found from a GameScreen.
     */
    static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o.getClass(), name).set(o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object o, String name, Object... args) {
        try {
            // Only the object's own declared methods are searched, and the first with the name is
            // invoked, whatever its parameters.
            for (Method m : o.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // Walks up from the object's class; the first class declaring the name wins, so a subclass
        // field hides a superclass field of the same name.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
