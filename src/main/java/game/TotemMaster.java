package game;

import bbs.framework.starter.BBSStarter;

import unnamed.GameCanvas2;

public class TotemMaster extends BBSStarter {

  public GameCanvas2 getGame() {
    return new GameScreen(this);
  }

  /**
   * The empty string means destroyApp opens nothing on exit.
   */
  public String getUrl() {
    return "";
  }

}
