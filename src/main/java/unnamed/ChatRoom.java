/*
 * Owns the chat Form. Sending writes a CHAT packet with the field's text through the midlet and
 * clears the field, incoming lines are appended to the form, and back returns the display to the
 * game canvas. The canvas learns of both through onToggle: 1 for a received line and 2 for
 * leaving.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// 聊天室：收到的发言、输入框、发送和返回
public final class ChatRoom implements CommandListener {

    private GameCanvas canvas;
    private MainMidlet midlet;
    private Form form;
    private TextField input;
    private Command sendCommand;
    private Command backCommand;

    public ChatRoom(GameCanvas canvas, String userName, MainMidlet midlet) {
        this.canvas = canvas;
        this.midlet = midlet;
        form = new Form("聊天室 - " + userName);
        // Up to 64 characters of any kind per message.
        input = new TextField("发言", "", 64, TextField.ANY);
        form.append(input);
        sendCommand = new Command("发送", Command.OK, 1);
        backCommand = new Command("返回", Command.BACK, 1);
        form.addCommand(sendCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
    }

    public final void show(boolean visible) {
        Utils.display.setCurrent(visible ? (Displayable) form : canvas);
    }

    public final void receive(String name, String text) {
        form.append(name + "：" + text + "\n");
        canvas.onToggle(1);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == sendCommand) {
            midlet.send(new Packet(Packet.CHAT).writeString(input.getString()));
            input.setString("");
        } else if (c == backCommand) {
            // The canvas is notified before the display switches back to it.
            canvas.onToggle(2);
            show(false);
        }
    }
}
