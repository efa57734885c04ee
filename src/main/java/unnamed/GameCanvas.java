/*
 * Draws a four-seat card table on a fixed 208 by 208 area and turns key presses, button presses
 * and timer ticks into calls on a shared GameState, with seat 1 treated as the local player.
 * startGame builds images, panels, buttons and seat rectangles once, guarded by a static flag,
 * then resets the round state on every call; enterTable reaches it after a successful join. paint
 * layers the avatars and status marks, the current trick, the countdown, bright cards and the
 * score band, then the panel group, turn arrows, last-trick box and hint. onTick turns elapsed
 * milliseconds into whole-second ticks that drive the countdown, the blinking new-chat marker and
 * the last-trick timer. The exit, settings, info and help screens return their results through
 * commandAction and handleDialogResult, which call back into GameState or leave the table.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import room.GLWorld;

/**
 * Acts as the listener for its own panels, buttons and card sprites, for the timer, for LCDUI
 * commands and for Alert results, so every input path ends in a method of this class.
 */
public final class GameCanvas extends Canvas implements GameListener, TimerListener, CommandListener, KeyHandler {

    public MainMidlet midlet;
    public PanelGroup panels;
    private GLWorld gameWorld;           //游戏对象（父类）句柄
    private Display display;           // 显示对象句柄
    public Panel menuPanel;
    public Panel handPanel;
    public Panel actionPanel;
    public Button[] menuButtons;      // 菜单按钮实例
    public Button[] tableButtons;
    public Button[] bottomButtons;      // 桌面底盘按钮实列
    public CardList cardList;
    /**
     * True after the ready request is sent. While set, paint draws the ready image and panel
     * select and back keys do not pick cards.
     */
    public boolean waitingDeal = false;
    public ChatRoom chatRoom;
    public boolean chatOpen;
    /**
     * Incremented once per second while newChatShown is set. paint draws the marker only on even
     * values, which makes it blink.
     */
    public int blinkTick;
    public boolean newChatShown;
    /**
     * Value 1 is the local player's turn. It also indexes playerRects for the countdown and
     * repaint region 31.
     */
    public int turn;                // 轮到出牌的位置

    private GameState gameState;        //对应的游戏状态管理器
    /**
     * Static, so once any instance sets it, later startGame calls on any instance skip building
     * images and panels.
     */
    private static boolean resourcesLoaded = false; //标注内容是否加载了

    // 图像资源实例对象
    private Image[] avatarImages;
    /**
     * Top-left corner of each seat's avatar. Index 0 is the right seat, 1 the bottom, 2 the left
     * and 3 the top, matching the labels in showScore.
     */
    private Rect[] seatRects;
    /**
     * Start of each seat's row or column of bright cards.
     */
    private Rect[] brightRects;
    /**
     * Where each seat's trick cards are drawn. Trick sprites 2k and 2k+1 use entry k.
     */
    private Rect[] cardRects;
    /**
     * Filled by paintHint with the last hint box drawn.
     */
    private Rect hintRect;
    private Image[] menuToggleImages;
    private Image[][] barImages;       // 底部按钮栏位图
    private Image[][] buttonImages;        // 菜单项目位图图像实例
    private Image[][] chipImages;
    private Image[] passImages;
    private Image tableBackground;
    private Image[] statusImages;
    private Image[] smallCardImages;
    private Image[] seatImages;
    private Image readyImage;
    private Image newChatImage;
    private Image[] arrowImages;

    /**
     * Holds the card asked about in the bright-card question until dialog type 7 answers it.
     */
    private int selectedCard;
    /**
     * Flipped by onTimerTask. It picks arrow frame 0 or 1 in paintBlinkArrows.
     */
    private boolean arrowBlink;
    /**
     * -1 means off. The box is painted only while the value is above zero.
     */
    public int lastTrickTimer = -1;
    /**
     * Set to 2 when a panel event names a bar button and to -1 when none is focused. paintHint
     * runs only while it is above zero.
     */
    public int hintTimer = -1;
    public String hintText = "";

    public Image[] images = null;     //全局位图图像资源数组实例

    private Form exitForm;            //退出游戏对话框实例
    private Command okCommand = null;        //确认按键实例
    private Command cancelCommand = null;        //返回按键实例

    private ChoiceGroup exitChoice = null;        //退出游戏ChoiceGroup实例

    /**
     * Per seat, the x and y where its score-card row starts in the top band. resetLayout and
     * calcCardLayout set it.
     */
    public int[][] playerPos = new int[4][2];

    private Form settingsForm;        //玩家设置对话框实例
    private ChoiceGroup settingsChoice;        //玩家设置列表框实例

    public boolean inGame;     //游戏场景管理，布尔型判断量
    /**
     * Per seat, a 35 px wide box that holds the nickname, or the red countdown when it is that
     * seat's turn.
     */
    public Rect[] playerRects;

    /**
     * Seconds left for the current turn. tick resets it to 60 once it reaches zero or less.
     */
    private int countdown;           //倒计时
    /**
     * Time passed to the previous onTick. Zero means no tick has been seen since resetTimer.
     */
    private long lastTimeMs = 0;
    /**
     * Milliseconds under one second carried into the next onTick, so partial seconds are not lost.
     */
    private long residualMs = 0;
    /**
     * Guards countdown, lastTimeMs and residualMs between onTick and resetTimer.
     */
    private Object timeLock;

    public static String rulesText =
            "打法规则：\n" +
                    "发牌： \n" +
                    "　　没有大小王牌，一共 104 张，由计算机自动分配。 \n" +
                    "牌的大小： \n" +
                    "牌的大小按下列顺序排列：A、K、Q、J、10、9、8、7、6、5、4、3、2。其中黑桃 Q 代表“猪”，方块J代表“羊”，梅花10代表“变压器”。\n" +
                    "对的大小按下列顺序排列：AA、KK、QQ、JJ、1010、99、88、77、66、55、44、33、22。其中黑桃 Q 代表“猪”，方块J代表“羊”，梅花10代表“变压器”。\n" +
                    "不是对子的两张牌按两张牌中最大的一张比大小，如：A2大于KQ；对子和不是对子的两张牌相比，方块对子大于不是对子的任何两张牌，如：方块 22 大于方块 AK ；黑桃、红桃和梅花这三色的对子都小于不是对子的两张牌，如：黑桃 AA 小于黑桃 23 。\n" +
                    "\n" +
                    "功能选项：\n" +
                    "返回：关闭系统菜单，返回游戏界面。\n" +
                    "聊天室：可以同参与游戏的玩家聊天。\n" +
                    "设置：游戏的功能设置。\n" +
                    "用户: 查看用户信息。\n" +
                    "帮助：游戏的使用方法。\n" +
                    "退出：返回到游戏大厅，游戏将会退出。";

    /**
     * Negative, so hand cards overlap. With cellSize 16 it is -5, which gives an 11 px step per
     * card.
     */
    private static int cardGap;

    // 用于UI的各类变量实例
    private int menuToggleWidth;
    private int barButtonWidth;
    private int barButtonHeight;
    private int buttonHeight;           //菜单按钮高度载入尺
    private int chipWidth;            //点阵图筹码宽度载入尺
    private int chipHeight;           //点阵图筹码高度载入尺
    private int avatarWidth;
    private int avatarHeight;
    private int rowHeight;
    private int smallCardWidth;
    private int seatMarkWidth;

    public static int lineHeight;
    public static int cellSize;

    /**
     * Only wires references and creates the state manager. Images, panels and buttons wait for the
     * first startGame.
     */
    public GameCanvas(GLWorld m, MainMidlet midlet) {
        gameWorld = m;
        display = Display.getDisplay(gameWorld);
        //此处主CANVAS游戏对象获取了初始化MIDLET引用
        this.midlet = midlet;
        gameState = new GameState(this);
        timeLock = new Object();
        playerRects = new Rect[4];
        Resources.init(this, true);

    }

