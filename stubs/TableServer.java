// Stand-in for the game's server: serves one table of four seats on the loopback address.
// Run from the project folder: mvn -q compile && java -cp target/classes stubs/TableServer.java PORT [MINROUNDS]
import java.io.*;
import java.net.*;
import java.util.*;
import unnamed.Packet;

public class TableServer {
    static final Object lock = new Object();           // guards everything below
    static final List<Client> clients = new ArrayList<>();
    static final Seat[] seats = new Seat[5];           // 1..4
    static final Random random = new Random();
    static int minRounds;
    static boolean running, tricking;                  // cards dealt; tricks started
    static int turn, played, tricks;
    static final int[][] plays = new int[4][];         // this trick: {seat, card, card}

    static class Seat {
        int no, score, state = 2, saved;
        String name;
        Client human;                                  // null: a bot holds the seat
        boolean auto, lateJoin, choosing, allowWatch = true;
        List<Integer> hand = new ArrayList<>();
        Set<Integer> shown = new HashSet<>();
        Set<Integer> asked;                            // seats yet to answer our exit request

        boolean botLike() { return human == null || auto || lateJoin; }
    }

    static class Client {
        final Socket socket;
        final DataOutputStream out;
        String name = "";
        int seat;
        boolean joined, spectator, chat;               // chat relay is off until CHAT_ON(1)

        Client(Socket s) throws IOException {
            socket = s;
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        }

