package game;

import javax.microedition.lcdui.Graphics;

import unnamed.GameCanvas;
import unnamed.GameUtil;
import unnamed.InputState;
import unnamed.Sprite;
import unnamed.StringUtil;
import unnamed.TransitionScreen;

/**
 * This is the menu (list screen) state of the game. A simple menu system which handles
 * user input and item selection.
 */
public final class MenuScreen extends TransitionScreen {

  private int scrollOffset = 1;
  private Sprite logoSprite;
  private Sprite waysSprite;

  // frame counter of the logo animation
  private int spriteFrame = -1;
  // holds true when the logo animation ended. 
  private boolean finished;

  /**
   * The row index is the screen number minus one, which is how TransitionScreen.handleInput reads
   * it. Row 0 is the logo screen and has no items, and updateSoundLabels overwrites the first two
   * labels of row 2.
   */
  public final String[][] getMenuItems() {
    return new String[][] {
      new String[] { /* no menu for Logo state */ },
      new String[] { "PLAY", "OPTIONS", "MORE   GAMES", "EXIT" },
      new String[] { "SOUND   OFF", "VIBRA   OFF", "HIGH   SCORE", "BACK" },
      new String[] { "TOTEM   MASTER", "CLASSIC   GAME", "BACK" },
      new String[] { },
      new String[] { "HIGH   SCORE" }
    };
  }

  public final void update(GameCanvas game, int time) {
    super.update(game, time);
    
    switch (currentScreen) {
      case 1: // logo screen
        
        // The logo slides down 3 px per update until it reaches half the height. With height 320
        // it stops after 53 updates (1 + 3*53 = 160).
        if ((scrollOffset += 3) < (game.height / 2)){
          logoSprite.y = scrollOffset;
        }
        else{
          int fps = 180;
          // The frame advances only on updates whose time is an exact multiple of 180.
          if (time % fps == 0){
            spriteFrame++;          
            
            // The value returned by frameCount(1, 1) is the upper bound. Reaching it marks the logo
            // finished.
            if (spriteFrame < logoSprite.frameCount(1, 1)){
              logoSprite.setFrame(spriteFrame);
            }
            else{
              finished = true;
            }
          }
        }

        break;
    }    
  }

  /**
   * action is the 1-based cursor passed in from TransitionScreen.handleInput.
   */
  public final void onMenuSelect(GameCanvas game, int currentScreen, int action) { 

    switch (currentScreen) {
      case 1: 
        // The logo screen ignores selection until its animation ends or fire is pressed.
        if (finished){
          startTransition(2, 1);
        }
      break;

      case 2: // main menu    
        switch (action) {
          case 1: startTransition(4, 1); break;
          case 2: startTransition(3, 1); break;
          case 3:{
            StringUtil.openUrl(game.midlet, "http://www.gamestudio.example");
            break;
          }
          // Transition 0 means no slide. On the next update TransitionScreen runs exit and then
          // game.advance, because the target is negative.
          case 4: startTransition(-1, 0); break;
        }
        break;
      case 3: // options menu
        switch (action) {
          case 1: {
            // Sound and music flip together, so they match afterwards only if they matched before.
            game.soundOn = !game.soundOn;
            game.musicOn = !game.musicOn;
            if (game.musicOn) {
              GameUtil.playMusic(game, "menu", game.musicOn);      
              game.setMusic("menu");
            }
            else {
              GameUtil.stopMusic("menu");
            }
            break;
          }
          case 2:{
            game.vibraOn = !game.vibraOn;
            break;
          }
          case 3: startTransition(6, 1); break;
          case 4: startTransition(2, 1); break;
        }
        // Relabels right after a toggle so the options row shows the new values.
        updateSoundLabels(game);
        break;
      case 4: // start menu
        switch (action) {
          // Target 0 ends the menu after the slide-out: exit runs and then enter sets the canvas
          // state to 3. The score is cleared first.
          case 1: ((GameScreen) game).mode = 2; ((GameScreen) game).score = 0; startTransition(0, 1); break;
          case 2: ((GameScreen) game).mode = 1; ((GameScreen) game).score = 0; startTransition(0, 1); break;
          case 3: startTransition(2, 1); break;
        }
        break;
      case 6: // highScore menu
        startTransition(3, 1);
        break;
    }
  }

  public final void paint(GameCanvas game, Graphics g) {
    int halfw = game.width / 2;
    int halfh = game.height / 2;
    
    // clear out screen to black before start
    g.setColor(0x000000);
    g.fillRect(0, 0, game.width, game.height);
    
    // update label
    updateSoundLabels(game);

    switch (currentScreen) {
      case 1: // logo screen
        logoSprite.draw(game, g);
        break;
      case 6: // high score
        int scoreY = halfh + 30;
        g.drawImage(game.loadImage("menu/menu.png"), 0, 0, 0);
        drawMenu(game, g, halfw, halfh, Graphics.HCENTER, 25, 1, 2, 0);
        game.drawText(g, halfw, scoreY, 
            Integer.toString(((GameScreen) game).highScore), 
            null, 1, Graphics.HCENTER);   
        break;
      default:
        g.drawImage(game.loadImage("menu/menu.png"), 0, 0, 0);
        // With height 320, gap is 332 / 8 = 41.
        int gap = (game.height + 12) / 8;
        drawMenu(game, g, halfw, halfh - 15, Graphics.HCENTER, StringUtil.bounce(gap, gap, 30), 1, 2, 0);  
        break;
    }
  }

  public final void enter(GameCanvas game) {
    game.state = 3;
  }

  public final void handleInput(GameCanvas game, InputState input, int type) {
    switch (currentScreen) {
      case 1:
        // Fire skips the rest of the logo animation, before the press is handled, so the same
        // press moves on to the main menu.
        if (input.fire) {
          finished = true;
        }
      break;
    }
    super.handleInput(game, input, type);
  }

  private void updateSoundLabels(GameCanvas game) {    
      // Row 2 is the options screen. Its first two items mirror soundOn and vibraOn.
      menuItems[2][0] = (game.soundOn) ? "SOUNDS   ON" : "SOUNDS   OFF";
      menuItems[2][1] = (game.vibraOn) ? "VIBRA   ON" : "VIBRA   OFF";
  }

  public MenuScreen(GameCanvas game) {
    super(game);

    // configures menu Logo         
    logoSprite = new Sprite(game, "menu/jarbull.sif", 0, 0, 0, 0, 0, 0);
    logoSprite.setSequence(new int[]{0,0,0,0,0,0,0,0,0,0,0,1,2,3,4,5,6,7,8,9,10,11,12,12,12,12,12,12}, 30, true);
    logoSprite.frameCount(1, 1);
    logoSprite.setFrame(0);
    // Only x is set here; update moves y during the slide.
    logoSprite.x = game.width /2;
    finished = false;
       
    // loads ways sprite
    waysSprite = new Sprite(game, "sprites/ways.sif", 0, 0, 0, 0, 0, 0);
    waysSprite.setSequence(new int[]{0,1}, 0 , true);
    waysSprite.frameCount(1, 1);
    waysSprite.setFrame(1);                                    
    waysSprite.x = game.width /2;
    waysSprite.y = game.height * 3 / 5;
  }
}
