/*
 * Walks one MIDlet through the table in name order: entering, opening and moving through the
 * function menu, help, user info, scores and the sound key. It then leaves for the hall and ends
 * the MIDlet there. Menu and action bar focus carry over from test to test, so each test's key
 * presses assume where the previous one left the focus.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Start, menu, help, user info, scores, sound, in order on one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableTest {

    static MainMidlet midlet;
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        startServer(0);
        midlet = startGame();
    }

    @AfterClass
    public static void end() throws Exception {
        stop();
    }

    static String text() {
        // The first item of the current Form as text; only valid on screens whose first item is a
        // StringItem.
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    @Test
    public void a_entersTheTable() {
        assertEquals("游戏大厅", title());
        canvas = enter("进入");
        for (int i = 0; i < 4; ++i) {
            // Every seat has a nickname right after entering; index 1 is this player, 玩家.
            assertFalse(midlet.gameState.players[i].nickname.isEmpty());
        }
        assertEquals("玩家", midlet.gameState.players[1].nickname);
        assertTrue(canvas.tableButtons[0].isShown());
        assertTrue(canvas.bottomButtons[0].isShown());
    }

    @Test
    public void b_menuOpensAndCloses() {
        // -6 toggles the menu, and the action bar is hidden while the menu is open.
        key(-6);
        assertTrue(canvas.menuPanel.visible);
        assertFalse(canvas.actionPanel.visible);
        key(Component.SELECT_KEY);      // menuButtons[0] has the focus
        assertFalse(canvas.menuPanel.visible);
        key(Component.SELECT_KEY);      // bottomButtons[0]
        assertTrue(canvas.menuPanel.visible);
        key(-4);
        assertEquals(canvas.menuButtons[1], canvas.menuPanel.getSelected());
        key(-6);
        assertFalse(canvas.menuPanel.visible);
        key(-4);                        // bottomButtons[1] is disabled before a trick
        assertEquals(canvas.bottomButtons[2], canvas.actionPanel.getSelected());
        // The hint text follows the focused button.
        assertEquals("查看得分", canvas.hintText);
    }

    @Test
    public void c_helpShowsRulesAndKeys() {
        // Key 57 ('9') opens help.
        key(57);
        waitFor("help", () -> "帮助".equals(title()));
        assertTrue(text().contains("快捷键"));
        command("返回");
        waitFor("the table", () -> current() == canvas);
    }

    @Test
    public void d_userInfoListsFourPlayers() {
        // Three steps from menuButtons[0] land on menuButtons[3], which opens user info.
        key(-6);
        key(-4);
        key(-4);
        key(-4);
        key(Component.SELECT_KEY);
        waitFor("user info", () -> "用户信息".equals(title()));
        String info = text();
        // This player's own seat (下) shows the info in full, while other seats show only the first
        // field, so 电脑2's entry runs straight into 左.
        assertTrue(info, info.contains("下：\n昵称：玩家\n等级："));      // own entry in full
        assertTrue(info, info.contains("右：\n昵称：电脑2\n左："));
        command("返回");
        waitFor("the table", () -> current() == canvas);
        key(-6);
    }

    @Test
    public void e_scoresShowEachSeat() {
        key(-4);                        // closing the menu focused bottomButtons[0]
        key(Component.SELECT_KEY);
        waitFor("scores", () -> "游戏得分".equals(title()));
        String text = ((javax.microedition.lcdui.Alert) current()).getString();
        // Each seat is listed with its name and score, which is 0 before any round.
        assertTrue(text, text.contains("下：玩家\n得分：0"));
        assertTrue(text, text.contains("上：电脑3"));
        command("OK");
    }

    @Test
    public void f_soundSwitchAndMusic() throws Exception {
        waitFor("the table", () -> current() == canvas);
        // bgmOn is private, so reflection reads it.
        Field bgm = MainMidlet.class.getDeclaredField("bgmOn");
        bgm.setAccessible(true);
        assertTrue(bgm.getBoolean(midlet));
        // Key 42 ('*') flips the static sound switch.
        key(42);
        assertFalse(Settings.soundEnabled);
        key(42);
        assertTrue(Settings.soundEnabled);
        // leaving the table stops the music
        key(-6);
        for (int i = 0; i < 5; ++i) {
            key(-4);
        }
        key(Component.SELECT_KEY);      // menuButtons[5]: quit, no game running
        waitFor("quit dialog", () -> "提示".equals(title()));
        command("确定");
        waitFor("the hall", () -> "游戏大厅".equals(title()));
        assertFalse(bgm.getBoolean(midlet));
    }

    @Test
    public void g_exitEndsTheMidlet() {
        // The hall's 退出 command ends the MIDlet, after which the bridge no longer returns it as
        // the current MIDlet.
        command("退出");
        waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
