/*
 * Keeps this client's copy of the table and its traffic with the server. join reads TABLE and must
 * run first, because position() maps seats through the seat it stores. handle then applies each
 * later packet on the reader thread and ends in a repaint. The other public methods build client
 * packets and send them through canvas.midlet. cards, trickSprites and lastTrickSprites start null
 * and must be set before DEAL, PLAYED or TRICK arrive.
 */
package unnamed;

/**
 * The table as this client sees it. players[] is by screen position: 0 right, 1 bottom (this
 * player), 2 left, 3 top. Server seats go counter-clockwise from the bottom.
 */
public final class GameState {

    private static final int[] POSITIONS = {1, 0, 3, 2};    // 座位差 -> 屏幕位置
    private static final String[] SUITS = {"方块", "梅花", "红桃", "黑桃"};

    public Player[] players = new Player[4];
    public CardSprite[] cards;              // 本玩家的 26 张牌
    public CardSprite[] trickSprites;       // 本轮出牌，每个位置两张
    public CardSprite[] lastTrickSprites;   // 上轮出牌
    public boolean spectator;
    public boolean ready;
    public boolean dealDone;
    public boolean gameRunning;
    public int requestCount;

    private GameCanvas canvas;
    private int seat;
    private int minRounds;
    private int rounds;

    public GameState(GameCanvas canvas) {
        this.canvas = canvas;
        for (int i = 0; i < 4; ++i) {
            players[i] = new Player();
        }
    }

    private final int position(int s) {
        // With own seat 2: seat 2 gives (0) so 1, bottom; seat 3 gives (1) so 0, right; seat 4
        // gives (2) so 3, top; seat 1 gives (3) so 2, left.
        return POSITIONS[(s - seat + 4) % 4];
    }

    private final void send(Packet p) {
        canvas.midlet.send(p);
    }

    // 读 TABLE：座位（0 为拒绝）、旁观、最少盘数、四个玩家
    public final int join(Packet p) {
        seat = p.readInt();
        // A refused join returns at once, leaving the rest of the body unread and the old players
        // in place.
        if (seat <= 0) return seat;
        spectator = p.readInt() == 1;
        minRounds = p.readInt();
        // The round counter restarts with each table, so hasPlayedEnough counts only games at this
        // table.
        rounds = 0;
        for (int i = 0; i < 4; ++i) {
            readPlayer(p);
        }
        return seat;
    }

    private final void readPlayer(Packet p) {
        int s = p.readInt();
        Player player = players[position(s)];
        player.seat = s;
        player.nickname = p.readString();
        player.info = p.readString();
        player.score = p.readInt();
        player.state = p.readInt();
    }

    public final void resetRound() {
        for (int i = 0; i < 4; ++i) {
            players[i].scoreCardCount = 0;
            players[i].brightCount = 0;
            players[i].playCount = 0;
        }
    }

    public final void newRound() {
        for (int i = 0; i < cards.length; ++i) {
            cards[i].setCardId(108);
            cards[i].selected = false;
        }
    }

    public final boolean sendReady() {
        if (ready) return false;
        ready = true;
        send(new Packet(Packet.READY));
        return true;
    }

    public final boolean canPass() {
        if (players[1].state != 3) return false;
        send(new Packet(Packet.PASS));
        return true;
    }

    public final int getSelectedValue() {
        int v = cards[canvas.cardList.cursor].cardId;
        int m = v % 52;
        // Returns the id only when id % 52 is 9, 21, 38 or 49, else -1; for example 61 % 52 = 9
        // gives 61, while 62 gives -1.
        return m == 49 || m == 9 || m == 21 || m == 38 ? v : -1;
    }

    public final void confirmBright(int card) {
        send(new Packet(Packet.BRIGHT).writeInt(card));
    }

    // 选中或取消光标处的牌，拒绝第三张；选中两张时返回 true
    public final boolean toggleSelected() {
        CardSprite c = cards[canvas.cardList.cursor];
        c.selected = !c.selected;
        // Undoes this toggle if it made a third selection, so at most two cards stay raised.
        if (canvas.hasThreeSelected()) c.selected = false;
        return selectedCards(null) == 2;
    }

