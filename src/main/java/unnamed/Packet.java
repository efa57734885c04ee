package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One message of the table protocol. On the wire: type (short), body length (short), body. The
 * body is ints and strings (writeUTF), written and read in the same order.
 */
public final class Packet {

    // 客户端到服务器
    public static final int JOIN = 1;           // name, watch
    public static final int READY = 2;
    public static final int BRIGHT = 3;         // card
    public static final int PASS = 4;
    public static final int PLAY = 5;           // card, card
    public static final int AUTO = 6;           // flag
    public static final int ALLOW_WATCH = 7;    // flag
    public static final int EXIT_REQUEST = 8;
    public static final int EXIT_ANSWER = 9;    // agree
    public static final int TRUSTEE_EXIT = 10;
    public static final int LEAVE = 11;
    public static final int CHAT_ON = 12;       // flag
    public static final int CHAT = 13;          // text; from the server: name, text

    // 服务器到客户端
    public static final int TABLE = 20;         // seat, spectator, minRounds, 4 x [seat, nickname, info, score, state]
    public static final int PLAYER = 21;        // seat, nickname, info, score, state
    public static final int STATE = 22;         // seat, state
    public static final int DEAL = 23;          // 26 cards
    public static final int BRIGHT_SHOWN = 24;  // seat, card
    public static final int TURN = 25;          // seat
    public static final int PLAYED = 26;        // seat, card, card
    public static final int TRICK = 27;         // winner, n, n scoring cards
    public static final int GAME_OVER = 28;     // 4 scores, seat 1..4
    public static final int EXIT_ASK = 29;      // seat
    public static final int EXIT_RESULT = 30;   // agreed
    public static final int MESSAGE = 31;       // text
    public static final int CHAT_OK = 32;       // flag

    public final int type;
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;
    private DataInputStream in;

    public Packet(int type) {
        this.type = type;
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    private Packet(int type, byte[] body) {
        this.type = type;
        in = new DataInputStream(new ByteArrayInputStream(body));
    }

    // A ByteArrayOutputStream never fails, so the writers need no throws clause.
    public final Packet writeInt(int v) {
        try {
            out.writeInt(v);
        } catch (IOException e) {
        }
        return this;
    }

    public final Packet writeString(String s) {
        try {
            out.writeUTF(s);
        } catch (IOException e) {
        }
        return this;
    }

    // A body cut short reads as 0 and "".
    public final int readInt() {
        try {
            return in.readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    public final String readString() {
        try {
            return in.readUTF();
        } catch (IOException e) {
            return "";
        }
    }

    public final void write(DataOutputStream o) throws IOException {
        byte[] body = bytes.toByteArray();
        o.writeShort(type);
        o.writeShort(body.length);
        o.write(body);
        o.flush();
    }

    public static Packet read(DataInputStream i) throws IOException {
        int type = i.readShort();
        byte[] body = new byte[i.readUnsignedShort()];
        i.readFully(body);
        return new Packet(type, body);
    }
}
