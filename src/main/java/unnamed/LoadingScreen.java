package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen {

	// Fields

  private short state;
  private int timeout = 4000;
	private Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  private Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  private Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private short frameCount = 0;
  private Image backImage, loadedImage;

	// Methods
  
  public final boolean isLoaded() {
    // True only for a non-zero state; checkTimeout sets it once the timeout has passed.
    return state != 0;
  }
  
  public final void checkTimeout(GameCanvas game) {
    // After game.time passes 4000, loading is done and both images are released for collection.
    if (game.time > timeout) {
      state = 1;
      backImage = null;
      loadedImage = null;
    }
  }
  
  public final void paint(GameCanvas game, Graphics g) {                		
                
    // fill background with black color    
    g.setColor(0x000000);
    g.fillRect(0, 0, game.width, game.height);
    g.setColor(0xffffff);
    g.setFont(titleFont);
          
    int py = 25;
    // The text sits 25 px above the bottom edge, shifted by half of (22 - font height). A font 18
    // px high gives y = height - 23.
    g.drawString("Please Wait...", game.width / 2, game.height - py + (22 - g.getFont().getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
  }
  
}
