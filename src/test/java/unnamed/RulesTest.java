/*
 * Unit checks that need no emulator. Each test calls one helper with fixed inputs, and GameState
 * is built with null.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The rules the table rests on: card names, the seat sort of the top band, player info, key
 * mapping and the packet wire form.
 */
public class RulesTest {

    @Test
    public void cardNamesUseSuitAndRankOfEitherDeck() {
        GameState state = new GameState(null);
        assertEquals("黑桃Q", state.cardName(49));
        // Ids 52 and up belong to the second deck; 9 + 52 names the same card as 9.
        assertEquals("方块J", state.cardName(9 + 52));
        assertEquals("梅花10", state.cardName(21));
        assertEquals("红桃A", state.cardName(38 + 52));
        assertEquals("方块2", state.cardName(0));
    }

    @Test
    public void sortSeatsSortsOnlyTheRangeLargestFirst() {
        int[] a = {5, 140, 702, 551, 703, 1};
        // Indexes 1 through 4 inclusive are sorted descending, and the end values 5 and 1 stay in
        // place.
        new GameState(null).sortSeats(a, 1, 4);
        assertArrayEquals(new int[] {5, 703, 702, 551, 140, 1}, a);
    }

    @Test
    public void infoShowsOthersTheFirstFieldOnly() {
        assertEquals("昵称：甲", Utils.formatInfo("昵称：甲;等级：新手", false));
        assertEquals("昵称：甲\n等级：新手", Utils.formatInfo("昵称：甲;等级：新手", true));
        assertEquals("昵称：乙", Utils.formatInfo("昵称：乙", false));
    }

    @Test
    public void keyFiveIsFire() {
        // '5' equals KEY_NUM5, so it maps to SELECT_KEY; '6' passes through.
        assertEquals(Component.SELECT_KEY, Utils.mapKey('5'));
        assertEquals('6', Utils.mapKey('6'));
    }

    @Test
    public void packetsCrossTheWireAndShortBodiesReadEmpty() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        new Packet(Packet.CHAT).writeString("你好").writeInt(-7).write(new DataOutputStream(wire));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
        Packet p = Packet.read(in);
        assertEquals(Packet.CHAT, p.type);
        assertEquals("你好", p.readString());
        assertEquals(-7, p.readInt());
        // Reads past the body give 0 for an int and an empty string, not an exception.
        assertEquals(0, p.readInt());
        assertEquals("", p.readString());
    }
}
