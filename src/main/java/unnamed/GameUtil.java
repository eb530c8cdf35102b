package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameUtil {

    // Fields

    private static Player player;
    private static String playing;

    // Methods

    /**
     * Starts music/name.mid looping when on is true, in place of any other tune. A tune already
     * playing goes on; a missing file or a silent device leaves the game quiet.
     */
    public static void playMusic(GameCanvas game, String name, boolean on) {
        if (!on || name.equals(playing)) {
            return;
        }
        stopMusic(playing);
        try {
            player = Manager.createPlayer(game.getClass().getResourceAsStream("/music/" + name + ".mid"), "audio/midi");
            player.setLoopCount(-1);
            player.start();
        } catch (Exception ex) {
        }
        playing = name;
    }

    // Stops the tune when it is the one playing.
    public static void stopMusic(String name) {
        if (name == null || !name.equals(playing)) {
            return;
        }
        try {
            player.close();
        } catch (Exception ex) {
        }
        player = null;
        playing = null;
    }

    /**
     * One turn of the game loop: a tick once the game has loaded (while loading only "Please
     * Wait..." is drawn), then a repaint that is done before the next turn.
     */
    public static void update(GameCanvas game) {
        if (game.state > 0) {
            game.tick();
        }
        game.repaint();
        game.serviceRepaints();
    }
}
