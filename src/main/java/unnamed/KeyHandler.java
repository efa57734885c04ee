/*
 * Gets Alert results: BTN_OK plus the button's priority, and the dialog type.
 */
package unnamed;

// 对话框按钮的回调
public interface KeyHandler {

    void handleDialogResult(int buttonId, int dialogType);
}