    //调用工具包，导入UI界面所需要的位图图像
    private final void loadImages() throws IOException {
        // These are set before any image work, so they hold even when reading the images throws.
        lineHeight = 25;
        cellSize = 16;

        // 初始化位图图像数组
        images = Utils.readImages(this.getClass().getResourceAsStream("/gameres.png"));
        // Static, so every CardSprite shares this back image.
        CardSprite.backImage = images[0];

        Image avatars = images[6];
        // Frames are square, with a side equal to the sheet height, and five are cut. Only frames
        // 0 and 1 are used, chosen by seat parity in paint.
        avatarImages = Utils.splitStrip(avatars, avatars.getHeight(), avatars.getHeight(), 5, 0);
        avatarWidth = avatarImages[0].getWidth();
        avatarHeight = avatarImages[0].getHeight();

        Image menuToggle = images[9];
        menuToggleWidth = menuToggle.getWidth();
        menuToggleImages = Utils.splitStrip(menuToggle, menuToggle.getWidth() / 2, menuToggle.getHeight(), 2, 0);

        Image bar = images[12];
        // Four columns by three rows. It is later indexed as [button][state], with button 0 to 3
        // for bottom buttons 1 to 4 and state 0 to 2 for their normal, second and fourth images.
        barImages = Utils.splitGrid(bar, bar.getWidth() / 4, bar.getHeight() / 3, 4, 3);
        barButtonHeight = barImages[0][0].getHeight();
        barButtonWidth = barImages[0][0].getWidth();

        Image buttons = images[4];
        // Six columns by two rows, giving two images for each of the six menu buttons.
        buttonImages = Utils.splitGrid(buttons, buttons.getWidth() / 6, buttons.getHeight() / 2, 6, 2);
        buttonHeight = buttonImages[0][0].getHeight();

        Image chips = images[2];
        chipImages = Utils.splitGrid(chips, chips.getWidth() / 2, chips.getHeight() / 3, 3, 3);
        chipWidth = chipImages[0][0].getWidth();
        chipHeight = chipImages[0][0].getHeight();

        Image passSheet = images[3];
        passImages = Utils.splitStrip(passSheet, passSheet.getWidth() / 3, passSheet.getHeight(), 3, 0);

        tableBackground = images[10];

        Image statusSheet = images[11];
        statusImages = Utils.splitStrip(statusSheet, statusSheet.getWidth() / 5, statusSheet.getHeight(), 5, 0);

        newChatImage = images[1];

        readyImage = images[13];

        Image smallCardSheet = images[7];
        // Sixteen frames, matching the 0 to 15 range that cardIndex returns.
        smallCardImages = Utils.splitStrip(smallCardSheet, smallCardSheet.getWidth() / 16, smallCardSheet.getHeight(), 16, 0);
        rowHeight = smallCardImages[0].getHeight();
        smallCardWidth = smallCardImages[0].getWidth();

        Image seatSheet = images[8];
        seatImages = Utils.splitStrip(seatSheet, seatSheet.getWidth() / 4, seatSheet.getHeight(), 4, 0);
        // Width of a seat mark. calcCardLayout and paintScoreCards place cards after it.
        seatMarkWidth = seatImages[0].getWidth();

        // Builds five arrow frames: the first two are 14 px wide and the rest 9 px. Each frame is
        // filled with the table colour used in paint, so transparent pixels blend in. The sheet is
        // then drawn shifted so the wanted slice lands at 0. Example: frame 3 uses offset -(1 * 9)
        // - 28 = -37, the slice after two 14 px frames and one 9 px frame.
        Image arrowSheet = images[5];
        arrowImages = new Image[5];
        for (int i = 0; i < 5; i++) {
            arrowImages[i] = Image.createImage(i < 2 ? 14 : 9, arrowSheet.getHeight());
            Graphics g = arrowImages[i].getGraphics();
            g.setColor(0x66C473);
            g.fillRect(0, 0, i < 2 ? 14 : 9, arrowSheet.getHeight());
            g.drawImage(arrowSheet, i < 2 ? -i * 14 : -(i - 2) * 9 - 28, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    //游戏模块的行为过程
    public final boolean startGame() {
        boolean ok = true;
        if (!resourcesLoaded) {
            try {
                loadImages();

            } catch (Exception e) {
                // images not loaded
                ok = false;
            }
            hintRect = new Rect(0, 0);
            // tempRect is reused as the bounds argument for every component built below.
            Rect tempRect = new Rect(0, 0);

            panels = new PanelGroup(this);

            tempRect.set(0, 0, 208, lineHeight * 2);
            //创建卡牌列表
            cardList = new CardList(tempRect, 26);
            cardList.cursor = 26;
            cardList.scrollable = false;
            cardList.setListener(this);
            gameState.cards = cardList.items;
            int x = 0;
            // 创建卡牌列表中的牌
            for (int i = 0; i < gameState.cards.length; ++i) {
                tempRect.set(x, 0, cellSize, lineHeight);
                gameState.cards[i].setCard(108, tempRect, true);
                gameState.cards[i].visible = false;
                gameState.cards[i].setListener(this);
                cardList.add(gameState.cards[i]);
                x += cellSize;
            }
            // Eight sprites per trick, two for each seat. The sprite index divided by 2 gives the
            // seat.
            gameState.trickSprites = new CardSprite[8];
            gameState.lastTrickSprites = new CardSprite[8];
            for (int i = 0; i < 8; ++i) {
                gameState.trickSprites[i] = new CardSprite(this);
                gameState.lastTrickSprites[i] = new CardSprite(this);
            }

            // ----------init the menu buttons--------------------------
            tempRect.set(0, 208 - buttonHeight, 208, buttonHeight);
            menuPanel = new Panel(tempRect);
            menuPanel.scrollable = false;
            menuPanel.setListener(this);
            menuButtons = new Button[6];
            for (int i = 0; i < menuButtons.length; ++i) {
                tempRect.x = (208 / menuButtons.length) * i;
                tempRect.y = 208 - buttonHeight;
                tempRect.width = 208 / menuButtons.length;
                tempRect.height = buttonHeight;
                menuButtons[i] = new Button(tempRect);
                menuButtons[i].setImages(buttonImages[i][0], buttonImages[i][1], null, null);
                menuPanel.add(menuButtons[i]);
            }

            menuPanel.visible = false;

            // Top of the hand-button area: the avatar plus three card rows of lineHeight - 1
            // each (72 px with lineHeight 25), measured up from the bottom edge.
            int tableY = 208 - avatarHeight - 3 * (lineHeight - 1);

            // ----------init the hand buttons--------------------------
            tempRect.set(104 - chipWidth, tableY, 2 * chipWidth, chipHeight);
            handPanel = new Panel(tempRect);
            handPanel.scrollable = false;
            handPanel.setListener(this);

            // The start and play buttons share one chip-wide rectangle centred on x 104, so only
            // one of them should be visible at a time. The loop builds only indices 0 and 1.
            tempRect.set(104 - chipWidth / 2, tableY, chipWidth, chipHeight);
            tableButtons = new Button[3];
            for (int i = 0; i < 2; ++i) {
                tableButtons[i] = new Button(tempRect);
                tableButtons[i].setImages(chipImages[i][0], chipImages[i][1], null, chipImages[i][2]);
                tableButtons[i].visible = false;
                handPanel.add(tableButtons[i]);
            }
            // The pass button is two chip widths wide, so it covers both chip slots.
            tempRect.set(104 - chipWidth, tableY, chipWidth * 2, chipHeight);
            tableButtons[2] = new Button(tempRect);
            tableButtons[2].setImages(passImages[0], passImages[1], null, passImages[2]);
            tableButtons[2].visible = false;
            handPanel.add(tableButtons[2]);

            // ----------init the action buttons---------------------------
            tempRect.set(0, 208 - barButtonHeight, 208, barButtonHeight);
            actionPanel = new Panel(tempRect);
            actionPanel.scrollable = false;
            actionPanel.setListener(this);

            bottomButtons = new Button[5];
            tempRect.x = 0;
            tempRect.y = 208 - barButtonHeight;
            tempRect.width = menuToggleWidth;
            tempRect.height = barButtonHeight;
            bottomButtons[0] = new Button(tempRect);
            bottomButtons[0].setImages(menuToggleImages[1], menuToggleImages[0], null, null);
            bottomButtons[0].visible = true;
            actionPanel.add(bottomButtons[0]);

            // Buttons 1 to 3 are right-aligned in order. Button 4 takes the same slot as button 3
            // and starts hidden. Example with a 30 px button: x is 118, 148, 178 and 178.
            for (int i = 1; i < bottomButtons.length; ++i) {
                if (i == 4) {
                    tempRect.x = 208 - barButtonWidth;
                } else {
                    tempRect.x = 208 - (4 - i) * barButtonWidth;
                }
                tempRect.y = 208 - barButtonHeight;
                tempRect.width = barButtonWidth;
                tempRect.height = barButtonHeight;
                bottomButtons[i] = new Button(tempRect);
                bottomButtons[i].setImages(barImages[i - 1][0], barImages[i - 1][1], null, barImages[i - 1][2]);
                bottomButtons[i].visible = (i != 4);
                actionPanel.add(bottomButtons[i]);
            }
            // ----------init the players' ranges---------------------------
            panels.add(handPanel);
            panels.add(cardList);
            panels.add(menuPanel);
            panels.add(actionPanel);

            seatRects = new Rect[4];
            // The right and left seats sit at mid-height of the area left below two card rows. The
            // bottom seat sits 3 px above the bottom edge, and the top seat sits 5 px below three
            // card rows.
            seatRects[0] = new Rect(208 - avatarHeight, (208 - 2 * rowHeight) / 2);
            seatRects[1] = new Rect((208 - avatarWidth) / 2, 208 - avatarHeight - 3);
            seatRects[2] = new Rect(0, (208 - 2 * rowHeight) / 2);
            seatRects[3] = new Rect((208 - avatarWidth) / 2, 5 + 3 * rowHeight);

            // Seats 0 and 2 put their name box just above the avatar; seats 1 and 3 put it to the
            // left of the avatar.
            playerRects[0] = new Rect(173, seatRects[0].y - Resources.fontHeight, 35, Resources.fontHeight + 2);
            playerRects[1] = new Rect(seatRects[1].x - 35, seatRects[1].y, 35, Resources.fontHeight + 2);
            playerRects[2] = new Rect(seatRects[2].x, seatRects[2].y - Resources.fontHeight, 35, Resources.fontHeight + 2);
            playerRects[3] = new Rect(seatRects[3].x - 35, seatRects[3].y, 35, Resources.fontHeight + 2);

            brightRects = new Rect[4];
            // Right and left seats stack bright cards below the avatar. Bottom and top seats run
            // them to the right of the avatar.
            brightRects[0] = new Rect(208 - smallCardWidth - 1, seatRects[0].y + avatarHeight + 3);
            brightRects[1] = new Rect(seatRects[1].x + avatarWidth + 3, seatRects[1].y);
            brightRects[2] = new Rect(seatRects[2].x + 3, seatRects[2].y + avatarHeight + 3);
            brightRects[3] = new Rect(seatRects[3].x + avatarWidth + 3, seatRects[3].y);

            cardRects = new Rect[4];
            // Built in this order because seat 0 takes the midpoint of seats 1 and 3, and seat 2
            // copies seat 0's y. With cellSize 16, seat 0 starts at x 136 and seat 2 at x 56.
            cardRects[1] = new Rect((208 - cellSize) / 2, seatRects[1].y - 3 * lineHeight - 3);
            cardRects[3] = new Rect((208 - cellSize) / 2, seatRects[3].y + avatarHeight + 3);
            cardRects[0] = new Rect(104 + 2 * cellSize, (cardRects[1].y + cardRects[3].y) / 2);
            cardRects[2] = new Rect(104 - 3 * cellSize, cardRects[0].y);

            // Both commands have type Command.OK, so commandAction tells them apart only by object
            // identity.
            okCommand = new Command("确定", Command.OK, 1);
            cancelCommand = new Command("取消", Command.OK, 2);


            resourcesLoaded = true;
        }

        // Everything from here runs on every call: a fresh 60-second countdown, the local seat's
        // turn, an empty hand, empty trick sprites and the default score layout.
        inGame = true;
        resetTimer();
        turn = 1;
        gameState.players[1].bid = 0;
        cardList.cursor = 0;
        hideCards();
        resetCardSprites();
        gameState.resetRound();

        gameState.newRound();
        gameState.requestCount = 0;
        gameState.ready = false;
        newChatShown = false;
        resetLayout();
        tableButtons[2].visible = false;
        tableButtons[1].visible = false;
        waitingDeal = false;
        // This shows the action bar, hides the menu and puts focus on the menu-toggle button.
        setMenuVisible(false);
        // The last-trick button starts disabled. The auto-play button is visible but disabled, and
        // the cancel-auto-play button is hidden.
        bottomButtons[1].enabled = false;
        bottomButtons[3].visible = true;
        bottomButtons[4].visible = false;
        bottomButtons[3].enabled = false;
        bottomButtons[4].enabled = true;

        // Keys 0 and 1 take their buttons out of handPanel; a new round puts them back.
        handPanel.add(tableButtons[0]);
        handPanel.add(tableButtons[2]);
        // A spectator loses the action panel and never gets the start button; a seated player
        // gets the panel back.
        if (gameState.spectator) {
            panels.remove(actionPanel);
            tableButtons[0].visible = false;
            bottomButtons[3].enabled = false;
        } else {
            panels.add(actionPanel);
            tableButtons[0].visible = true;
            tableButtons[0].focus();
        }

        // With no deal yet, every seat's state is set to 0, which paint draws with no status mark.
        // If a deal has already happened, the cancel-auto-play button takes the auto-play button's
        // slot.
        if (!gameState.dealDone) {
            for (int i = 0; i < 4; ++i) gameState.players[i].state = 0;
        } else {
            bottomButtons[3].visible = false;
            bottomButtons[4].visible = true;
        }


        // Recomputed on every start from the static cellSize.
        cardGap = -(cellSize / 3);
        lastTrickTimer = -1;
        hintTimer = -1;
        return ok;
    }

    /**
     * Join returns the seat number. Only 1 to 4 are accepted. The join and the round reset run
     * under the GameState lock, and the midlet then gets the same GameState.
     */
    public final boolean enterTable(Packet p) {
        int no;
        synchronized (gameState) {
            if ((no = gameState.join(p)) <= 0 || no > 4) {
                return false;
            }
            if (!startGame()) {
                return false;
            }
        }
        midlet.gameState = gameState;
        startChatIfEnabled();
        return true;
    }

    public final void paint(Graphics g) {

        g.setFont(Resources.font);
        // Fills the table green below the three-row score band, which paintScoreCards fills later
        // in this method.
        g.setColor(0x66C473);
        g.fillRect(0, rowHeight * 3, 208, 208 - rowHeight * 3);

        for (int i = 0; i < 4; i++) {
            // The avatar frame depends only on whether the player's seat number is even or odd.
            g.drawImage(avatarImages[gameState.players[i].seat % 2], seatRects[i].x, seatRects[i].y, Graphics.LEFT | Graphics.TOP);
            // The name sits in the player's range, where the countdown shows on that player's turn.
            if (!inGame || i != turn) {
                g.setColor(0);
                g.drawString(gameState.players[i].nickname, playerRects[i].x, playerRects[i].y, Graphics.LEFT | Graphics.TOP);
            }
            // States 2, 5, 4, 16 and 17 pick status frames 0 to 4, drawn over the lowest 6 px of
            // the avatar. Any other state draws no mark.
            if (gameState.players[i].state == 2) {
                g.drawImage(statusImages[0], seatRects[i].x, seatRects[i].y + avatarHeight - 6, Graphics.LEFT | Graphics.TOP);
            } else if (gameState.players[i].state == 5) {
                g.drawImage(statusImages[1], seatRects[i].x, seatRects[i].y + avatarHeight - 6, Graphics.LEFT | Graphics.TOP);
            } else if (gameState.players[i].state == 4) {
                g.drawImage(statusImages[2], seatRects[i].x, seatRects[i].y + avatarHeight - 6, Graphics.LEFT | Graphics.TOP);
            } else if (gameState.players[i].state == 16) {
                g.drawImage(statusImages[3], seatRects[i].x, seatRects[i].y + avatarHeight - 6, Graphics.LEFT | Graphics.TOP);
            } else if (gameState.players[i].state == 17) {
                g.drawImage(statusImages[4], seatRects[i].x, seatRects[i].y + avatarHeight - 6, Graphics.LEFT | Graphics.TOP);
            }

        }

        paintTrick(g);

        if (inGame) {
            paintCountdown(g);
        }

        // The new-chat marker hangs from the right edge just below the score band and is drawn
        // only on even blinkTick values.
        if (newChatShown && blinkTick % 2 == 0) {
            g.drawImage(newChatImage, 208, rowHeight * 3 + 5, Graphics.RIGHT | Graphics.TOP);
        }

        paintBrightCards(g);
        paintScoreCards(g);
        if (waitingDeal) paintReady(g);

        // Panels are painted after the table so buttons and hand cards sit on top. The last-trick
        // box and the hint are drawn last, over everything.
        if (panels != null) {
            panels.paint(g);
        }
        if (!gameState.spectator && turn == 1) {
            paintBlinkArrows(g);
        }
        if (lastTrickTimer > 0) {
            paintLastTrick(g);
        }
        if (hintTimer > 0) {
            paintHint(g);
        }
    }

    /**
     * Enter exit form.
     */
    private final void showExitDialog() {
        if (null == exitForm) {
            exitForm = new Form("退出提示");
            exitForm.addCommand(okCommand);
            exitForm.addCommand(cancelCommand);
            exitForm.setCommandListener(this);
            String[] items = {"请求退出", "托管退出"};
            exitChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, items, null);
        }
        for (int i = exitForm.size() - 1; i >= 0; --i) {
            exitForm.delete(i);
        }
        String text;
        if (gameState.requestCount < 3) {
            text = "‘请求退出’将向其他玩家发出退出请求，大家都同意后才能退出游戏；" +
                    "‘托管退出’可以直接退出游戏，系统将为您自动出牌。";
        } else {
            text = "很抱歉，您不能再请求退出了，但可以选择托管退出。" +
                    "选择后退出游戏，系统将为您自动出牌。您确定要托管退出吗？";
        }
        if (gameState.requestCount < 3) exitForm.append(exitChoice);
        exitForm.append(text);
        display.setCurrent(exitForm);
    }

    // CommandListener event
    public final void commandAction(Command command, Displayable displayable) {
        // The exit form's OK sends an exit request only when requests remain and choice 0 is
        // picked. Choice 1, or a form with no choice, sends a trustee exit. The settings form's OK
        // applies the settings and returns to the canvas. Cancel on either form returns to the
        // canvas.
        if (command == okCommand) {
            if (displayable == exitForm) {
                if (gameState.requestCount < 3 && exitChoice.getSelectedIndex() == 0) {
                    gameState.sendExitRequest();
                    Alert a = new Alert();
                    a.show("游戏提示", "退出请求已经发送。", this);
                } else {
                    gameState.sendTrusteeExit();
                    Utils.showToast("正在发送托管退出消息。");
                }

            } else if (displayable == settingsForm) {
                applySettings();
                display.setCurrent(this);
            }
        } else if (command == cancelCommand) {
            display.setCurrent(this);
        }
    }

    // Alert callback
    public final void handleDialogResult(int buttonId, int dialogType) {

        if (dialogType == 2) {    // 2, 离开游戏的窗口返回按钮响应
            if (buttonId == Alert.BTN_CANCEL) {
                display.setCurrent(this);
                return;
            } else if (buttonId == Alert.BTN_OK) {
                if (gameState.tryLeave(false)) {
                    leaveTable(true);
                } else {
                    display.setCurrent(this);
                }
                return;
            }
        } else if (dialogType == 9) {
            if (buttonId == Alert.BTN_CANCEL) {
                display.setCurrent(this);
                return;
            } else if (buttonId == Alert.BTN_OK) {
                leaveTable(true);
                return;
            }
        } else if (dialogType == 5) {
            if (buttonId == Alert.BTN_CANCEL) {
                display.setCurrent(this);
                return;
            } else if (buttonId == Alert.BTN_OK) {
                if (gameState.tryLeave(false)) {
                    leaveTable(true);
                } else {
                    display.setCurrent(this);
                }
                return;
            }
        } else if (dialogType == 4) {
            if (buttonId == Alert.BTN_CANCEL) {
                display.setCurrent(this);
                return;
            } else if (buttonId == Alert.BTN_OK) {
                gameState.sendTrusteeExit();
                Utils.showToast("正在发送托管退出消息。");
                return;
            }
        } else if (dialogType == 3) {
            // Any button other than OK refuses.
            gameState.answerExit(buttonId == Alert.BTN_OK);
            display.setCurrent(this);
            return;
        } else if (dialogType == 1) {
            // BTN_LEAVE and BTN_OK both leave the table.
            if (buttonId == Alert.BTN_LEAVE) {
                leaveTable(true);
            }
            if (buttonId == Alert.BTN_OK) {
                leaveTable(true);
                return;
            }
            return;
        } else if (dialogType == 7) {
            if (buttonId == Alert.BTN_OK) {
                gameState.confirmBright(selectedCard);
            }
            display.setCurrent(this);
            return;
        } else if (dialogType == 20060814 && buttonId == Alert.BTN_CANCEL) {
            display.setCurrent(this);
            return;
        }
    }

    public final void onStateChanged(Object source, boolean byUser) {
    }

    /**
     * Clearing inGame stops the countdown drawing. Clearing dealDone makes the next startGame
     * reset every player's state.
     */
    public final void leaveTable(boolean doLeave) {
        midlet.stopBgm();
        gameState.leave(doLeave);
        inGame = false;
        gameState.gameRunning = false;
        gameState.dealDone = false;

        System.gc();
    }

    /**
     * Button sources are matched by identity against the menu, table and bottom arrays. Panel
     * sources carry a key id in id. A CardSprite source means a hand card was pressed.
     */
    public final void onButtonPressed(Object source, int id) {
        if (source instanceof Button) {
            if (source == menuButtons[0]) {
                setMenuVisible(!menuPanel.visible);
            } else if (source == menuButtons[1]) {
                // 进入聊天室
                openChat();
            } else if (source == menuButtons[2]) {
                // 游戏设置
                showSettings();
            } else if (source == menuButtons[3]) {
                // 查看用户
                String info =
                        "右：\n" + Utils.formatInfo(gameState.players[0].info, false) +
                                "\n左：\n" + Utils.formatInfo(gameState.players[2].info, false) +
                                "\n上：\n" + Utils.formatInfo(gameState.players[3].info, false) +
                                "\n下：\n" + Utils.formatInfo(gameState.players[1].info, !gameState.spectator);

                Alert a = new Alert();
                a.show("用户信息", info + " ", this, 20060814, "返回", 1);
            } else if (source == menuButtons[4]) {
                // 查看帮助
                String text = rulesText +
                        "\n\n快捷键：" +
                        "\n　左软键：唤醒／隐藏功能菜单。" +
                        "\n　2：出牌" +
                        "\n　5：确定" +
                        "\n　6：进入聊天室" +
                        "\n　9：游戏帮助" +
                        "\n　0：开始" +
                        "\n　＊：声音开关" +
                        "\n　＃：聊天信息开关" +
                        "\n\n星海客服电话：\n012-34567890。" +
                        "\n\n星海客服信箱：\nservice@games.example" +
                        "\n\n星海手机游戏主页：\nhttp://games.example。";

                Alert a = new Alert();
                a.show("帮助", text + " ", this, 20060814, "返回", 1);
            } else if (source == menuButtons[5]) {
                // quit from game
                if (gameState.spectator) {
                    Alert a = new Alert();
                    a.show("提示", "您真的要退出旁观吗?", this, 9);
                } else if (!gameState.hasPlayedEnough()) {
                    Alert a = new Alert();
                    a.showWarning("退出提示", "您还没有玩够比赛的盘数，现在不能退出。");
                } else if (!gameState.gameRunning) {
                    Alert a = new Alert();
                    a.show("提示", "游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏，" +
                            "您一定要退出本游戏吗？", this, 2);
                } else {
                    showExitDialog();
                }
            }



            // 按钮点击响应
            if (source == tableButtons[0]) {
                // 开始：准备
                if (gameState.sendReady()) {
                    // Starting hides the start button and sets waitingDeal, which shows the ready
                    // mark and blocks card selection. It also clears inGame, which stops the
                    // countdown display.
                    setStartVisible(false);
                    waitingDeal = true;
                    inGame = false;
                    panels.openPanel();
                }
            } else if (source == tableButtons[2]) {
                // can I pass?
                if (gameState.canPass()) {
                    tableButtons[2].visible = false;
                }
            } else if (source == tableButtons[1]) {
                // confirm to play selected cards?
                tableButtons[1].enabled = false;
                tableButtons[1].visible = false;
                cardList.deselect();
                gameState.confirmPlay();
            } else if (source == bottomButtons[0]) {
                setMenuVisible(!menuPanel.visible);
            } else if (source == bottomButtons[1]) {
                // 查看上轮出牌
                lastTrickTimer = 3;
                // Shows the last trick for about three seconds; any key press zeroes lastTrickTimer
                // and hides it sooner.
                repaint();
            } else if (source == bottomButtons[2]) {
                showScore();
            } else if (source == bottomButtons[3]) {
                // Auto-play on sets flag 1, moves focus to the cancel button at index 4 and
                // disables itself. Cancelling sets flag 0, but only while the local player's
                // playCount is under 4.
                gameState.setAutoPlayFlag(1);
                actionPanel.selectIndex(4);
                bottomButtons[3].enabled = false;
            } else if (source == bottomButtons[4]) {
                if (gameState.players[1].playCount < 4) {
                    gameState.setAutoPlayFlag(0);
                    actionPanel.selectIndex(3);
                    bottomButtons[4].enabled = false;
                }
            } else {
                return;
            }
        } else if (source == actionPanel || source == menuPanel) {
            // Select or back on the menu panel always closes the menu before the key is handled.
            if (source == menuPanel && (Component.SELECT_KEY == id || Component.BACK_KEY == id)) {
                setMenuVisible(false);
            }

            // Before the game runs, select just takes focus off the panels. During play it presses
            // the card under the list cursor.
            if (Component.SELECT_KEY == id) {
                // 选择了某张牌或某个动画
                if (!waitingDeal && !gameState.spectator) {
                    if (!gameState.gameRunning) {
                        panels.deactivate();
                    } else {
                        pressCursorCard();
                    }
                }
            } else if (Component.BACK_KEY == id) {
                // If the start, pass or play button is up, back replays key -8 through keyPressed.
                // Otherwise it presses a card with the alternate cursor mapping.
                boolean gaming = tableButtons[0].visible || tableButtons[2].visible || (tableButtons[1].visible && tableButtons[1].isShown());
                if (gaming) {
                    // 按钮可用时交给按键处理
                    keyPressed(-8);
                } else if (!waitingDeal && !gameState.spectator) {
                    pressCursorCardAlt();
                }
            }
            // After any action or menu panel event, the hint names the focused bar button. Focus
            // elsewhere clears the hint and sets hintTimer to -1.
            hintTimer = 2;
            if (actionPanel.getSelected() == bottomButtons[1]) {
                // 查看上轮出牌
                hintText = "查看上轮";
            } else if (actionPanel.getSelected() == bottomButtons[2]) {
                hintText = "查看得分";
            } else if (actionPanel.getSelected() == bottomButtons[3]) {
                hintText = "托管游戏";
            } else if (actionPanel.getSelected() == bottomButtons[4]) {
                hintText = "解除托管";
            } else {
                hintText = null;
                hintTimer = -1;
            }

        } else if (source == handPanel) {
            if (Component.SELECT_KEY == id) {
                if (gameState.gameRunning) {
                    panels.openPanel();
                }
            } else if (Component.BACK_KEY == id) {
                if (!gameState.gameRunning) {
                    panels.openPanel();
                } else {
                    panels.deactivate();
                    pressCursorCardAlt();
                }
            }
        } else if (source instanceof CardSprite) {
            // A pressed card sprite acts by the local player's state. In state 3 it asks to turn
            // the chosen card into a bright card, answered as dialog type 7. In state 1 it either
            // says to wait for this player's turn or toggles a selection.
            if (gameState.players[1].state == 3) {
                // A value above zero means a card is chosen. It is kept in selectedCard for the
                // dialog type 7 answer.
                selectedCard = gameState.getSelectedValue();
                if (selectedCard > 0) {
                    Alert a = new Alert();
                    a.show("询问", "您确实要将“" + gameState.cardName(selectedCard) + "”变成亮牌吗？",
                            this, 7);
                }
            } else if (gameState.players[1].state == 1) {
                if (turn != 1) {
                    gameState.warnNotYourTurn();
                } else {
                    // The play button is enabled exactly when toggleSelected reports a selection.
                    boolean selected = gameState.toggleSelected();
                    tableButtons[1].enabled = selected;
                }
            }
            // Id 32 has no case in repaintRegion, so the whole canvas is repainted.
            repaintRegion(32);
        }
    }

    /**
     * Counts the selected hand cards; the scan stops as soon as three selected cards are found.
     */
    public final boolean hasThreeSelected() {
        int n = 0;
        for (int i = 0; i < gameState.cards.length; ++i) {
            if (gameState.cards[i].selected) ++n;
            if (n >= 3) return true;
        }
        return false;
    }

    /**
     * Plays effect 0 only for a seated player.
     */
    public final void playSound() {
        if (!gameState.spectator) {
            Utils.playEffect(0);
        }
    }

    /**
     * Case 1 shows the new-chat marker only while the chat room is closed. Case 2 only clears
     * chatOpen.
     */
    public final void onToggle(int whichButton) {
        switch (whichButton) {
            case 1:
                // 'NEW INFO' button clicked
                if (!chatOpen) {
                    newChatShown = true;
                    repaintRegion(33);
                }
                break;
            case 2:
                // 'return' button clicked
                chatOpen = false;
                break;
        }
    }

    /**
     * Any key hides the last-trick box by zeroing lastTrickTimer before the key reaches the panels.
     */
    public final void keyPressed(int keyCode) {
        // The key code is mapped first, so the panels receive the mapped code.
        keyCode = Utils.mapKey(keyCode);
        lastTrickTimer = 0;
        panels.dispatchKey(keyCode);
    }

    public final void pointerReleased(int x, int y) {
    }

    /**
     * If chat is enabled but the midlet has not allowed it, a warning is shown, the midlet is
     * asked to enable chat, and nothing opens. Otherwise the marker is cleared and one lazily
     * created ChatRoom is shown and reused.
     */
    private final void openChat() {
        if (Utils.settings.chatEnabled) {
            if (!midlet.chatAllowed) {
                Alert a = new Alert();
                a.showWarning("聊天提示", "没有进入聊天室，聊天功能无效，请稍候再试。");
                midlet.setChatEnabled(true);
                return;
            }
            chatOpen = true;
            newChatShown = false;
            repaintRegion(33);
            if (null == chatRoom) {
                chatRoom = new ChatRoom(this, Utils.session.userName, midlet);
            }
            chatRoom.show(true);
        } else {
            Alert a = new Alert();
            a.showWarning("聊天提示", "聊天功能已被屏蔽,请在游戏设置中开启聊天功能.");
        }
    }

    /**
     * Region ids: 1 is the trick area, 31 the countdown box of the player whose turn it is, 33 the
     * 20 px new-info marker at the top right, and 35 the top two card rows. Any other id, such as
     * 2 or 32, repaints the whole canvas.
     */
    public final void repaintRegion(int id) {
        int x, y, w, h;
        x = y = w = h = 0;
        switch (id) {
            case 1:
                x = cardRects[2].x;
                y = cardRects[3].y;
                w = 32;
                h = 50;
                break;
            case 31:
                // Uses the current turn, so after turn changes this repaints only the new turn's
                // box.
                x = playerRects[turn].x;
                y = playerRects[turn].y;
                w = 35;
                h = 20;
                break;
            case 33:
                x = 208 - 20;
                y = 34;
                w = 20;
                h = 20;
                break;
            case 35:
                x = 0;
                y = 0;
                w = 208;
                h = rowHeight * 2;
                break;
            default:
                x = y = 0;
                w = 208;
                h = 208;
                break;
        }
        repaint(x, y, w, h);
    }

    /**
     * Hands of 16 or more cards use two rows: the first n - 13 cards on the upper row and the last
     * 13 on the row below it. Smaller hands use one row. Each row is centred on its own width.
     * Example with a step of 11: 26 cards give x = (208 - 143) / 2 = 32 for both rows, and 10
     * cards give x = (208 - 110) / 2 = 49.
     */
    public final void layoutCards(int n) {
        int y = 0, x = 0;
        for (int i = 0; i < n; ++i) {
            if (n >= 16) {
                if (i == 0) {
                    x = (208 - (n - 13) * (cellSize + cardGap)) / 2;
                    y = 208 - avatarHeight - 2 * lineHeight - 5;
                } else if (i == (n - 13)) {
                    x = (208 - 13 * (cellSize + cardGap)) / 2;
                    y = 208 - avatarHeight - lineHeight - 1 - 5;
                }
            } else {
                if (i == 0) {
                    x = (208 - n * (cellSize + cardGap)) / 2;
                    y = 208 - avatarHeight - lineHeight - 5;
                }
            }
            // A row wider than the screen is clamped to start at x 0.
            if (x < 0) x = 0;
            // Every laid-out card is marked not selectable.
            gameState.cards[i].selectable(false);
            gameState.cards[i].setPosition(x, y);
            x += (cellSize + cardGap);
            if (x < 0) x = 0;
        }
        repaintRegion(2);
    }

    // 绘制本轮出牌
    public final void paintTrick(Graphics g) {
        for (int i = 0; i < 8; ++i) {
            if (gameState.trickSprites[i].cardId == 108) {
                gameState.trickSprites[i].visible = false;
            } else {
                if (i % 2 == 1) {
                    gameState.trickSprites[i].setPosition(cardRects[i / 2].x + cellSize - cellSize / 3, cardRects[i / 2].y);
                } else {
                    gameState.trickSprites[i].setPosition(cardRects[i / 2].x, cardRects[i / 2].y);
                }
                gameState.trickSprites[i].visible = true;
                gameState.trickSprites[i].draw(g);
            }
        }
    }

    /**
     * Right and left seats stack bright cards downward, rowHeight - 1 apart. Bottom and top seats
     * run them rightward, smallCardWidth - 1 apart. Values with no image from cardIndex are
     * skipped.
     */
    public final void paintBrightCards(Graphics g) {
        for (int i = 0; i < 4; i++) {
            int n = gameState.players[i].brightCount;
            for (int j = 0; j < n; ++j) {
                int x, y;
                if (i == 0 || i == 2) {
                    x = brightRects[i].x;
                    y = brightRects[i].y + (rowHeight - 1) * j;
                } else {
                    x = brightRects[i].x + (smallCardWidth - 1) * j;
                    y = brightRects[i].y;
                }
                int index = cardIndex(gameState.players[i].brightCards[j]);
                if (index != -1) {
                    g.drawImage(smallCardImages[index], x, y, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Cards step by smallCardWidth - 3 px from playerPos. A card that would pass the right edge is
     * placed at x 0, one row lower.
     */
    public final void paintScoreCards(Graphics g) {
        // Also clears the top band and draws the table background just below it, before the seat
        // marks and score cards.
        g.setColor(223, 219, 99);
        g.fillRect(0, 0, 208, rowHeight * 3);
        g.drawImage(tableBackground, 0, rowHeight * 3, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < 4; i++) {
            int n = gameState.players[i].scoreCardCount;
            g.drawImage(seatImages[i], playerPos[i][0], playerPos[i][1], Graphics.LEFT | Graphics.TOP);
            for (int j = 0; j < n; ++j) {
                int x = playerPos[i][0] + seatMarkWidth + (smallCardWidth - 3) * j;
                int y = playerPos[i][1];
                if (x + smallCardWidth - 3 > 208) {
                    x = 0;
                    y += (rowHeight - 1);
                }
                g.drawImage(smallCardImages[cardIndex(gameState.players[i].scoreCards[j])],
                        x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Chooses where each seat's row of small card images starts in the three-row band at the top.
     * A seat's width is seatMarkWidth plus (smallCardWidth - 3) per card, the same step
     * paintScoreCards uses.
     */
    public final void calcCardLayout() {
        int widths[] = new int[4];
        int values[] = new int[4];
        for (int i = 0; i < 4; i++) {
            widths[i] = seatMarkWidth + gameState.players[i].scoreCardCount * (smallCardWidth - 3);
            values[i] = widths[i] * 10 + i;
        }
        gameState.sortSeats(values, 0, 3);
        // If seats 0 and 1 fit on one row and seats 2 and 3 on another, the second seat of each
        // pair goes to x 104 when both are under half width. If the first is wider than half, the
        // second follows it. Otherwise the second is right-aligned with 3 px to spare. Example:
        // widths 120 and 60 put the second at x 120; widths 80 and 120 put it at 208 - 120 - 3 =
        // 85.
        if (widths[0] + widths[1] < 208 && widths[2] + widths[3] < 208) {
            playerPos[0][0] = 0;
            if (widths[0] < 104 && widths[1] < 104) playerPos[1][0] = 104;
            else if (widths[0] > 104) playerPos[1][0] = widths[0];
            else playerPos[1][0] = 208 - widths[1] - 3;
            playerPos[2][0] = 0;
            if (widths[2] < 104 && widths[3] < 104) playerPos[3][0] = 104;
            else if (widths[2] > 104) playerPos[3][0] = widths[2];
            else playerPos[3][0] = 208 - widths[3] - 3;
            playerPos[0][1] = playerPos[1][1] = rowHeight / 4;
            playerPos[2][1] = playerPos[3][1] = rowHeight * 7 / 4;
        } else if (values[0] / 10 + values[3] / 10 < 208) {
            playerPos[values[0] % 10][0] = 0;
            playerPos[values[3] % 10][0] = values[0] / 10;
            playerPos[values[1] % 10][0] = 0;
            playerPos[values[2] % 10][0] = 0;
            playerPos[values[0] % 10][1] = 0;
            playerPos[values[3] % 10][1] = 0;
            playerPos[values[1] % 10][1] = rowHeight;
            playerPos[values[2] % 10][1] = 2 * rowHeight;
        } else if (values[0] / 10 < 208) {
            playerPos[values[0] % 10][0] = 0;
            playerPos[values[1] % 10][0] = 0;
            playerPos[values[2] % 10][0] = 0;
            playerPos[values[3] % 10][0] = values[1] / 10 < 104 ? 104 : values[1] / 10;
            playerPos[values[0] % 10][1] = 0;
            playerPos[values[1] % 10][1] = playerPos[values[3] % 10][1] = rowHeight;
            playerPos[values[2] % 10][1] = 2 * rowHeight;
        } else {
            // Otherwise the first sorted entry takes row 0, and the other three share row 2 at x
            // 0, 69 and 138.
            playerPos[values[0] % 10][0] = 0;
            playerPos[values[1] % 10][0] = 0;
            playerPos[values[2] % 10][0] = 69;
            playerPos[values[3] % 10][0] = 138;
            playerPos[values[0] % 10][1] = 0;
            playerPos[values[1] % 10][1] = rowHeight * 2;
            playerPos[values[2] % 10][1] = rowHeight * 2;
            playerPos[values[3] % 10][1] = rowHeight * 2;
        }
    }

    private final void paintLastTrick(Graphics g) {
        // Assigning the literal "" makes paintHint's identity check match, so no hint is drawn
        // over the last-trick box.
        hintText = "";
        int x = cardRects[2].x - cellSize / 2;
        int y = cardRects[3].y - lineHeight / 2 - Resources.fontHeight;
        // The box spans the trick columns, from half a cell left of the left seat's cards. With
        // cellSize 16 and cardRects[2].x 56, x is 48 and the width is 208 - 112 + 32 - 8 = 120.
        int w = 208 - 2 * cardRects[2].x + cellSize * 2 - cellSize / 2;
        int h = cardRects[1].y + lineHeight - y + lineHeight;
        drawLabel(x, y, w, h, 4, "上轮出牌：", g);

        for (int i = 0; i < 8; ++i) {
            if (gameState.lastTrickSprites[i].cardId == 108) {
                gameState.lastTrickSprites[i].visible = false;
            } else {
                if (i % 2 == 1) {
                    gameState.lastTrickSprites[i].setPosition(cardRects[i / 2].x + cellSize - cellSize / 3, cardRects[i / 2].y);
                } else {
                    gameState.lastTrickSprites[i].setPosition(cardRects[i / 2].x, cardRects[i / 2].y);
                }
                gameState.lastTrickSprites[i].visible = true;
                gameState.lastTrickSprites[i].draw(g);
            }
        }

    }

    /**
     * Draws an outer border, a blue fill, an inner border inset by borderSize and a light fill
     * inside that. The text goes 5 px in from the top-left corner in blue, 0x0000FF.
     */
    private final void drawLabel(int x, int y, int w, int h, int borderSize, String text, Graphics g) {
        g.setColor(0x6D6558);
        g.drawRoundRect(x, y, w, h, 10, 10);
        g.setColor(0x6699FF);
        g.fillRoundRect(x + 1, y + 1, w - 1, h - 1, 10, 10);
        g.setColor(0x524A40);
        g.drawRoundRect(x + borderSize, y + borderSize, w - 2 * borderSize, h - 2 * borderSize, 10, 10);
        g.setColor(0xF8F1DB);
        g.fillRoundRect(x + 1 + borderSize, y + 1 + borderSize, w - (2 * borderSize + 1), h - (2 * borderSize + 1), 10, 10);
        g.setColor(255);
        g.drawString(text, x + 5, y + 5, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the hint right-aligned 10 px from the edge, just above the bottom button bar, and
     * records its box in hintRect.
     */
    private final void paintHint(Graphics g) {
        if (hintText == null || hintText == "") return;
        Font f = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        // The box is 5 px wider and 4 px taller than the text.
        int w = f.stringWidth(hintText) + 5;
        int h = f.getHeight() + 4;
        int y = 208 - h - barButtonHeight;
        int x = 208 - w - 10;
        hintRect.x = x;
        hintRect.y = y;
        hintRect.width = w;
        hintRect.height = h;
        // The small system font stays set after the hint, but paint sets Resources.font again at
        // its start.
        g.setFont(f);
        g.setColor(0);
        g.fillRoundRect(x, y, w, h, 5, 20);
        g.setColor(0x69EA);
        g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 5, 20);
        g.setColor(0xFFFFFF);
        g.drawString(hintText, x + 3, y + 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * The default score layout is two by two: seats 0 and 1 on row 0, seats 2 and 3 on row 1,
     * split at x 104.
     */
    private final void resetLayout() {
        playerPos[0][0] = playerPos[2][0] = 0;
        playerPos[1][0] = playerPos[3][0] = 104;
        playerPos[0][1] = playerPos[1][1] = 0;
        playerPos[2][1] = playerPos[3][1] = rowHeight;
    }

    /**
     * Maps a card value to one of the 16 frames in smallCardImages. Only value % 52 matters, so
     * values 52 apart share an image. Ranks 26..38 give 0..12, and 49, 9 and 21 give 13, 14 and 15.
     * Any other value returns -1 and has no image. Example: 80 gives 28, index 2; 101 gives 49,
     * index 13.
     */
    public final int cardIndex(int value) {
        int rank = value % 52;
        if (rank >= 26 && rank <= 38) {
            return rank - 26;
        } else {
            if (rank == 49) {
                return 13;
            } else if (rank == 9) {
                return 14;
            } else if (rank == 21) {
                return 15;
            }
        }
        return -1;
    }

    /**
     * The x position is fixed at 98. The y position is three card lines and 3 px above the bottom
     * avatar's top.
     */
    public final void paintReady(Graphics g) {
        g.drawImage(readyImage, 98, (208 - avatarHeight - 3 * lineHeight - 3),
                Graphics.LEFT | Graphics.TOP);
    }

    public final void setStartVisible(boolean visible) {
        tableButtons[0].visible = visible;
        // Both setters repaint the whole canvas through id 32.
        repaintRegion(32);
    }

    public final void setPassEnabled(boolean enabled) {
        tableButtons[2].visible = enabled;
        repaintRegion(32);
    }

    /**
     * The form is built once with three items. Each call drops the third item and adds it back
     * only for a seated player, so spectators see two items. The chat item is checked when chat is
     * disabled.
     */
    private final void showSettings() {
        String[] items = {"开启声音提示", "屏蔽聊天消息", "允许旁观"};
        if (null == settingsForm) {
            settingsForm = new Form("游戏设置");
            settingsChoice = new ChoiceGroup(null, Choice.MULTIPLE, items, null);
            settingsForm.append(settingsChoice);
            settingsForm.addCommand(cancelCommand);
            settingsForm.addCommand(okCommand);
            settingsForm.setCommandListener(this);
        }
        if (settingsChoice.size() > items.length - 1)
            settingsChoice.delete(items.length - 1);
        if (!gameState.spectator) {
            settingsChoice.append("允许旁观", null);
            settingsChoice.setSelectedIndex(items.length - 1, Utils.settings.allowSpectators);
        }
        settingsChoice.setSelectedIndex(0, Settings.soundEnabled);
        settingsChoice.setSelectedIndex(1, !Utils.settings.chatEnabled);
        display.setCurrent(settingsForm);
    }

    /**
     * Chat and spectator changes reach the midlet or the server only when the value actually
     * changes. The spectator setting is read only when the third item exists.
     */
    private final void applySettings() {
        Settings.soundEnabled = settingsChoice.isSelected(0);
        boolean show = !settingsChoice.isSelected(1);
        if (Utils.settings.chatEnabled != show) {
            Utils.settings.chatEnabled = show;
            if (!show) newChatShown = false;
            midlet.setChatEnabled(show);
        }
        if (!gameState.spectator && settingsChoice.size() > 2) {
            boolean allow = settingsChoice.isSelected(2);
            if (Utils.settings.allowSpectators != allow) {
                Utils.settings.allowSpectators = allow;
                if (!gameState.spectator) {
                    gameState.players[1].allowWatch = allow ? 1 : 0;
                    gameState.sendAllowWatch(allow);
                }
            }
        }
    }

    /**
     * Creates the chat room without showing it. openChat shows it later.
     */
    private final void startChatIfEnabled() {
        if (Utils.settings.chatEnabled && chatRoom == null) {
            chatRoom = new ChatRoom(this, Utils.session.userName, midlet);
        }
    }

    public final void showConfirmButton() {
        tableButtons[1].visible = true;
    }

    public final void hideConfirmButton() {
        tableButtons[1].visible = false;
    }

    public final void hideCards() {
        // Hides all 26 hand cards. Their ids are left as they are.
        for (int j = 0; j < 26; ++j) {
            gameState.cards[j].visible = false;
        }
    }

    public final void resetCardSprites() {
        for (int i = 0; i < 8; ++i) {
            // Id 108 marks an empty slot, which paintTrick and paintLastTrick hide.
            gameState.trickSprites[i].setCardId(108);
            gameState.lastTrickSprites[i].setCardId(108);
        }
    }

    // 按经过的整秒数推进计时
    public final void onTick(long time) {
        synchronized (timeLock) {
            // The first tick after a reset only records the time.
            if (0 == lastTimeMs) lastTimeMs = time;
            long elapsed = time - lastTimeMs + residualMs;
            lastTimeMs = time;
            if (elapsed < 1000) {
                residualMs = elapsed;
                return;
            }
            // The countdown drops by n before the n ticks run. Example: countdown 1, previous time
            // 1000 with residual 300, and now 3200, give elapsed 2500, n 2 and residual 500.
            // countdown becomes -1, the first tick resets it to 60 and calls tickCountdown, and
            // the second tick sees 60.
            int n = (int) (elapsed / 1000);
            residualMs = elapsed % 1000;
            countdown -= n;
            for (int i = 0; i < n; ++i) tick();
        }
    }

    private final void tick() {
        if (countdown <= 0) {
            // Turn time is 60 seconds. GameState is told each time it runs out.
            countdown = 60;
            gameState.tickCountdown();
        }
        if (newChatShown) {
            blinkTick++;
            repaintRegion(33);
        }
        // lastTrickTimer counts down once per second while it is zero or more and stops at -1.
        // paint shows the last trick only while it is above zero.
        if (lastTrickTimer >= 0) {
            lastTrickTimer--;
            repaint();
        }
        if (inGame) {
            repaintRegion(31);
        }
        // While it is this player's turn, a new TaskThread is started every second.
        if (turn == 1) {
            new TaskThread(this, 1, null).start();
        }
    }

    /**
     * Clearing lastTimeMs makes the next onTick start a fresh measurement instead of counting the
     * time that passed before the reset.
     */
    public final void resetTimer() {
        synchronized (timeLock) {
            lastTimeMs = 0;
            residualMs = 0;
            countdown = 60;
        }
    }

    public final void paintCountdown(Graphics g) {
        // Drawn in red inside the turn seat's name box, where paint leaves out the nickname during
        // play.
        g.setColor(0xff0000);
        g.drawString(countdown + "", playerRects[turn].x, playerRects[turn].y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Key codes are after Utils.mapKey; -6 toggles the menu. The first switch applies to everyone,
     * including spectators; the second only to a seated player on this player's turn.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode = Utils.mapKey(keyCode)) {
            case -6:
                setMenuVisible(!menuPanel.visible);
                break;
            case KEY_POUND:
                Utils.settings.chatEnabled = !Utils.settings.chatEnabled;
                boolean chatEnabled = Utils.settings.chatEnabled;
                if (!chatEnabled) newChatShown = false;
                midlet.setChatEnabled(chatEnabled);
                break;
            case KEY_STAR:
                Settings.soundEnabled = !Settings.soundEnabled;
                break;
            // Any user, spectators included, can start with key 0 here. After a successful start,
            // setStartVisible(false) hides the button, so the second switch's key 0 case no longer
            // matches.
            case KEY_NUM0:
                if (tableButtons[0].enabled && tableButtons[0].visible) {
                    handPanel.remove(tableButtons[0]);
                    onButtonPressed(tableButtons[0], 1001);
                }
                break;
            case KEY_NUM6:
                openChat();
                break;
            case KEY_NUM9:
                onButtonPressed(menuButtons[4], 0);
                break;
        }
        if (gameState.spectator) return;
        if (turn == 1) {
            switch (keyCode) {
                case KEY_NUM0:    // start
                    if (tableButtons[0].enabled && tableButtons[0].visible) {
                        handPanel.remove(tableButtons[0]);
                        onButtonPressed(tableButtons[0], 1001);
                        return;
                    }
                    break;
                case KEY_NUM1:    // pass
                    if (tableButtons[2].enabled && tableButtons[2].visible) {
                        handPanel.remove(tableButtons[2]);
                        onButtonPressed(tableButtons[2], 1001);
                        return;
                    }
                    break;
                case KEY_NUM2:    // confirm selected cards to play
                    // Unlike pressing the play button, this path leaves the button shown and the
                    // list selection as they are.
                    if (tableButtons[1].enabled && tableButtons[1].visible)
                        gameState.confirmPlay();
                    break;
            }
        }
    }

    /**
     * Maps the list cursor to a hand card index. Example: cursor 10 selects card 5 and cursor 20
     * selects card 14, whereas pressCursorCardAlt maps cursor 20 to card 3.
     */
    private final void pressCursorCard() {
        int cursor = cardList.cursor;
        if (cursor > 16) {
            gameState.cards[cursor - 6].select();
        } else {
            gameState.cards[cursor / 2].select();
        }
    }

    /**
     * Cursors up to 16 map to card cursor / 2 as in pressCursorCard. Higher cursors map to (cursor
     * - 13) / 2, so cursor 17 picks card 2.
     */
    private final void pressCursorCardAlt() {
        int cursor = cardList.cursor;
        if (cursor > 16) {
            gameState.cards[(cursor - 13) / 2].select();
        } else {
            gameState.cards[cursor / 2].select();
        }
    }

    // 切换功能菜单与底部按钮栏的显示
    public final void setMenuVisible(boolean visible) {
        // The menu and the action bar are never shown together. Focus moves to the first button of
        // whichever one becomes visible.
        menuPanel.visible = visible;
        for (int i = 0; i < menuButtons.length; ++i) {
            menuButtons[i].visible = visible;
        }
        actionPanel.visible = !visible;
        if (visible) {
            menuButtons[0].focus();
        } else {
            bottomButtons[0].focus();
        }
        repaint();
    }

    public final void showMessage(String info) {
        // The table is left before the alert appears, and the alert is shown over the midlet
        // rather than this canvas.
        leaveTable(true);
        Alert a = new Alert();
        a.show("提示", info, midlet);
    }

    public final void paintBlinkArrows(Graphics g) {
        // The loop runs only for index 1, the play button. The blinking frame 0 or 1 sits over a
        // 24 px wide arrow pair centred 16 px above the button, and frame 3 is drawn 15 px to its
        // right.
        for (int i = 1; i < 2; ++i) {
            if (tableButtons[i].isShown()) {
                int x = tableButtons[i].x() + (tableButtons[i].width() - 24) / 2;
                int y = tableButtons[i].y() - 16;
                g.drawImage(arrowImages[arrowBlink ? 1 : 0], x, y, Graphics.LEFT | Graphics.TOP);
                g.drawImage(arrowImages[i + 2], x + 15, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    //taskGroup execution
    public final void onTimerTask(int taskId, Object data) {
        if (taskId == 1) {
            try {
                // Sleeps 500 ms on the calling thread before flipping the arrow frame.
                Thread.sleep(500);
            } catch (InterruptedException ie) {
            }
            arrowBlink = !arrowBlink;
            repaint();
        }
    }

    public final void showScore() {
        String msg = "";
        String pos = null;
        // Seats 0 to 3 are labelled right, bottom, left and top. Entries are separated by a blank
        // line, with none after the last.
        for (int i = 0; i < 4; ++i) {
            switch (i) {
                case 0:
                    pos = "右：";
                    break;
                case 1:
                    pos = "下：";
                    break;
                case 2:
                    pos = "左：";
                    break;
                case 3:
                    pos = "上：";
                    break;
            }
            msg += pos + gameState.players[i].nickname + "\n得分：" + gameState.players[i].score;
            if (i != 3) msg += "\n \n";
        }
        Alert a = new Alert();
        a.showNotice("游戏得分", msg);
    }

}