    /**
     * Counts selected cards in hand order and, when values is given, writes their ids into it, so
     * values needs room for cards.length entries.
     */
    private final int selectedCards(int[] values) {
        int n = 0;
        for (int i = 0; i < cards.length; ++i) {
            if (cards[i].selected) {
                if (values != null) values[n] = cards[i].cardId;
                ++n;
            }
        }
        return n;
    }

    public final void warnNotYourTurn() {
        Utils.showToast("还没轮到您出牌，请稍候。");
    }

    public final void confirmPlay() {
        int[] v = new int[cards.length];
        if (selectedCards(v) != 2) return;
        send(new Packet(Packet.PLAY).writeInt(v[0]).writeInt(v[1]));
        canvas.hideConfirmButton();
    }

    public final void setAutoPlayFlag(int flag) {
        send(new Packet(Packet.AUTO).writeInt(flag));
        // Buttons 3 and 4 swap: turning auto play on hides 3 and shows 4, and turning it off does
        // the reverse.
        canvas.bottomButtons[3].visible = canvas.bottomButtons[3].enabled = flag == 0;
        canvas.bottomButtons[4].visible = canvas.bottomButtons[4].enabled = flag != 0;
    }

    // 倒计时用完：亮牌阶段放弃，轮到自己时托管
    public final void tickCountdown() {
        if (spectator || !gameRunning) return;
        if (players[1].state == 3) {
            if (canPass()) canvas.setPassEnabled(false);
        } else if (canvas.turn == 1 && players[1].state == 1) {
            // Each timeout on the player's own turn is counted before auto play is switched on.
            players[1].playCount++;
            setAutoPlayFlag(1);
        }
    }

    // 回答其他玩家的退出请求
    public final void answerExit(boolean agree) {
        send(new Packet(Packet.EXIT_ANSWER).writeInt(agree ? 1 : 0));
    }

    // 是否允许旁观
    public final void sendAllowWatch(boolean allow) {
        send(new Packet(Packet.ALLOW_WATCH).writeInt(allow ? 1 : 0));
    }

    public final void sendExitRequest() {
        requestCount++;
        send(new Packet(Packet.EXIT_REQUEST));
    }

    public final void sendTrusteeExit() {
        send(new Packet(Packet.TRUSTEE_EXIT));
        // Leaves the table locally right after sending, without waiting for an answer.
        canvas.leaveTable(false);
    }

    public final boolean tryLeave(boolean force) {
        return force || !gameRunning;
    }

    public final void leave(boolean doLeave) {
        if (doLeave) send(new Packet(Packet.LEAVE));
        canvas.midlet.showHall();
    }

    public final boolean hasPlayedEnough() {
        return rounds >= minRounds;
    }

    public final String cardName(int v) {
        // For 38: (38 % 52) / 13 = 2 gives 红桃 and 38 % 13 = 12 gives A, so the name is 红桃A.
        return SUITS[(v % 52) / 13] + CardSprite.RANKS[v % 13];
    }

    // 从大到小排序 a[lo..hi]
    public final void sortSeats(int[] a, int lo, int hi) {
        // Insertion sort over the inclusive range; the strict < keeps equal values in their order,
        // so {3, 5, 1} becomes {5, 3, 1}.
        for (int i = lo + 1; i <= hi; ++i) {
            int v = a[i];
            int j = i - 1;
            for (; j >= lo && a[j] < v; --j) {
                a[j + 1] = a[j];
            }
            a[j + 1] = v;
        }
    }

