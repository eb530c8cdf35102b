/*
 * Layer whose parent always receives 4, whatever int is passed, and whose drawing is Layer's own.
 */
package game;

import javax.microedition.lcdui.Graphics;

import unnamed.GameCanvas;
import unnamed.Layer;

public final class BackgroundLayer extends Layer {
  

  public BackgroundLayer(GameCanvas game, int i) {
    super(game, 4);
  }
  
  public final void draw(GameCanvas game, Graphics g, int type) {
    super.draw(game, g, type);
  }
  
}
