/*
 * Loads a sprite sheet in the font file layout: a two-byte length, a bit-inverted tab-separated
 * text header, then the image. A three-field row sets the frame size and six-field rows fill
 * frameData. Parse errors are not caught here.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteSheet implements Resource {

	// Fields

	public int[][] frameData;
	public Image sheet;
	public int frameWidth, frameHeight;

	// Constructors

	public SpriteSheet(GameCanvas game, String path) {
		byte[] buffer = StringUtil.readResource(game, path);
		int strLen = ((buffer[0] & 0xff) << 8) + (buffer[1] & 0xff);
		for (int n = 2; n < strLen + 2; n++) {
			buffer[n] ^= 0xffffffff;
		}
		sheet = Image.createImage(buffer, strLen + 2, buffer.length - (strLen + 2));
		String str = "";
		try {
			str = new String(buffer, 2, strLen, "UTF-8");
		} catch (Exception ex) {
		}
		String[] rows = StringUtil.split(str, "\r\n");
		// frameData has one slot fewer than rows and row n goes to n - 1, so the size row must
		// come first.
		frameData = new int[rows.length - 1][];

		String[] fields;
		for (int n = 0; n < rows.length; n++) {
			fields = StringUtil.split(rows[n], "\t");
			if (fields.length == 3) {
				Integer.parseInt(fields[0]);
				frameWidth = Integer.parseInt(fields[1]);
				frameHeight = Integer.parseInt(fields[2]);
			} else if (fields.length == 6) {
				int[] row = new int[6];
				row[0] = Short.parseShort(fields[0]);
				row[1] = Short.parseShort(fields[1]);
				row[2] = Short.parseShort(fields[2]);
				row[3] = Short.parseShort(fields[3]);
				row[4] = Short.parseShort(fields[4]);
				row[5] = Short.parseShort(fields[5]);
				frameData[n - 1] = row;
			}
		}
		System.gc();
	}

	// Methods

	public final void release() {
		frameData = null;
		sheet = null;
	}
}
