/*
 * Base widget with a rectangle, visibility, enabled flag, its own listener and a parent panel;
 * focus and hasFocus both go through the parent panel and its group.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the widgets. Key codes are the host's: fire -5, right soft key -7.
 */
public abstract class Component {

    public static final int SELECT_KEY = -5;
    public static final int BACK_KEY = -7;

    public boolean visible = true;
    public boolean enabled = true;
    protected Rect rect;
    protected GameListener listener;
    protected Panel parent;

    protected Component(Rect r) {
        // Copies the given rectangle, so the caller's Rect can be reused.
        rect = new Rect(r.x, r.y, r.width, r.height);
    }

    public final void setListener(GameListener listener) {
        this.listener = listener;
    }

    // 成为所在面板的焦点，并激活该面板
    public final void focus() {
        parent.selectIndex(parent.children.indexOf(this));
        if (parent.group != null) parent.group.active = parent;
    }

    public final boolean isShown() {
        // A child counts as hidden whenever any ancestor panel is hidden.
        return visible && (parent == null || parent.isShown());
    }

    /**
     * True only for the selected child of the group's active panel; a panel outside any group
     * never shows focus.
     */
    protected final boolean hasFocus() {
        return parent != null && parent.group != null && parent.group.active == parent && parent.getSelected() == this;
    }

    // 没有自己的监听者时由所在面板的监听者处理
    protected final void press() {
        (listener != null ? listener : parent.listener).onButtonPressed(this, SELECT_KEY);
    }

    public abstract void draw(Graphics g);
}
