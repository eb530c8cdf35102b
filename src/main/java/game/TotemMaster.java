/*
 * Entry MIDlet: its game is a new GameScreen; the empty URL means exit opens nothing.
 */
package game;

import bbs.framework.starter.BBSStarter;

import unnamed.GameCanvas;

public class TotemMaster extends BBSStarter {

  public GameCanvas getGame() {
    return new GameScreen(this);
  }

  public String getUrl() {
    return "";
  }

}