        void send(Packet p) { try { p.write(out); } catch (IOException e) { } }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5050;
        minRounds = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        for (int i = 1; i <= 4; i++) { seats[i] = new Seat(); seats[i].no = i; seats[i].name = "电脑" + i; }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + port);
        System.out.flush();
        // console lines go to every connected client
        Thread console = new Thread(() -> {
            Scanner in = new Scanner(System.in);   // the console's own charset
            while (in.hasNextLine()) {
                Packet m = new Packet(Packet.MESSAGE).writeString(in.nextLine());
                synchronized (lock) { for (Client c : clients) c.send(m); }
            }
        });
        console.setDaemon(true);
        console.start();
        while (true) {
            Client c = new Client(server.accept());
            synchronized (lock) { clients.add(c); }
            new Thread(() -> serve(c)).start();
        }
    }

    static void serve(Client c) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.socket.getInputStream()));
            while (true) {
                Packet p = Packet.read(in);
                synchronized (lock) { handle(c, p); }
            }
        } catch (IOException e) {                      // EOF or read error: as LEAVE
        }
        synchronized (lock) { clients.remove(c); leave(c); }
        try { c.socket.close(); } catch (IOException e) { }
    }

    static void handle(Client c, Packet p) {
        if (p.type == Packet.JOIN) { String name = p.readString(); join(c, name, p.readInt()); return; }
        if (!c.joined) return;
        switch (p.type) {
            case Packet.CHAT_ON:
                c.chat = p.readInt() != 0;
                c.send(new Packet(Packet.CHAT_OK).writeInt(c.chat ? 1 : 0));
                return;
            case Packet.CHAT:
                Packet m = new Packet(Packet.CHAT).writeString(c.name).writeString(p.readString());
                for (Client o : clients) if (o.joined && o.chat) o.send(m);
                return;
            case Packet.LEAVE: leave(c); return;
        }
        if (c.spectator) return;                       // spectators can't act in the game
        Seat s = seats[c.seat];
        switch (p.type) {
            case Packet.READY: if (!running) setState(s, 2); break;
            case Packet.BRIGHT:
                int card = p.readInt();
                if (s.choosing && s.hand.contains(card) && isBright(card) && s.shown.add(card))
                    broadcast(new Packet(Packet.BRIGHT_SHOWN).writeInt(s.no).writeInt(card), null);
                break;
            case Packet.PASS: if (s.choosing) pass(s); break;
            case Packet.PLAY:
                int a = p.readInt(), b = p.readInt();
                if (tricking && turn == s.no && !s.botLike()) {
                    List<Integer> h = new ArrayList<>(s.hand);
                    if (h.remove((Integer) a) && h.remove((Integer) b)) play(s, a, b);
                }
                break;
            case Packet.AUTO:
            case Packet.TRUSTEE_EXIT:                  // the client disconnects next; a bot takes over
                s.auto = p.type == Packet.TRUSTEE_EXIT || p.readInt() != 0;
                setState(s, fit(s));
                break;
            case Packet.ALLOW_WATCH: s.allowWatch = p.readInt() != 0; break;
            case Packet.EXIT_REQUEST:
                if (s.asked != null) break;
                s.saved = s.state;
                setState(s, 17);
                s.asked = new HashSet<>();
                for (int i = 1; i <= 4; i++) {
                    if (i == s.no || seats[i].human == null) continue;   // bots agree at once
                    s.asked.add(i);
                    seats[i].human.send(new Packet(Packet.EXIT_ASK).writeInt(s.no));
                }
                if (s.asked.isEmpty()) exitResult(s, true);
                break;
            case Packet.EXIT_ANSWER:
                boolean agree = p.readInt() != 0;
                for (int i = 1; i <= 4; i++) {
                    Seat o = seats[i];
                    if (o.asked == null || !o.asked.remove(s.no)) continue;
                    if (!agree) exitResult(o, false);
                    else if (o.asked.isEmpty()) exitResult(o, true);
                }
                break;
        }
        advance();
    }

    static void join(Client c, String name, int watch) {
        if (c.joined) return;
        c.name = name;
        if (watch != 0) {
            for (int i = 1; i <= 4; i++)
                if (seats[i].human != null && !seats[i].allowWatch) { c.send(table(0, 1)); return; }
            c.joined = c.spectator = true;
            c.seat = 1;                                // watches from seat 1's side
            c.send(table(1, 1));
            return;
        }
        for (int i = 1; i <= 4; i++) {
            Seat s = seats[i];
            if (s.human != null) continue;
            s.human = c;
            s.name = name;
            s.lateJoin = running;                      // the seat plays itself until the round ends
            s.state = 0;
            c.joined = true;
            c.seat = i;
            c.send(table(i, 0));
            broadcast(player(new Packet(Packet.PLAYER), s), c);
            return;
        }
        c.send(table(0, 0));
    }

    static void leave(Client c) {
        if (!c.joined) return;
        c.joined = false;
        if (c.spectator) return;
        Seat s = seats[c.seat];
        s.human = null;
        s.name = "电脑" + s.no;
        s.auto = s.lateJoin = false;
        s.allowWatch = true;
        s.asked = null;
        s.state = fit(s);                              // during a round the bot plays the rest
        broadcast(player(new Packet(Packet.PLAYER), s), null);
        for (int i = 1; i <= 4; i++) {                 // a leaver no longer blocks exit requests
            Seat o = seats[i];
            if (o.asked != null && o.asked.remove(s.no) && o.asked.isEmpty()) exitResult(o, true);
        }
        advance();
    }

    static void exitResult(Seat s, boolean agreed) {
        s.asked = null;
        s.human.send(new Packet(Packet.EXIT_RESULT).writeInt(agreed ? 1 : 0));
        if (!agreed) setState(s, s.saved);
    }

    // Lets bots and auto-play seats act until a human has to.
    static void advance() {
        while (true) {
            if (!running) {
                boolean human = false, ready = true;
                for (int i = 1; i <= 4; i++) {
                    human |= seats[i].human != null;
                    ready &= seats[i].botLike() || seats[i].state == 2;
                }
                if (!human || !ready) return;
                deal();
            } else if (!tricking) {
                boolean waiting = false;
                for (int i = 1; i <= 4; i++) {
                    if (!seats[i].choosing) continue;
                    if (seats[i].botLike()) pass(seats[i]);
                    else waiting = true;
                }
                if (waiting) return;
                tricking = true;
                for (int i = 1; i <= 4; i++) setState(seats[i], fit(seats[i]));
                turn = 1;
                broadcast(new Packet(Packet.TURN).writeInt(turn), null);
            } else {
                Seat s = seats[turn];
                if (!s.botLike()) return;
                play(s, s.hand.get(0), s.hand.get(1));
            }
        }
    }

    static void deal() {
        List<Integer> deck = new ArrayList<>();
        for (int v = 0; v < 104; v++) deck.add(v);
        Collections.shuffle(deck, random);
        running = true;
        tricks = played = 0;
        for (int i = 1; i <= 4; i++) {
            Seat s = seats[i];
            s.hand = new ArrayList<>(deck.subList(26 * (i - 1), 26 * i));
            s.hand.sort(Comparator.comparingInt((Integer v) -> v % 52).thenComparingInt(v -> v));
            s.shown.clear();
            s.choosing = true;
            if (s.human != null && !s.auto) {
                Packet d = new Packet(Packet.DEAL);
                for (int v : s.hand) d.writeInt(v);
                s.human.send(d);
            }
        }
        for (int i = 1; i <= 4; i++) setState(seats[i], 3);
    }

    static void pass(Seat s) {
        s.choosing = false;
        if (s.state != fit(s)) setState(s, fit(s));
    }

    static void play(Seat s, int a, int b) {
        s.hand.remove((Integer) a);
        s.hand.remove((Integer) b);
        plays[played++] = new int[] {s.no, a, b};
        broadcast(new Packet(Packet.PLAYED).writeInt(s.no).writeInt(a).writeInt(b), null);
        if (played < 4) {
            turn = s.no % 4 + 1;
            broadcast(new Packet(Packet.TURN).writeInt(turn), null);
            return;
        }
        // the higher rank of each play decides; the earlier play wins a tie
        int winner = 0, best = -1;
        List<Integer> scoring = new ArrayList<>();
        for (int[] q : plays) {
            int rank = Math.max(q[1] % 13, q[2] % 13);
            if (rank > best) { best = rank; winner = q[0]; }
            for (int k = 1; k <= 2; k++) if (points(q[k]) != 0) scoring.add(q[k]);
        }
        Packet t = new Packet(Packet.TRICK).writeInt(winner).writeInt(scoring.size());
        for (int v : scoring) { t.writeInt(v); seats[winner].score += points(v); }
        broadcast(t, null);
        played = 0;
        if (++tricks < 13) {
            turn = winner;
            broadcast(new Packet(Packet.TURN).writeInt(turn), null);
            return;
        }
        Packet g = new Packet(Packet.GAME_OVER);
        for (int i = 1; i <= 4; i++) g.writeInt(seats[i].score);
        broadcast(g, null);
        running = tricking = false;
        for (int i = 1; i <= 4; i++) seats[i].auto = seats[i].lateJoin = false;
        for (int i = 1; i <= 4; i++) setState(seats[i], fit(seats[i]));
    }

    // The state a seat should show in the current phase.
    static int fit(Seat s) {
        if (s.human != null && s.auto) return 16;
        if (!running) return s.human == null ? 2 : 0;
        if (tricking) return 1;
        return s.choosing ? 3 : s.shown.isEmpty() ? 5 : 4;
    }

    static boolean isBright(int v) { int k = v % 52; return k == 49 || k == 9 || k == 21 || k == 38; }

    static int points(int v) {
        int k = v % 52;
        return k == 49 ? -100 : k == 9 ? 100 : k == 21 ? 50 : k >= 26 && k <= 38 ? -10 : 0;
    }

    static void setState(Seat s, int state) {
        s.state = state;
        broadcast(new Packet(Packet.STATE).writeInt(s.no).writeInt(state), null);
    }

    static Packet table(int seat, int spectator) {
        Packet p = new Packet(Packet.TABLE).writeInt(seat).writeInt(spectator).writeInt(minRounds);
        for (int i = 1; i <= 4; i++) player(p, seats[i]);
        return p;
    }

    static Packet player(Packet p, Seat s) {
        return p.writeInt(s.no).writeString(s.name).writeString("昵称：" + s.name + ";等级：新手")
                .writeInt(s.score).writeInt(s.state);
    }

    // To every joined client (players and spectators) but one.
    static void broadcast(Packet p, Client except) {
        for (Client c : clients) if (c.joined && c != except) c.send(p);
    }
}
