/*
 * Plays whole rounds in name order on one MIDlet against a server that needs one minimum round. A
 * socket client at seat 2 acts as the right-hand player and moves only when a test tells it to.
 * The helpers keep that client's dealt hand, make it pass or play its two oldest cards, and move
 * the canvas focus onto a given hand card. The tests cover quitting too early, the deal, bright
 * cards, playing a pair, the last-trick view, auto-play, the scores and the timeouts of a second
 * round, each relying on what the one before it left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A round against the stand-in, with a second player (seat 2, on the right) that plays
 * only when the test says so.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {

    static MainMidlet midlet;
    static GameCanvas canvas;
    static GameState state;
    static Client right;
    /**
     * The right player's 26 cards in dealt order; rightPlays takes them from the front.
     */
    static Vector<Integer> rightHand = new Vector<Integer>();

    @BeforeClass
    public static void start() throws Exception {
        startServer(1);
        midlet = startGame();
        canvas = enter("进入");
        state = midlet.gameState;
        right = new Client("右家", 0);
        // The server must seat this client at 2, which is the seat rightPlays waits for.
        assertEquals(2, right.read(Packet.TABLE).readInt());
    }

    @AfterClass
    public static void end() throws Exception {
        stop();
    }

    // 右家收牌并放弃亮牌
    static void rightDealt() throws Exception {
        Packet deal = right.read(Packet.DEAL);
        // Cleared on every deal, so a second round starts from the new hand only.
        rightHand.clear();
        // A DEAL packet carries 26 card ids.
        for (int i = 0; i < 26; ++i) {
            rightHand.add(deal.readInt());
        }
        right.send(new Packet(Packet.PASS));
    }

    static void rightPlays() throws Exception {
        // Skips TURN packets for other seats until one names seat 2.
        while (right.read(Packet.TURN).readInt() != 2) {
        }
        // Java evaluates the arguments left to right, so the oldest card goes first and the next
        // one second.
        right.send(new Packet(Packet.PLAY).writeInt(rightHand.remove(0)).writeInt(rightHand.remove(0)));
    }

    static void focusCard(int i) {
        // Presses -1 until the hand has the focus, then -4 or -3 toward i; the direction is chosen
        // once, so with the cursor at 3 and i at 20 it presses -4 until the cursor is 20.
        keyUntil(-1, () -> canvas.panels.active == canvas.cardList);
        keyUntil(canvas.cardList.cursor < i ? -4 : -3, () -> canvas.cardList.cursor == i);
    }

    static int brightCard() {
        for (int i = 0; i < 26; ++i) {
            // %52 maps both decks' copies to one value; RulesTest shows these four as 黑桃Q, 方块J,
            // 梅花10 and 红桃A. The method returns the first hand index that holds one, or -1.
            int m = state.cards[i].cardId % 52;
            if (m == 49 || m == 9 || m == 21 || m == 38) return i;
        }
        return -1;
    }

    @Test
    public void a0_quitBeforeTheMinimumRoundsWarns() {
        // Opens the menu and moves five buttons on, to the quit button.
        key(-6);
        for (int i = 0; i < 5; ++i) {
            key(-4);
        }
        key(Component.SELECT_KEY);      // menuButtons[5]
        waitFor("the warning", () -> current() instanceof javax.microedition.lcdui.Alert);
        // The warning mentions 盘数 because the server wants one round and none has been played yet.
        assertTrue(((javax.microedition.lcdui.Alert) current()).getString().contains("盘数"));
        command("OK");
        waitFor("the table", () -> current() == canvas);
        // Closes the menu again, so the next test starts on the action bar.
        key(-6);
    }

    @Test
    public void a_startDealsTwoRows() throws Exception {
        // Key 48 ('0') readies the player; index 1 in players is this player, and state 2 is the
        // ready mark waited for here.
        key(48);
        waitFor("the ready mark", () -> canvas.waitingDeal && state.players[1].state == 2);
        assertFalse(canvas.tableButtons[0].visible);
        right.send(new Packet(Packet.READY));
        // The deal comes only after the right player is ready too; rightDealt reads it and passes.
        rightDealt();
        waitFor("the deal", () -> state.players[1].state == 3 && state.cards[25].visible);
        assertTrue(state.gameRunning);
        // Card 0 lies above card 13, and cards 13 and 25 share a row.
        assertTrue(state.cards[0].rect.y < state.cards[13].rect.y);
        assertEquals(state.cards[13].rect.y, state.cards[25].rect.y);
        assertTrue(canvas.tableButtons[2].isShown());
    }

    @Test
    public void b_brightCardAskedThenPass() {
        // Uses index 1 when the first bright card is at index 0, else index 0.
        int plain = brightCard() == 0 ? 1 : 0;
        focusCard(plain);
        key(Component.SELECT_KEY);
        assertEquals(canvas, current());    // no question for a plain card
        int bright = brightCard();
        // The hand may hold no bright card; then only the pass is checked.
        if (bright >= 0) {
            focusCard(bright);
            key(Component.SELECT_KEY);
            waitFor("the question", () -> "询问".equals(title()));
            command("确定");
            waitFor("the bright card by the name", () -> state.players[1].brightCount == 1);
            assertEquals(state.cards[bright].cardId, state.players[1].brightCards[0]);
        }
        // Key 49 ('1') passes.
        key(49);
        waitFor("the pass", () -> state.players[1].state != 3);
        assertFalse(canvas.tableButtons[2].visible);
    }

    @Test
    public void c_playTwoCardsThirdRefused() throws Exception {
        waitFor("this player's turn", () -> canvas.turn == 1 && canvas.tableButtons[1].visible);
        // The ids are saved before playing, because the hand's sprites change after the play.
        int[] played = {state.cards[20].cardId, state.cards[21].cardId};
        // Selects cards 20, 21 and 22; the third is refused, so only two stay selected.
        for (int i = 20; i <= 22; ++i) {
            focusCard(i);
            key(Component.SELECT_KEY);
        }
        assertTrue(state.cards[20].selected && state.cards[21].selected);
        assertFalse(state.cards[22].selected);
        assertTrue(canvas.tableButtons[1].enabled);
        key(50);
        // This player's cards land in trick slots 2 and 3, and after the play card 24 is no longer
        // visible.
        waitFor("the cards in the middle", () -> state.trickSprites[2].cardId == played[0]);
        assertEquals(played[1], state.trickSprites[3].cardId);
        assertFalse(state.cards[24].visible);
        // the right player is to play: a card only tells this player to wait
        waitFor("the right player's turn", () -> canvas.turn == 0);
        // Selecting a card now only brings up a wait notice, which closes on its own because no
        // command is pressed.
        key(Component.SELECT_KEY);
        waitFor("the wait notice", () -> current() instanceof javax.microedition.lcdui.Alert);
        waitFor("the table", () -> current() == canvas);
        rightPlays();
        // Once the trick is complete, the last-trick button becomes enabled, the played ids move
        // to lastTrickSprites, and slot 2 of the new trick holds 108.
        waitFor("the trick", () -> canvas.bottomButtons[1].enabled);
        assertEquals(played[0], state.lastTrickSprites[2].cardId);
        assertEquals(108, state.trickSprites[2].cardId);
    }

    @Test
    public void d_lastTrickShowsForThreeSeconds() {
        key(-6);
        key(-6);                        // closing the menu focuses bottomButtons[0]
        // One step on from bottomButtons[0] reaches bottomButtons[1], which is enabled now that a
        // trick has been played.
        key(-4);
        key(Component.SELECT_KEY);
        assertTrue(canvas.lastTrickTimer > 0);
        // Calling onTick with a time 3.1 s ahead ends the three-second display without waiting.
        canvas.onTick(System.currentTimeMillis() + 3100);
        assertTrue(canvas.lastTrickTimer <= 0);
    }

    @Test
    public void e_autoPlayOnAndOff() throws Exception {
        // Two steps on from bottomButtons[1] reach bottomButtons[3].
        key(-4);
        key(-4);
        key(Component.SELECT_KEY);      // bottomButtons[3]
        // In state 16 this player is on auto-play; bottomButtons[4] takes the place of
        // bottomButtons[3] and gets the focus.
        waitFor("auto-play", () -> state.players[1].state == 16);
        assertTrue(canvas.bottomButtons[4].isShown());
        assertEquals(canvas.bottomButtons[4], canvas.actionPanel.getSelected());
        key(Component.SELECT_KEY);      // bottomButtons[4]
        waitFor("auto-play off", () -> state.players[1].state == 1);
        assertTrue(canvas.bottomButtons[3].isShown());
    }

    @Test
    public void f_roundEndShowsScoresAndResets() throws Exception {
        // The right player also switches to auto-play, so the round can finish without the test
        // playing it.
        right.send(new Packet(Packet.AUTO).writeInt(1));
        key(Component.SELECT_KEY);      // bottomButtons[3] has the focus again
        // At round end a 游戏得分 screen appears, the game has stopped, the start button has the hand
        // panel's focus, and one round counts as enough.
        waitFor("the scores", () -> "游戏得分".equals(title()));
        assertFalse(state.gameRunning);
        assertEquals(canvas.tableButtons[0], canvas.handPanel.getSelected());   // back, with the focus
        assertTrue(state.hasPlayedEnough());
        command("OK");
        waitFor("the table", () -> current() == canvas);
    }

    @Test
    public void g_countdownPassesThenPlaysAuto() throws Exception {
        // Second round: both players get ready again and the right player passes on the new deal.
        right.send(new Packet(Packet.READY));
        key(48);
        rightDealt();
        waitFor("the deal", () -> state.players[1].state == 3);
        sleep(300);                     // the timer's first call after startGame only seeds the clock
        // A tick 61 s ahead runs past the bright-card countdown, so the player passes on its own.
        canvas.onTick(System.currentTimeMillis() + 61000);
        waitFor("the pass", () -> state.players[1].state != 3);
        waitFor("this player's turn", () -> canvas.turn == 1 && state.players[1].state == 1);
        sleep(300);
        // A second timeout during this player's turn switches on auto-play, which plays once for
        // the player.
        canvas.onTick(System.currentTimeMillis() + 61000);
        waitFor("auto-play", () -> state.players[1].state == 16);
        assertEquals(1, state.players[1].playCount);
    }
}
