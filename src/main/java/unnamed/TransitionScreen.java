/*
 * Menu screen base that slides the current screen out and the next one in. startTransition records
 * a target and a slide kind. update eases offsetX or offsetY out to twice the screen size,
 * switches currentScreen, then eases back to 0. handleInput moves the cursor over menuItems and
 * passes selections to onMenuSelect.
 */
package unnamed;

public abstract class TransitionScreen extends Screen {

	// Fields

	private int transition;
	private int nextScreen = 1;
	private int defaultCursor = 1;
	private boolean active;

	// Constructors

	public TransitionScreen(GameCanvas game) {
		super(game);
		transition = 0;
		active = true;
		offsetX = 0;
		offsetY = 0;
	}

	// Methods

	public final void startTransition(final int nextScreen, final int transition) {

		// A call made while a slide is running is ignored.
		if (this.transition == 0) {
			this.defaultCursor = 1;
			this.nextScreen = nextScreen;
			this.transition = transition;
		}
	}

	// handles menu movement accordingly
	public void handleInput(GameCanvas game, InputState input, int type) {

		// some constants refer to menuItems array
		int length = 0;
		// The menuItems row is currentScreen - 1, so screen 1 reads menuItems[0]; the cursor stays
		// within 1..row length.
		int row = currentScreen - 1;

		// traverse over items according to current cursor position
		if (input.down) {
			length = menuItems[row].length;
			if (cursor < length) {
				cursor++;
			}
		}

		if (input.up) {
			if (cursor > 1) {
				cursor--;
			}
		}

		// checks for select button
		if (input.fire || input.select) {
			onMenuSelect(game, currentScreen, cursor);
		}
	}

	public void update(GameCanvas game, int time) {

		if (active || transition != 0) {

			switch (transition) {
      case 1:
        // Each step moves at least 3 and speeds up with distance: 0, -3, -6, -9, -12, -15, -18,
        // -22, until clamped at -2 * width.
        offsetX = Math.max(-game.width * 2, offsetX + Math.min(-3, offsetX / 4));
        if (offsetX == -game.width * 2) {
          if (nextScreen > 0) {
            currentScreen = nextScreen;
            transition = 3;
            cursor = defaultCursor;
            active = true;
          } else {
            transition = 0;
            active = false;
          }
        }
        break;

      case 2:
        offsetY = Math.max(-game.height * 2, offsetY + Math.min(-3, offsetY / 4));
        if (offsetY == -game.height * 2) {
          if (nextScreen > 0) {
            currentScreen = nextScreen;
            transition = 4;
            cursor = defaultCursor;
            active = true;
          } else {
            transition = 0;
            active = false;
          }
        }
        break;

      case 3:
        // Sliding in covers a quarter of the gap per step, at least 3: from -480, then -360, then
        // -270.
        offsetX = Math.min(0, offsetX + Math.max(3, -offsetX / 4));
        if (offsetX == 0) {
          transition = 0;
          active = true;
        }
        break;

      case 4:
        offsetY = Math.min(0, offsetY + Math.max(3, -offsetY / 4));
        if (offsetY == 0) {
          transition = 0;
          active = true;
        }
        break;
			}
      
			if (transition == 0) {
        // A target of 0 or below ends the menu: exit runs, then enter when the target is 0,
        // otherwise game.advance.
        if (nextScreen <= 0) {
          exit(game);
          if (nextScreen == 0) {
            enter(game);
          } else {
            game.advance();
          }
        }
      }
		}
	}
}
