/*
 * Draws one card either as backImage or as a bordered white card with rank and suit, raised when
 * selected and outlined in blue when focused. The card id alone decides rank and suit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One card. Face up it is drawn as a white card with rank and suit; face down as backImage,
 * whose size is the card's size. 108 is the empty card.
 */
public final class CardSprite extends Component {

    public static Image backImage;
    public static final String[] RANKS = {"2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"};
    private static final String[] SUITS = {"\u2666", "\u2663", "\u2665", "\u2660"};

    public int cardId = 108;
    public boolean selected;
    private boolean faceUp = true;

    public CardSprite(GameListener listener) {
        super(new Rect(0, 0));
        this.listener = listener;
    }

    public final void setCard(int id, Rect r, boolean faceUp) {
        cardId = id;
        // Copies the fields, so later changes to r do not move the sprite.
        rect.set(r.x, r.y, r.width, r.height);
        this.faceUp = faceUp;
    }

    public final void setCardId(int id) {
        cardId = id;
    }

    public final void setPosition(int x, int y) {
        rect.x = x;
        rect.y = y;
    }

    public final void selectable(boolean b) {
        selected = b;
    }

    // 把所在列表的光标移到本牌并按下
    public final void select() {
        parent.selectIndex(parent.children.indexOf(this));
        press();
    }

    public final void draw(Graphics g) {
        // Card size always comes from backImage, so it must be loaded before any card is drawn,
        // even face up.
        int w = backImage.getWidth();
        int h = backImage.getHeight();
        int y = selected ? rect.y - 4 : rect.y;     // 选中的牌抬高
        if (!faceUp) {
            g.drawImage(backImage, rect.x, y, Graphics.LEFT | Graphics.TOP);
            return;
        }
        // For id 66: 66 % 52 = 14, so suit 1, and 66 % 13 = 1 gives rank "3"; suits 0 and 2 are
        // drawn red.
        int suit = (cardId % 52) / 13;
        g.setColor(0xFFFFFF);
        g.fillRect(rect.x, y, w, h);
        g.setColor(hasFocus() ? 0x0000FF : 0);
        g.drawRect(rect.x, y, w - 1, h - 1);
        g.setColor(suit == 0 || suit == 2 ? 0xFF0000 : 0);
        g.setFont(Resources.font);
        g.drawString(RANKS[cardId % 13], rect.x + 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(SUITS[suit], rect.x + 1, y + h / 2, Graphics.LEFT | Graphics.TOP);
    }
}
