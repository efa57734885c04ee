package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A row of widgets. Left/right move the focus over shown, enabled children and fire presses the
 * focused one; every other key, and a fire that pressed nothing, goes to the listener.
 */
public class Panel extends Component {

    public boolean scrollable;
    public int cursor;          // 焦点子件的序号
    protected Vector children = new Vector();
    PanelGroup group;

    public Panel(Rect r) {
        super(r);
    }

    public final void add(Component c) {
        if (!children.contains(c)) children.addElement(c);
        c.parent = this;
    }

    public final void remove(Component c) {
        children.removeElement(c);
    }

    public final void selectIndex(int i) {
        cursor = i;
    }

    public final Component getSelected() {
        return cursor >= 0 && cursor < children.size() ? (Component) children.elementAt(cursor) : null;
    }

    // 从 from 起按 step 方向找下一个可用子件，没有则 -1
    final int next(int from, int step) {
        for (int i = from + step; i >= 0 && i < children.size(); i += step) {
            Component c = (Component) children.elementAt(i);
            if (c.isShown() && c.enabled) return i;
        }
        return -1;
    }

    final void dispatchKey(int key) {
        if (key == -3 || key == -4) {
            int i = next(cursor, key == -3 ? -1 : 1);
            if (i >= 0) cursor = i;
        } else if (key == SELECT_KEY) {
            Component c = getSelected();
            if (c != null && c.isShown() && c.enabled) {
                c.press();
                return;
            }
        }
        listener.onButtonPressed(this, key);
    }

    public final void draw(Graphics g) {
        for (int i = 0; i < children.size(); ++i) {
            Component c = (Component) children.elementAt(i);
            if (c.visible) c.draw(g);
        }
    }
}
