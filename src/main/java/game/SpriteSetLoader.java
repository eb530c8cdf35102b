package game;

import unnamed.BlockGame;
import unnamed.GameCanvas;
import unnamed.SceneLoader;
import unnamed.Sprite;

public final class SpriteSetLoader extends SceneLoader {

	/**
	 * Builds the gameplay sprite set; names is not read. The array order fixes each sheet's index,
	 * which EntityController.draw uses to pick a sprite.
	 */
	public final void load(GameCanvas game, String[] names) {
		GameScreen screen = (GameScreen) game;

		// loads sprite sheets....
		// initializes the sprites to use them in GamePlay
		screen.sprites = new BlockGame(new Sprite[] {
				new Sprite(game, "sprites/eagle.sif", 0, 0, 0, 0, 0, 0),
				new Sprite(game, "sprites/wolf.sif", 0, 0, 0, 0, 0, 0),
				new Sprite(game, "sprites/bear.sif", 0, 0, 0, 0, 0, 0),
				new Sprite(game, "sprites/bufalo.sif", 0, 0, 0, 0, 0, 0),
				new Sprite(game, "sprites/turtle.sif", 0, 0, 0, 0, 0, 0),
				new Sprite(game, "sprites/owl.sif", 0, 0, 0, 0, 0, 0),
				new Sprite(game, "sprites/stallion.sif", 0, 0, 0, 0, 0, 0),
				new Sprite(game, "sprites/crocodile.sif", 0, 0, 0, 0, 0, 0),
				new Sprite(game, "sprites/frog.sif", 0, 0, 0, 0, 0, 0),
				new Sprite(game, "sprites/lion.sif", 0, 0, 0, 0, 0, 0),
				new Sprite(game, "sprites/animals.sif", 0, 0, 0, 0, 0, 0),
				new Sprite(game, "sprites/shining.sif", 0, 0, 0, 0, 0, 0),
				new Sprite(game, "sprites/ways.sif", 0, 0, 0, 0, 0, 0) },
				0, 0);

		// The field and the canvas are given the same controller instance.
		game.setSprites(screen.sprites);
	}
}
