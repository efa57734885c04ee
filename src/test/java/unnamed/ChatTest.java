/*
 * Tests the chat room end to end. One MIDlet sits at a table, and a socket client at the same
 * table sends and reads CHAT packets. The tests check the room form, the new-message marker, the
 * chat switch key and the settings form. They run in name order on one MIDlet, so each starts on
 * the table canvas where the one before it ended.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The chat room with a second player at the table, the chat switch and the settings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    static MainMidlet midlet;
    static GameCanvas canvas;
    static Client other;

    @BeforeClass
    public static void start() throws Exception {
        startServer(0);
        midlet = startGame();
        canvas = enter("进入");
        other = new Client("对家", 0);
        // The other client switches chat on; start then waits until the MIDlet's chatAllowed flag
        // is true before any test runs.
        other.send(new Packet(Packet.CHAT_ON).writeInt(1));
        waitFor("chat confirmed", () -> midlet.chatAllowed);
    }

    @AfterClass
    public static void end() throws Exception {
        stop();
    }

    /**
     * Waits for an alert whose text contains the given words, closes it with OK and waits until
     * the table canvas is current again.
     */
    static void alertSays(String text) {
        waitFor(text, () -> current() instanceof javax.microedition.lcdui.Alert
                && ((javax.microedition.lcdui.Alert) current()).getString().contains(text));
        command("OK");
        waitFor("the table", () -> current() == canvas);
    }

    @Test
    public void a_chatReachesEveryoneAndTheMarkerBlinks() throws Exception {
        // Key 54 is '6'; on the table it opens the chat room.
        key(54);
        waitFor("the chat room", () -> "聊天室 - 玩家".equals(title()));
        Form room = (Form) current();
        ((TextField) room.get(0)).setString("你好");
        command("发送");
        // The CHAT packet carries the sender's name first and then the line.
        Packet line = other.read(Packet.CHAT);
        assertEquals("玩家", line.readString());
        assertEquals("你好", line.readString());
        // The room form grows to two items once the sent line is shown under the text field.
        waitFor("the line in the room", () -> room.size() == 2);
        command("返回");
        waitFor("the table", () -> current() == canvas);
        // Leaving with 返回 clears chatOpen, so a later incoming line counts as new.
        assertFalse(canvas.chatOpen);
        other.send(new Packet(Packet.CHAT).writeString("收到"));
        // A line that arrives while the table is shown sets the marker, and opening the room again
        // clears it, as the assert below checks.
        waitFor("the new-message marker", () -> canvas.newChatShown);
        key(54);
        waitFor("the chat room", () -> current() == room);
        assertFalse(canvas.newChatShown);
        command("返回");
        waitFor("the table", () -> current() == canvas);
    }

    @Test
    public void b_chatSwitch() {
        // Key 35 is '#'; it flips settings.chatEnabled at once, and chatAllowed follows only when
        // the server's answer comes back.
        key(35);
        assertFalse(Utils.settings.chatEnabled);
        waitFor("chat off at the server", () -> !midlet.chatAllowed);
        key(54);
        alertSays("聊天功能已被屏蔽");
        key(35);
        waitFor("chat on at the server", () -> midlet.chatAllowed);
        midlet.chatAllowed = false;     // as if the server had not answered yet
        // With chatAllowed forced false the room is refused with a notice, and the MIDlet then
        // asks again, which sets the flag back to true.
        key(54);
        alertSays("没有进入聊天室");
        waitFor("chat asked for again", () -> midlet.chatAllowed);
    }

    @Test
    public void c_settingsApplyOrCancel() throws Exception {
        // -6 opens the function menu, and each -4 moves the focus one button on, so two presses
        // reach menuButtons[2].
        key(-6);
        key(-4);
        key(-4);
        key(Component.SELECT_KEY);      // menuButtons[2]
        waitFor("the settings", () -> "游戏设置".equals(title()));
        ChoiceGroup choice = (ChoiceGroup) ((Form) current()).get(0);
        assertEquals(3, choice.size());
        // Cancel discards the change: box 0 was unticked, yet sound is still on afterwards.
        choice.setSelectedIndex(0, false);
        command("取消");
        waitFor("the table", () -> current() == canvas);
        assertTrue(Settings.soundEnabled);

        key(Component.SELECT_KEY);
        waitFor("the settings", () -> "游戏设置".equals(title()));
        choice.setSelectedIndex(0, false);
        choice.setSelectedIndex(1, true);
        choice.setSelectedIndex(2, false);
        // After OK, the asserts below expect both sound and chat off, and chatAllowed clears once
        // the server answers.
        command("确定");
        waitFor("the table", () -> current() == canvas);
        assertFalse(Settings.soundEnabled);
        assertFalse(Utils.settings.chatEnabled);
        waitFor("chat off at the server", () -> !midlet.chatAllowed);
        // Watch flag 1 joins this client as a watcher; the first int of its TABLE packet must be 0
        // now that box 2 is unticked.
        Client watcher = new Client("旁观者", 1);
        assertEquals(0, watcher.read(Packet.TABLE).readInt());
    }
}