    // 服务器消息分发
    public final synchronized void handle(Packet p) {
        Player player;
        int pos;
        switch (p.type) {
            case Packet.PLAYER:
                readPlayer(p);
                break;
            case Packet.STATE:
                pos = position(p.readInt());
                players[pos].state = p.readInt();
                // Only the player's own seat drives the pass button, which is enabled exactly
                // while that state is 3.
                if (pos == 1 && !spectator) canvas.setPassEnabled(players[1].state == 3);
                break;
            case Packet.DEAL:
                // DEAL must carry one id for each hand sprite, in order; if the body is short, the
                // remaining cards get 0.
                for (int i = 0; i < cards.length; ++i) {
                    cards[i].setCardId(p.readInt());
                    cards[i].visible = true;
                }
                canvas.layoutCards(cards.length);
                dealDone = gameRunning = true;
                canvas.waitingDeal = false;
                canvas.inGame = true;
                canvas.bottomButtons[3].enabled = true;
                break;
            case Packet.BRIGHT_SHOWN:
                player = players[position(p.readInt())];
                player.brightCards[player.brightCount++] = p.readInt();
                break;
            case Packet.TURN:
                canvas.turn = position(p.readInt());
                canvas.resetTimer();
                // Every turn restarts the countdown; only a playing client, not a spectator, gets
                // the confirm button and sound on its own turn.
                if (canvas.turn == 1 && !spectator) {
                    canvas.showConfirmButton();
                    canvas.playSound();
                } else {
                    canvas.hideConfirmButton();
                }
                break;
            case Packet.PLAYED:
                pos = position(p.readInt());
                int a = p.readInt();
                int b = p.readInt();
                // There are two trick slots per position, 2*pos and 2*pos+1, so the left player
                // (position 2) uses slots 4 and 5.
                trickSprites[2 * pos].setCardId(a);
                trickSprites[2 * pos + 1].setCardId(b);
                if (pos == 1 && !spectator) {
                    // 打出的两张离开手牌，其余前移
                    int n = 0;
                    // Each played id removes only its first match, because a or b is then set to
                    // -1, and empty 108 slots are dropped. For example, hand {5, 9, 9, 12} after
                    // playing 9 and 12 becomes {5, 9} with n = 2. Writes go to index n ≤ i, so no
                    // unread card is overwritten.
                    for (int i = 0; i < cards.length; ++i) {
                        int v = cards[i].cardId;
                        if (v == a) a = -1;
                        else if (v == b) b = -1;
                        else if (v != 108) cards[n++].setCardId(v);
                    }
                    for (int i = n; i < cards.length; ++i) {
                        cards[i].setCardId(108);
                        cards[i].visible = false;
                    }
                    canvas.layoutCards(n);
                }
                break;
            case Packet.TRICK:
                player = players[position(p.readInt())];
                for (int n = p.readInt(); n > 0; --n) {
                    player.scoreCards[player.scoreCardCount++] = p.readInt();
                }
                // All eight trick slots move to the last-trick row and are cleared for the next
                // trick.
                for (int i = 0; i < 8; ++i) {
                    lastTrickSprites[i].setCardId(trickSprites[i].cardId);
                    trickSprites[i].setCardId(108);
                }
                canvas.calcCardLayout();
                canvas.bottomButtons[1].enabled = true;
                break;
            case Packet.GAME_OVER:
                // Scores arrive in server seat order 1 to 4 and are stored by screen position.
                for (int s = 1; s <= 4; ++s) {
                    players[position(s)].score = p.readInt();
                }
                rounds++;
                gameRunning = dealDone = false;
                canvas.startGame();
                canvas.showScore();
                break;
            case Packet.EXIT_ASK:
                player = players[position(p.readInt())];
                // Type 3 with OK and cancel buttons, so the canvas gets 30 or 31 with dialog type
                // 3.
                new Alert().show("退出请求", player.nickname + "请求退出游戏，您同意吗？", canvas, 3);
                break;
            case Packet.EXIT_RESULT:
                if (p.readInt() == 1) {
                    // One 离开 button with priority 2, so the canvas gets BTN_LEAVE (32) with type
                    // 1.
                    new Alert().show("游戏提示", "其他玩家都同意了，您可以离开了。", canvas, 1, "离开", 2);
                } else {
                    new Alert().show("游戏提示", "有玩家不同意您退出。要托管退出吗？", canvas, 4);
                }
                break;
            case Packet.MESSAGE:
                canvas.showMessage(p.readString());
                break;
        }
        canvas.repaint();
    }
}
