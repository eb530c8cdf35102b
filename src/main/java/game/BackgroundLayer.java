package game;

import javax.microedition.lcdui.Graphics;

import unnamed.GameCanvas2;
import unnamed.Layer;

public final class BackgroundLayer extends Layer {
  

  /**
   * The i argument is ignored; Layer always receives 4.
   */
  public BackgroundLayer(GameCanvas2 game, int i) {
    super(game, 4);
  }
  
  public final void draw(GameCanvas2 game, Graphics g, int type) {
    super.draw(game, g, type);
  }
  
}
