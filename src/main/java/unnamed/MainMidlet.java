/*
 * Runs the client. startApp builds the hall Form and a 250 ms timer; a hall command opens the
 * socket, sends JOIN and starts a reader thread. run() then routes each incoming packet to the
 * canvas, the chat room or gameState until a read fails. send is reached from the UI, timer and
 * reader threads and is synchronized so packets do not interleave on the stream. The same timer
 * ticks the canvas and plays the table music.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import room.GLWorld;

/**
 * The start: the hall (a name and 进入 / 旁观 / 退出), the link to the server, the timer and the
 * table music. The server address is the app property Game-Server.
 */
public final class MainMidlet extends GLWorld implements KeyHandler, CommandListener, Runnable {

    private static final int[] TUNE = {0, 4, 7, 12, 7, 4, 0, -5};   // 背景音乐，距中央 C 的半音数

    public GameState gameState;
    public boolean chatAllowed;

    private GameCanvas canvas;
    private Form hall;
    private TextField nameField;
    private Command playCommand;
    private Command watchCommand;
    private Command exitCommand;
    private StreamConnection connection;
    private DataInputStream in;
    private DataOutputStream out;
    private Timer timer;
    private boolean bgmOn;
    private int bgmStep;

    protected final void startApp() {
        // startApp runs again after a pause; an existing canvas means everything is already built.
        if (canvas != null) return;
        // Utils.display must be set before anything is shown.
        Utils.display = javax.microedition.lcdui.Display.getDisplay(this);
        canvas = new GameCanvas(this, this);
        hall = new Form("游戏大厅");
        nameField = new TextField("昵称", "玩家", 16, TextField.ANY);
        hall.append(nameField);
        playCommand = new Command("进入", Command.OK, 1);
        watchCommand = new Command("旁观", Command.SCREEN, 2);
        exitCommand = new Command("退出", Command.EXIT, 3);
        hall.addCommand(playCommand);
        hall.addCommand(watchCommand);
        hall.addCommand(exitCommand);
        hall.setCommandListener(this);
        Utils.display.setCurrent(hall);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                canvas.onTick(System.currentTimeMillis());
                // One note per 250 ms tick, cycling through 8 notes: the ninth tick plays TUNE[8 %
                // 8], the first note again. stopBgm keeps bgmStep, so the music resumes where it
                // stopped.
                if (bgmOn) Utils.playEffect(TUNE[bgmStep++ % TUNE.length]);
            }
        }, 250, 250);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        timer.cancel();
        close();
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            destroyApp(true);
            notifyDestroyed();
            return;
        }
        // Both 进入 and 旁观 connect, and only the JOIN flag differs, 1 for watching. Without the
        // Game-Server property the client connects to localhost on port 5050.
        String server = getAppProperty("Game-Server");
        try {
            connection = (StreamConnection) Connector.open(server != null ? server : "socket://localhost:5050");
            in = connection.openDataInputStream();
            out = connection.openDataOutputStream();
        } catch (IOException e) {
            // On failure the hall stays current after the warning and no thread is started.
            new Alert().showWarning("连接失败", "无法连接游戏服务器，请稍后再试。");
            return;
        }
        Utils.session.userName = nameField.getString();
        send(new Packet(Packet.JOIN).writeString(Utils.session.userName).writeInt(c == watchCommand ? 1 : 0));
        // The reader starts after JOIN is written, so it is the one that reads the server's TABLE
        // reply.
        new Thread(this).start();
    }

    // 读服务器消息：TABLE 进入牌桌，聊天交给聊天室，其余交给 GameState
    public final void run() {
        // The thread keeps its own stream, so a later connect that replaces in does not change
        // what this loop reads.
        DataInputStream input = in;
        try {
            while (true) {
                Packet p = Packet.read(input);
                if (p.type == Packet.TABLE) {
                    if (canvas.enterTable(p)) {
                        Utils.display.setCurrent(canvas);
                        bgmOn = true;
                        setChatEnabled(Utils.settings.chatEnabled);
                    } else {
                        showHall();
                        new Alert().showWarning("提示", "有玩家不允许旁观，无法进入。");
                    }
                } else if (p.type == Packet.CHAT_OK) {
                    chatAllowed = p.readInt() == 1;
                    // Warns only when the user's setting asked for chat and the server declined.
                    if (!chatAllowed && Utils.settings.chatEnabled) {
                        new Alert().showWarning("聊天提示", "服务器没有开启聊天功能。");
                    }
                } else if (p.type == Packet.CHAT) {
                    if (canvas.chatRoom != null) canvas.chatRoom.receive(p.readString(), p.readString());
                } else {
                    // Every other type goes to gameState, which must exist before the first such
                    // packet.
                    gameState.handle(p);
                }
            }
        } catch (IOException e) {
            // 连接已关闭
        }
    }

    public final synchronized void send(Packet p) {
        try {
            // A failed write is dropped without notice.
            p.write(out);
        } catch (IOException e) {
        }
    }

    // 请服务器打开或关闭聊天，服务器的回答设置 chatAllowed
    public final void setChatEnabled(boolean enabled) {
        send(new Packet(Packet.CHAT_ON).writeInt(enabled ? 1 : 0));
    }

    public final void stopBgm() {
        bgmOn = false;
    }

    // 断开连接，回到大厅
    public final void showHall() {
        close();
        Utils.display.setCurrent(hall);
    }

    private final void close() {
        try {
            if (connection != null) connection.close();
        } catch (IOException e) {
        }
    }

    public final void handleDialogResult(int buttonId, int dialogType) {
        // Every dialog result owned by the midlet returns to the hall.
        Utils.display.setCurrent(hall);
    }
}
