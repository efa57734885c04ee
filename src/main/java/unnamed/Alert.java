/*
 * Shows Forms whose buttons carry their number as the Command priority, then turns a press back
 * into a result code for the owner. Each show call overwrites owner and type, so one Alert
 * instance serves one open dialog at a time; GameState makes a new one for each dialog.
 * showWarning and showNotice use the platform Alert and report nothing back.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A dialog with buttons. A button answers BTN_OK plus its number; the press shows the owner
 * again when it is a screen, then calls owner.handleDialogResult(button, type).
 */
public final class Alert implements CommandListener {

    /**
     * Result codes: 30 for the OK button (priority 0), 31 for the cancel button that is added with
     * priority 1, and 32 when a caller passes k = 2.
     */
    public static final int BTN_OK = 30;
    public static final int BTN_CANCEL = 31;
    public static final int BTN_LEAVE = 32;

    private KeyHandler owner;
    private int type;

    public final void show(String title, String text, KeyHandler owner) {
        show(title, text, owner, 0, "确定", 0);
    }

    public final void show(String title, String text, KeyHandler owner, int type) {
        form(title, text, owner, type, "确定", 0).addCommand(new Command("取消", Command.CANCEL, BTN_CANCEL - BTN_OK));
    }

    public final void show(String title, String text, KeyHandler owner, int type, String label, int k) {
        form(title, text, owner, type, label, k);
    }

    // 按钮的优先级就是它的序号 k
    private final Form form(String title, String text, KeyHandler owner, int type, String label, int k) {
        this.owner = owner;
        this.type = type;
        Form f = new Form(title);
        f.append(text);
        f.addCommand(new Command(label, Command.OK, k));
        f.setCommandListener(this);
        Utils.display.setCurrent(f);
        return f;
    }

    public final void commandAction(Command c, Displayable d) {
        // The owner is put back on screen before the callback, so a handler that opens another
        // dialog is not covered again by this step.
        if (owner instanceof Displayable) Utils.display.setCurrent((Displayable) owner);
        owner.handleDialogResult(BTN_OK + c.getPriority(), type);
    }

    public final void showWarning(String title, String text) {
        Utils.display.setCurrent(new javax.microedition.lcdui.Alert(title, text, null, AlertType.WARNING));
    }

    public final void showNotice(String title, String text) {
        javax.microedition.lcdui.Alert a = new javax.microedition.lcdui.Alert(title, text, null, AlertType.INFO);
        // FOREVER keeps the notice up until the user dismisses it; showWarning keeps the
        // platform's default timeout.
        a.setTimeout(javax.microedition.lcdui.Alert.FOREVER);
        Utils.display.setCurrent(a);
    }
}
