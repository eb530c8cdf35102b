/*
 * Wraps the MIDlet lifecycle around one canvas from getGame: the first startApp builds it, shows
 * it full screen and starts it, later startApp calls resume it, pauseApp pauses it, and destroyApp
 * opens the getUrl address when non-empty.
 */
package bbs.framework.starter;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public abstract class BBSStarter extends MIDlet {
    private GameCanvas game;
    private String url;

    protected void pauseApp() {
        game.pause();
    }

    protected void startApp() {
        if (game == null) {
            url = getUrl();
            game = getGame();
            Display.getDisplay(this).setCurrent(game);
            game.setFullScreenMode(true);
            game.start();
        } else {
            game.resume();
        }
    }

    public abstract GameCanvas getGame();

    public abstract String getUrl();

    public void quitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    protected void destroyApp(boolean unconditional) {
        System.gc();
        try {
            // A failing platformRequest, or a null url when startApp never ran, ends in the empty
            // catch.
            if (url.length() > 0) {
                platformRequest(url);
            }
        } catch (Exception ex) {
        }
    }
}
