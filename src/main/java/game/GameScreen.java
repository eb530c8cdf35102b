/*
 * Gameplay canvas: it gives GameCanvas its loader, menu, background layer and sprite sheet names,
 * builds the board per level, fits the view to the screen, and maps input and platform events to
 * pause and resume. The best score is read from the TotemMaster store on construction and written
 * back by finishRound when beaten.
 */
package game;

import bbs.framework.starter.BBSStarter;

import javax.microedition.lcdui.Graphics;

import unnamed.Background;
import unnamed.BoardMetrics;
import unnamed.EntityController;
import unnamed.GameCanvas;
import unnamed.InputState;
import unnamed.SaveStore;
import unnamed.SceneLoader;
import unnamed.Screen;

public final class GameScreen extends GameCanvas {
	// entity for game logic
	public EntityController sprites;

	// game controller
	public int originRow = 1, originCol = 1, mode = 1, score, highScore;
  
  private String savedScore;
  public int scoreThresholds[] = { 0, 450, 1250, 2250, 4250, 7250 };
  public boolean bonusTaken;

	// sprite loader
	protected final SceneLoader createLoader() {
		return new SpriteSetLoader();
	}

	public final String[] getSpriteNames() {
		return new String[] { "turtles", "turtlesBig", "fontred", "fontblack" };
	}

	public final Screen createMenu() {
		return new MenuScreen(this);
	}

	public final Background createLayer() {
		return new BackgroundLayer(this, 4);
	}

	public final void initLevel() {
		metrics = new BoardMetrics();
		background.style = 2;
		metrics.setup(this, level, 6, 0, 0, 4, false);
		background.attachTo(this);
		overlay.init(this, null);
		reset();
		background.attachTo(this);
	}

	/**
	 * Width sets the board's margins in cells: under 200 gives originRow 4 and originCol 3, under
	 * 320 gives 1 and 1, otherwise 7 and 7.
	 */
	public final void updateLayout() {
		if (width < 200) {
			originRow = 4;
			originCol = 3;
		} else if (width < 320) {
			originRow = originCol = 1;
		} else {
			originRow = originCol = 7;
		}
		if(musicOn){
			setMusic("gameplay");
		}	
		// Centres the view horizontally: with boardWidth 400 and width 240, originX = 200 - 120 =
		// 80.
		metrics.originX = metrics.boardWidth / 2 - width / 2;
		int i = height + 12;
		// i is height + 12. With cellSize 20, originRow 4 and height 180: i = 192, which is at most
		// 200, so offsetY = 13*20 + 10 - 192 = 78.
		if (i <= metrics.cellHeight * 10) {
			metrics.originY = (originRow + 9) * metrics.cellHeight
					+ (metrics.cellHeight / 2) - i;
		}
		else if (i >= (originRow + 10) * metrics.cellHeight){
			metrics.originY = 0;
		}
		else {
			// With cellSize 20, originRow 7 and height 250: i = 262 falls between 200 and 340, so
			// offsetY = 340 - 262 = 78.
			metrics.originY = (originRow + 10) * metrics.cellHeight - height - 12;
		}
	}

	public final void finishRound() {
	  // The store is opened only when the score beats the best; its name and key must match the
	  // constructor's.
	  if (score > highScore) {
	    highScore = score;
	    SaveStore store = new SaveStore("TotemMaster");
	    store.save("Score", Integer.toString(highScore));
	    store.close();
	  }
		// State 9 moves to the next level and state 3 while level is below 5; at level 5 nothing
		// changes here. Any other state restarts at level 1 with state 1 and pendingState 2.
		if (state == 9) {
			if (level < 5) {
				level++;
				state = 3;	
			}

		} else {
			level = 1;
			pendingState = 2;
			state = 1;
		}
	}

	public final void paint(Graphics g) {
		if (level < 6) {
			metrics.draw(this, g);
		}
		g.setColor(0);
		g.drawRect(0, 0, width, height);
	}

	public final void update(InputState input, int dt) {
		sprites.handleInput(this, input);

		// Select and start held together pause in state 5 and resume in state 6.
		if (input.selectPressed && input.startPressed) {
			if (state == 5) {
				pause();
			} else if (state == 6) {
				resume();
			}
		}
		
		// bonusTaken lets the bonus key pause only once, and only in state 5.
		if(input.bonusPressed && !bonusTaken && state == 5){
			bonusTaken = true;
			pause();
		}
				
	}

	protected final void onEvent(int event) {
		super.onEvent(event);
		switch (event) {
		case 1:
			if (state == 5){
				pause();
			}
			else if (!bonusTaken){
				resume();
			}
			break;
		case 2:
			if (!bonusTaken && state == 5){
				pause();
				bonusTaken = true;
			}
			break;
		}
	}

	public GameScreen(BBSStarter game) {
		super(game);
    SaveStore store = new SaveStore("TotemMaster");
    savedScore = store.load("Score");
    // load returns an empty string for a missing record, so a first run writes "0" and starts the
    // best at 0.
    if (savedScore == null || "".equals(savedScore)){
      store.save("Score", "0");
      highScore = 0;
    }
    else{
      highScore = Integer.parseInt(savedScore);
    }
    store.close();	  
	}
}
