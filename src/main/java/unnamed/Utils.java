/*
 * Static helpers and shared state for the MIDlet: loading images from one packed stream, slicing
 * sheets into frames, key mapping, info formatting, short alerts and tones. display must be set
 * before showToast is called. playEffect stays silent while Settings.soundEnabled is false.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class Utils {

    public static Settings settings = new Settings();
    public static Session session = new Session();
    public static Display display;      // MainMidlet 启动时设置

    /**
     * Reads a short count, then for each image an int byte length and that many bytes of PNG.
     */
    public static Image[] readImages(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // The count is a signed 16-bit value, so one stream holds at most 32767 images, and a
        // negative count makes the array creation throw.
        Image[] images = new Image[data.readShort()];
        for (int i = 0; i < images.length; ++i) {
            byte[] png = new byte[data.readInt()];
            // readFully blocks until every byte of this image is in, or throws EOFException if the
            // stream ends early, so the next length is read from the right offset.
            data.readFully(png);
            images[i] = Image.createImage(png, 0, png.length);
        }
        return images;
    }

    /**
     * Cuts n frames of w x h that lie side by side in one row at height y; frame i starts at x =
     * i*w, so w = 20 gives x = 0, 20, 40.
     */
    public static Image[] splitStrip(Image img, int w, int h, int n, int y) {
        Image[] frames = new Image[n];
        for (int i = 0; i < n; ++i) {
            frames[i] = cut(img, i * w, y, w, h);
        }
        return frames;
    }

    // 结果按 [列][行] 排列
    public static Image[][] splitGrid(Image img, int w, int h, int cols, int rows) {
        // frames[c][r] starts at (c*w, r*h); with w = 16 and h = 24, frame [2][1] starts at (32,
        // 24).
        Image[][] frames = new Image[cols][rows];
        for (int c = 0; c < cols; ++c) {
            for (int r = 0; r < rows; ++r) {
                frames[c][r] = cut(img, c * w, r * h, w, h);
            }
        }
        return frames;
    }

    // 画到新图像上裁切，超出图片边缘的部分留白
    private static Image cut(Image img, int x, int y, int w, int h) {
        Image frame = Image.createImage(w, h);
        // Drawing the source shifted by (-x, -y) puts the wanted area at the frame's origin, and
        // the frame's own size clips the rest.
        frame.getGraphics().drawImage(img, -x, -y, Graphics.LEFT | Graphics.TOP);
        return frame;
    }

    // 数字键 5 当作确定键
    public static int mapKey(int keyCode) {
        // Every other code is passed through unchanged.
        return keyCode == Canvas.KEY_NUM5 ? Component.SELECT_KEY : keyCode;
    }

    public static void showToast(String text) {
        javax.microedition.lcdui.Alert a = new javax.microedition.lcdui.Alert(null, text, null, AlertType.INFO);
        // The alert closes itself after 2000 ms; MIDP shows it over the current screen and goes
        // back to that screen when it closes.
        a.setTimeout(2000);
        display.setCurrent(a);
    }

    // info 的各项以 ';' 分隔；不显示全部时只给出第一项
    public static String formatInfo(String info, boolean full) {
        int end = info.indexOf(';');
        // Example: "a;b;c" gives "a" when full is false and three lines when full is true; text
        // with no ';' comes back unchanged either way.
        return (full || end < 0 ? info : info.substring(0, end)).replace(';', '\n');
    }

    // 音效 id 是距中央 C 的半音数；没有声卡时不发声
    public static void playEffect(int id) {
        if (!Settings.soundEnabled) return;
        try {
            // Plays note 60 + id for 200 ms at volume 60 of 100, so id 4 plays note 64; any
            // exception, such as a note out of range, is swallowed.
            Manager.playTone(60 + id, 200, 60);
        } catch (Exception e) {
        }
    }
}
