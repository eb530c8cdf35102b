/*
 * Loads a bitmap font from fonts/<name>.sff: a bit-inverted text header of glyph rows, then image
 * bytes that become the atlas. Each five-field row adds its character to charset and four numbers
 * to glyphTable; any failure is swallowed, keeping whatever was built.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class FontLoader implements Resource {

    // Fields

    public int[][] glyphTable;
    public Image atlas;
    public String charset = "";

    // Constructors

    public FontLoader(GameCanvas game, String name) {
        try {
            byte[] buffer = StringUtil.readResource(game, "fonts/" + name + ".sff");
            // The first two bytes give the header length big-endian: with 0x01 0x2C, strLen is
            // 300, the header is bytes 2..301 and the image starts at 302.
            int strLen = ((buffer[0] & 0xff) << 8) + (buffer[1] & 0xff);
            for (int n = 2; n < strLen + 2; n++) {
                buffer[n] ^= 0xffffffff;
            }
            atlas = Image.createImage(buffer, strLen + 2, buffer.length - (strLen + 2));
            String str = "";
            try {
                str = new String(buffer, 2, strLen, "UTF-8");
            } catch (Exception ex) {
            }
            String[] rows = StringUtil.split(str, "\r\n");
            glyphTable = new int[rows.length][];

            String[] fields;
            for (int n = 0; n < rows.length; n++) {
                fields = StringUtil.split(rows[n], "\t");
                if (fields.length == 5) {
                    int[] row = new int[4];
                    row[0] = Integer.parseInt(fields[1]);
                    row[1] = Integer.parseInt(fields[2]);
                    row[2] = Integer.parseInt(fields[3]);
                    row[3] = Integer.parseInt(fields[4]);
                    // charset grows only on five-field rows while glyphTable keeps the row number,
                    // so they line up only if no earlier row was skipped.
                    charset += fields[0];
                    glyphTable[n] = row;
                }
            }

        } catch (Exception ex) {
        }

        System.gc();
    }

    // Methods

    public final void release() {
        glyphTable = null;
        atlas = null;
        charset = null;
    }

}
