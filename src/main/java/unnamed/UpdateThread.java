/*
 * Runs one canvas task on its own thread, started by the constructor after both fields are set.
 * The task is loading assets, one tick, or, in wait mode, GameUtil.update every 30 ms until state
 * is 10.
 */
package unnamed;

public final class UpdateThread extends Thread {

	// Constants

	public static int MODE_INIT = 1;
	public static int MODE_TICK = 2;
	public static int MODE_WAIT = 3;

	private GameCanvas game;
	private int mode;

	// Constructors

	public UpdateThread(GameCanvas game, int mode) {
		this.game = game;
		this.mode = mode;
		start();
	}

	// Methods

	public final void run() {
		if (mode == MODE_INIT)
			game.loadAssets();
		else if (mode == MODE_TICK)
			game.tick();
		else if (mode == MODE_WAIT) {
			while (game.state != 10) {
				GameUtil.update(game);
				try {
					Thread.sleep(30);
				} catch (Exception ex) {
				}
			}
		}
	}

}
