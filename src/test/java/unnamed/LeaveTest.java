/*
 * Checks the ways out of a table against a server with no minimum rounds. The tests run in name
 * order on one MIDlet: quitting with and without a running game, exit requests that are agreed or
 * refused, watching, a server console notice, and the hall with the server gone. A watcher client
 * stays connected the whole time, and a seated client joins from test c on. Most tests start in
 * the hall where the one before them ended.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Leaving the table, exit requests, watching and server notices (no minimum rounds here;
 * RoundTest covers the minimum).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LeaveTest {

    static MainMidlet midlet;
    static GameCanvas canvas;
    static Client watcher;
    static Client other;

    @BeforeClass
    public static void start() throws Exception {
        startServer(0);
        midlet = startGame();
        watcher = new Client("旁观者", 1);
        // Reads the watcher's TABLE packet, so the watcher has joined before any test runs.
        watcher.read(Packet.TABLE);
    }

    @AfterClass
    public static void end() throws Exception {
        stop();
    }

    // 功能菜单中的退出按钮
    static void quit() {
        // Opens the menu only when it is closed, then presses -4 until menuButtons[5] has the
        // focus.
        if (!canvas.menuPanel.visible) key(-6);
        keyUntil(-4, () -> canvas.menuPanel.getSelected() == canvas.menuButtons[5]);
        key(Component.SELECT_KEY);
    }

    static void toHall() {
        waitFor("the hall", () -> "游戏大厅".equals(title()));
    }

    static void deal() {
        key(48);
        waitFor("the deal", () -> midlet.gameState.gameRunning);
    }

    @Test
    public void a_quitWithNoGameRunning() throws Exception {
        canvas = enter("进入");
        quit();
        waitFor("the confirm dialog", () -> "提示".equals(title()));
        command("取消");
        waitFor("the table", () -> current() == canvas);
        quit();
        waitFor("the confirm dialog", () -> "提示".equals(title()));
        command("确定");
        toHall();
        Packet p;
        // Reads PLAYER packets until one reports seat 1 under a name starting with 电脑; when the
        // seat int differs, the name is not read, and that packet is dropped anyway.
        do {
            p = watcher.read(Packet.PLAYER);
        } while (p.readInt() != 1 || !p.readString().startsWith("电脑"));
    }

    @Test
    public void b_exitRequestAgreed() {
        enter("进入");
        deal();
        // With a game running, quitting brings up the 退出提示 form instead of the plain confirm
        // dialog.
        quit();
        waitFor("the exit form", () -> "退出提示".equals(title()));
        command("确定");                  // 请求退出 is chosen
        // The agreement shows as a 离开 command on the screen.
        waitFor("everyone agreed", () -> find("离开") != null);
        command("离开");
        toHall();
    }

    @Test
    public void c_exitRefusedThenTrusteeExit() throws Exception {
        other = new Client("对家", 0);
        // The seat this client was given; the EXIT_ASK check below expects 2 when it is seat 1 and
        // 1 otherwise.
        int seat = other.read(Packet.TABLE).readInt();
        enter("进入");
        other.send(new Packet(Packet.READY));
        deal();
        // The client passes at the bright-card step, as rightDealt does in RoundTest.
        other.send(new Packet(Packet.PASS));
        // Three refused requests in a row; after them the exit form offers just one choice, as the
        // assert below checks.
        for (int i = 0; i < 3; ++i) {
            quit();
            waitFor("the exit form", () -> "退出提示".equals(title()));
            command("确定");
            assertEquals(seat == 1 ? 2 : 1, other.read(Packet.EXIT_ASK).readInt());
            // Answer 0 refuses; the MIDlet then shows a 游戏提示 screen with a 取消 command.
            other.send(new Packet(Packet.EXIT_ANSWER).writeInt(0));
            waitFor("the refusal", () -> "游戏提示".equals(title()) && find("取消") != null);
            command("取消");
            waitFor("the table", () -> current() == canvas);
        }
        quit();
        waitFor("the exit form", () -> "退出提示".equals(title()));
        assertEquals(1, ((Form) current()).size());     // only the trustee exit is left
        command("确定");
        waitFor("the toast", () -> current() instanceof javax.microedition.lcdui.Alert);
        toHall();
        Packet p;
        // Skips the first int of each STATE packet and stops when the second is 16, the same value
        // RoundTest waits for when auto-play starts.
        do {
            p = other.read(Packet.STATE);
            p.readInt();
        } while (p.readInt() != 16);
    }

    @Test
    public void d_watchThenRefused() throws Exception {
        // As a watcher, the player has no start button and the action bar belongs to no panel
        // group.
        enter("旁观");
        assertTrue(midlet.gameState.spectator);
        assertFalse(canvas.tableButtons[0].visible);
        assertEquals(null, canvas.actionPanel.group);
        quit();
        waitFor("the question", () -> "提示".equals(title()));
        command("确定");
        toHall();
        // The seated client turns watching off; the 200 ms pause gives the server time to take it
        // before the hall asks to watch again.
        other.send(new Packet(Packet.ALLOW_WATCH).writeInt(0));
        sleep(200);
        command("旁观");
        waitFor("the refusal", () -> current() instanceof javax.microedition.lcdui.Alert);
        assertTrue(((javax.microedition.lcdui.Alert) current()).getString().contains("不允许旁观"));
    }

    @Test
    public void e_serverNoticeLeavesTheTable() {
        // Closes the refusal alert left by test d.
        command("OK");
        toHall();
        enter("进入");
        assertEquals(canvas.panels, canvas.actionPanel.group);     // a seated player has the action bar again
        // A line typed on the server console reaches the player as a 提示 form whose first item
        // holds that text.
        console.println("服务器即将维护");
        waitFor("the notice", () -> "提示".equals(title()));
        assertEquals("服务器即将维护", ((javax.microedition.lcdui.StringItem) ((Form) current()).get(0)).getText());
        command("确定");
        toHall();
    }

    @Test
    public void f_noServerWarnsInTheHall() throws Exception {
        // With the server process gone, 进入 fails with a 无法连接 alert; the server is not restarted,
        // so this test must stay last.
        stop();
        command("进入");
        waitFor("the warning", () -> current() instanceof javax.microedition.lcdui.Alert);
        assertTrue(((javax.microedition.lcdui.Alert) current()).getString().contains("无法连接"));
    }
}
