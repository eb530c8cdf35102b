package game;

import unnamed.BlockGame;
import unnamed.GameCanvas;
import unnamed.SceneLoader;
import unnamed.Sprite;

public final class SpriteSetLoader extends SceneLoader {

	/**
	 * Builds the gameplay sprite set; cats is not read. The array order fixes each sheet's index,
	 * which EntityController.draw uses to pick a sprite.
	 */
	public final void load(GameCanvas game, String[] cats) {
		GameScreen mGame = (GameScreen) game;

		// loads sprite sheets....
		int e = 0;
		// e and l both stay 0 and fill every numeric Sprite argument, and the controller's start
		// values.
		int l = 0;

		// initializes the sprites to use them in GamePlay
		mGame.sprites = new BlockGame(new Sprite[] {
				new Sprite(game, "sprites/eagle.sif", e, l, e, l, e, l),
				new Sprite(game, "sprites/wolf.sif", e, l, e, l, e, l),
				new Sprite(game, "sprites/bear.sif", e, l, e, l, e, l),
				new Sprite(game, "sprites/bufalo.sif", e, l, e, l, e, l),
				new Sprite(game, "sprites/turtle.sif", e, l, e, l, e, l),
				new Sprite(game, "sprites/owl.sif", e, l, e, l, e, l),
				new Sprite(game, "sprites/stallion.sif", e, l, e, l, e, l),
				new Sprite(game, "sprites/crocodile.sif", e, l, e, l, e, l),
				new Sprite(game, "sprites/frog.sif", e, l, e, l, e, l),
				new Sprite(game, "sprites/lion.sif", e, l, e, l, e, l),
				new Sprite(game, "sprites/animals.sif", e, l, e, l, e, l),
				new Sprite(game, "sprites/shining.sif", e, l, e, l, e, l),
				new Sprite(game, "sprites/ways.sif", e, l, e, l, e, l) },
				e, l);

		// The field and the canvas are given the same controller instance.
		game.setSprites(mGame.sprites);
	}
}
