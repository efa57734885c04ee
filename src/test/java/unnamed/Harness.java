/*
 * Test helper that starts a table server as a separate JVM process on a free port. It then starts
 * the MIDlet headless with that port in a generated JAD, and drives it through MicroEmulator's
 * display access by pressing keys, firing commands by label and polling conditions. startServer
 * must run before startGame because the JAD is written with the port, and stop kills the process.
 * Client opens extra socket players that speak the Packet format.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: runs the server stand-in and the real MIDlet headless in this JVM (one MIDlet per
 * JVM, so one test class per JVM), and presses keys and commands the way a user does.
 */
final class Harness {

    static Process server;
    static PrintWriter console;     // 服务器控制台
    /**
     * The port chosen by startServer; both the JAD and every Client use it.
     */
    static int port;

    static void startServer(int minRounds) throws Exception {
        // Binding port 0 lets the OS pick a free port, and the socket is closed at once so the
        // server process can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Launches the server source file with the same JVM, with the main classes on its
        // classpath, and passes the port and the minimum rounds as arguments; stderr is merged
        // into stdout so one reader sees all output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "stubs/TableServer.java", "" + port, "" + minRounds).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Skips server output until a line starts with "listening", so the MIDlet never connects
        // before the server accepts connections.
        for (String line = out.readLine(); !line.startsWith("listening"); line = out.readLine()) {
        }
        // Autoflush sends each println to the server's stdin at once; LeaveTest uses this to send
        // a notice.
        console = new PrintWriter(server.getOutputStream(), true);
    }

    static MainMidlet startGame() throws Exception {
        File jad = new File("target/test.jad");
        // The JAD holds only the Game-Server property, which gives the MIDlet the server address
        // as an application property.
        Files.writeString(jad.toPath(), "Game-Server: socket://localhost:" + port + "\n");
        Headless.main(new String[] {"--appclassloader", "system", "--device", "device/device.xml",
                "--propertiesjad", jad.getPath(), "unnamed.MainMidlet"});
        // startGame returns only once the hall, the first Form, is on screen.
        waitFor("the hall", () -> current() instanceof javax.microedition.lcdui.Form);
        return (MainMidlet) MIDletBridge.getCurrentMIDlet();
    }

    static void stop() throws Exception {
        // waitFor blocks until the process has exited, so the next step sees the server gone;
        // LeaveTest calls stop in the middle of the class to test a missing server.
        server.destroy();
        server.waitFor();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static String title() {
        // null while nothing is shown.
        return current() == null ? null : current().getTitle();
    }

    static javax.microedition.lcdui.Command find(String label) {
        // Searches the commands of the current screen's UI by exact label and returns null when
        // none matches.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); ++i) {
            CommandUI c = (CommandUI) commands.elementAt(i);
            if (c.getCommand().getLabel().equals(label)) return c.getCommand();
        }
        return null;
    }

    // 按下当前屏幕上名为 label 的命令
    static void command(String label) {
        Displayable d = current();
        javax.microedition.lcdui.Command c = find(label);
        // A missing command fails the test with the screen title, instead of passing null on.
        if (c == null) fail("no command " + label + " on " + title());
        display().commandAction(c, d);
    }

    static void key(int code) {
        // A press and a release, then 100 ms for the MIDlet to react before the next step reads
        // its state.
        display().keyPressed(code);
        display().keyReleased(code);
        sleep(100);
    }

    // 按 code 直到 done，最多 30 次
    static void keyUntil(int code, BooleanSupplier done) {
        // Presses nothing if done already holds; if 30 presses are not enough, the final waitFor
        // fails the test.
        for (int i = 0; i < 30 && !done.getAsBoolean(); ++i) {
            key(code);
        }
        waitFor("keys " + code, done);
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Polls every 50 ms up to 200 times, about 10 s, then fails with the given description.
        for (int i = 0; i < 200; ++i) {
            if (done.getAsBoolean()) return;
            sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    static GameCanvas enter(String command) {
        // Fires a hall command such as 进入 or 旁观 and waits until the game canvas is current.
        command(command);
        waitFor("the table", () -> current() instanceof GameCanvas);
        return (GameCanvas) current();
    }

    static void sleep(long ms) {
        try {
            // An interrupt just ends the pause early.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Another player at the table: a plain socket client speaking Packet.
     */
    static final class Client {

        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        Client(String name, int watch) throws Exception {
            socket = new Socket("localhost", port);
            // Each read blocks for at most 10 s, after which a SocketTimeoutException fails the
            // test.
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            // JOIN is sent right away with the name and the watch flag: 0 to sit at the table, 1
            // to watch, as the tests use it.
            send(new Packet(Packet.JOIN).writeString(name).writeInt(watch));
        }

        void send(Packet p) throws Exception {
            p.write(out);
        }

        // 读到给定类型的包为止
        Packet read(int type) throws Exception {
            // Packets of other types are read and dropped, so the stream moves past them; a caller
            // can't get back a packet skipped this way.
            for (Packet p = Packet.read(in); ; p = Packet.read(in)) {
                if (p.type == type) return p;
            }
        }
    }
}
