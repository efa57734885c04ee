/*
 * Holds the table's panels in the order they were added and paints the visible ones in that order.
 * Up and down move the active panel, any other key goes to the active panel, and each key ends in
 * a canvas repaint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The panels of the table; one is active and gets the keys. Up (-1) goes to the previous shown
 * panel, down (-2) and the mapped key -8 to the next.
 */
public final class PanelGroup {

    private GameCanvas canvas;
    private Vector panels = new Vector();
    Panel active;

    public PanelGroup(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void add(Panel p) {
        if (!panels.contains(p)) panels.addElement(p);
        p.group = this;
    }

    public final void remove(Panel p) {
        panels.removeElement(p);
        p.group = null;
        // With no active panel, keys other than up and down are dropped until a step picks one.
        if (active == p) active = null;
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < panels.size(); ++i) {
            Panel p = (Panel) panels.elementAt(i);
            if (p.visible) p.draw(g);
        }
    }

    public final void dispatchKey(int key) {
        if (key == -1) {
            deactivate();
        } else if (key == -2 || key == -8) {
            openPanel();
        } else if (active != null) {
            active.dispatchKey(key);
        }
        canvas.repaint();
    }

    public final void openPanel() {
        step(1);
    }

    public final void deactivate() {
        step(-1);
    }

    // 激活 step 方向上下一个显示且有可用子件的面板
    private final void step(int step) {
        int n = panels.size();
        int from = panels.indexOf(active);
        for (int k = 1; k <= n; ++k) {
            // Wraps in both directions; with no active panel, from is -1, so a step of 1 tries
            // index 0 first. Panels with no shown, enabled child are skipped, and if none
            // qualifies, active stays as it was.
            Panel p = (Panel) panels.elementAt(((from + step * k) % n + n) % n);
            int first = p.next(-1, 1);
            if (p.visible && first >= 0) {
                Component c = p.getSelected();
                // The old cursor is kept if its child is still usable; otherwise the first usable
                // child gets focus.
                if (c == null || !c.isShown() || !c.enabled) p.cursor = first;
                active = p;
                return;
            }
        }
    }
}
