/*
 * Holds the one small plain system font and its line height for drawing; init also switches the
 * canvas's full-screen mode, and until it runs the font is null and the height 0.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class Resources {

    public static Font font;
    public static int fontHeight;

    public static void init(Canvas canvas, boolean fullScreen) {
        canvas.setFullScreenMode(fullScreen);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
    }
}
