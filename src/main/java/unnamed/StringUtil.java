package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class StringUtil {

    // Fields

    private static Random random = new Random();

    // Methods

    /**
     * Reads a file of the MIDlet's jar (path without the leading slash); null when it is missing.
     */
    public static byte[] readResource(GameCanvas game, String path) {
        try {
            InputStream in = game.getClass().getResourceAsStream("/" + path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Cuts text at each separator. An empty piece after a trailing separator is dropped, so
     * "a\r\nb\r\n" gives two rows.
     */
    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0, end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + separator.length();
        }
        if (start < text.length()) {
            parts.addElement(text.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // Asks the platform to open the URL; a platform that cannot is ignored.
    public static void openUrl(MIDlet midlet, String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception ex) {
        }
    }

    // Reflects value back into min..max off the bound it passed: bounce(27, 27, 30) is 33.
    public static int bounce(int value, int max, int min) {
        if (value > max) {
            return 2 * max - value;
        }
        return value < min ? 2 * min - value : value;
    }

    // A whole number from min to max, both included.
    public static int random(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    public static int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
