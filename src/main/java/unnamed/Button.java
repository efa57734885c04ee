/*
 * Draws an image button at its rectangle, picking the image from its enabled and focus state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Button extends Component {

    private Image normalImage;
    private Image focusImage;
    private Image disabledImage;

    public Button(Rect r) {
        super(r);
    }

    // 按下状态没有单独的图像
    public final void setImages(Image normal, Image focused, Image pressed, Image disabled) {
        normalImage = normal;
        focusImage = focused;
        disabledImage = disabled;
    }

    public final int x() {
        return rect.x;
    }

    public final int y() {
        return rect.y;
    }

    public final int width() {
        return rect.width;
    }

    public final void draw(Graphics g) {
        // When disabled with no disabled image, it falls back to the focus or normal image; focus
        // also needs the parent panel to be the active one.
        Image img = !enabled && disabledImage != null ? disabledImage : hasFocus() ? focusImage : normalImage;
        if (img != null) g.drawImage(img, rect.x, rect.y, Graphics.LEFT | Graphics.TOP);
    }
}
