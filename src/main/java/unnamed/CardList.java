/*
 * Makes n empty cards (id 108) with no listener of their own, so their presses fall back to their
 * panel's listener.
 */
package unnamed;

// 手牌列表：cursor 指向的牌按确定键时被按下
public final class CardList extends Panel {

    public CardSprite[] items;

    public CardList(Rect r, int n) {
        super(r);
        items = new CardSprite[n];
        for (int i = 0; i < n; ++i) {
            items[i] = new CardSprite(null);
        }
    }

    public final void deselect() {
        for (int i = 0; i < items.length; ++i) {
            items[i].selected = false;
        }
    }
}
