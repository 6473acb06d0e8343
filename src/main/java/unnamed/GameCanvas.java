package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import midlet.AppMid;

public final class GameCanvas extends Canvas implements Runnable {

    //状态
    public static byte screenState;
    private boolean inTransition;
    /** 是否从存档读取 */
	public static boolean needReload;

    /**
     * The screen that pause, exit confirm and the service screens return to. setScreen and
     * startScreen set it.
     */
    private static byte returnScreen;
    //图
    private MenuScreen menuScreen;
    private SplashScreen splashScreen;
    public Loader sound;

    public  Camera player;
    public  Hero[]  heroes = new Hero[2];

    private ShopScreen shopScreen;
    public Vector items;

	public Image[] equipIcons = new Image[47];
    public Image[] choiceIcons = new Image[9];
    public Image[] skillIcons = new Image[12];

    public  FightScene fight;

    public static GameCanvas instance;

    private static Image recordBg;
    public static Image bannerImage;

    // 变量
    private static short[] counters;
    private static short[] slotCounters;

    private static StringBuffer messageText;
    private static StringBuffer scrollText;
    public static int messageTimer;
    private static int scrollTimer;


    //按键
    public static boolean upKey;
    public static boolean downKey;
    public static boolean leftKey;
    public static boolean rightKey;
    public static boolean fireKey;
    public static boolean anyKey;
    public static boolean softKeyLeft;
    public static boolean softKeyRight;
    public static boolean key0;
    public static boolean key1;
    public static boolean key3;
    public static boolean key7;
    public static boolean key9;

    // 特权选项名称
    private static final String[] hintTexts = new String[]{"不遇敌", "购买银两", "双倍经验", "立刻回城"};
    
    private static boolean toggleUnlocked;
    private static boolean recallOwned;
    private static boolean doubleExpOwned;
    private static boolean soundOn;

    private static byte dayCount;
    private byte menuMode;
    private TextBox textBox;
    private String[] optionLabels;
    /**
     * Each group is a left, middle and right label for drawBottomBar. setOptionGroup only selects
     * groups 0–2.
     */
    private static String[][] optionGroups = new String[][]{{"菜单", "0键回城", "任务"}, {"确定", "0键换人", "返回"},
                                                     {"确定", "", "返回"}, {"任务", "0键回城", "菜单"}, {"返回", "0键换人", "确定"}, {"返回", "", "确定"}};
    private Image cgImage;
    private TextBox endingText;
    public  TextBox popupBox;

    private String[] actionNames = new String[]{
            "接受任务", "接受治疗", "购买", "贩卖", "强化装备", "离开", "完成任务", "存储游戏"
    };
    /**
     * Rows are indexed by subMenu. Each row lists actionNames indexes, and the cursor must stay
     * within the row's length. Row 2 is empty.
     */
    private byte[][] actionMap = new byte[][]{
            {0, 5}, {1, 5}, {}, {2, 3, 5}, {2, 3, 5}, {2, 3, 5}, {4, 5}
    };
    //NPC交互子菜单
    public static int subMenu = 3;
    private int cursorRow;
    private int cursorCol;
    private static String toastLine1;
    private static String toastLine2;
    private static String toastLine3;
    private static int toastTimer;
    private Image missionImage;
    private boolean askOverwrite;
    private boolean viewingSave;
    //数据
    private static int[] rankQuestCounts = {1, 11, 16, 17, 28};
    //菜单用主页面
    private static String[] statLabels = {"经验:", "金币：", "物品："};
    private TextBox confirmBox;
    private int menuPage;
    private int subPage;
    private int heroIndex;
    private int itemIndex;
    private Image[] pageImages;
    private Item selectedItem;
    private byte itemAction;
    private String[] pauseLabels = new String[]{"暂停中", "继续", "退出", "确认退出？"};
    private long frameStart;
    private long frameElapsed;
	public static int blinkTick = 0;
    private String pendingName;
    private static int lineWidth;
    private static int lineX;
    private static TextBox messageBox;
    private static int scrollWidth;
    private static String dialogTitle;
    private static int dialogTimer;
    private static boolean dialogShowFace;
    static Vector messages = new Vector();
    static TextBox dialogBox;
    private byte saveSlot;
    private int[] locationIds = new int[2];
    private int[] slotLevels = new int[4];
    private boolean[] saveExists = new boolean[2];
    private String timeStr0;
    private String timeStr1;
    /**
     * 存放解码后的文本
     */
    private static String[] stringTable = new String[20];
    /**
     * Its size must match the length of the bundled resource. loadResources replaces it with the
     * decrypted body and then sets it to null.
     */
    private static byte[] payload = new byte[3213];
    private int introCount = 0;

    static {
        // Runs once when the class loads, before either constructor. The resource must be exactly
        // as long as payload (3213 bytes) for the later length-based checks to line up.
        byte[] buffer = new byte[3213];
        try {
            Class cls = "".getClass();
            // String's class is used only as an anchor for an absolute resource path. The leading
            // slash makes the lookup start from the root of the jar.
            InputStream stream = (InputStream) cls.getResourceAsStream("/_bb");
            // A single read may return fewer bytes than requested, and then the tail of payload
            // stays zero. A missing resource throws here, the empty catch swallows it, and payload
            // stays all zeros, which decryptPayload rejects at its first-byte check since
            // magicByte is 2.
            stream.read(payload);
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * 线程休眠时间间隔
     */
    private int frameDelay;
    /**
     * 最大值
     */
    private long maxTicks;
    /**
     * 累计MS数
     */
    private static long ticks;
    /**
     * Midlet对象
     */
    private static MIDlet midlet;
    /**
     * 启动画面图
     */
    private Image splashImage;
    /**
     * 魔数
     */
    private byte magicByte = 2;
    private final byte[] rc4Box = new byte[256]; // RC4 S 表
    private int rc4I; // RC4 i 指针
    private int rc4J; // RC4 j 指针
    // SimpleSHA1 状态
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    private long sha1Count;
    private int sha1BufLen;
    private byte[] sha1Buf;
    private int[] sha1Words;
    private static int runState = 0;
    private static int checksum0 = -282501177;
    private static long checksum1 = 1181748058L;
    private static int checksum2 = -1620181059;
    private static long checksum3 = 3173054L;
    private static int checksum4 = -2105965903;
    private static long checksum5 = 420516988L;
    private static int checksum6 = -1882539868;
    private static long checksum7 = -1480140048L;
    private static int checksum8 = -1312988850;
    private static long checksum9 = -624049017L;
    private static int checksum10 = 337966546;
    private static long checksum11 = 3172254L;
    private static int checksum12 = -1938690742;
    private static long checksum13 = 1402502940L;
    private static int checksum14 = -1484669029;
    private static long checksum15 = 995417835L;
    private static int checksum16 = 815846602;
    private static long checksum17 = 995417835L;
    private static int checksum18 = 285017570;
    private static long checksum19 = -282501177L;
    /**
     * 构造函数
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
        LoadingBar.getInstance();
        // The service text box is built up front so that screen 21 has a box even before
        // startScreen replaces it. menuMode is 0 at this point.
        this.textBox = new TextBox(GameData.serviceMessages[this.menuMode], 40, 40, 160, 15119972, this);
        this.sound = Loader.getInstance();
        this.splashScreen = new SplashScreen(this);
        this.menuScreen = new MenuScreen(this);
        this.loadIcons();
        this.items = new Vector();
        messageText = new StringBuffer();
        scrollText = new StringBuffer();
        slotCounters = new short[2];
        counters = new short[23];
        (new Thread(this)).start();
        // The game thread is already running at this point, while the images and saves below are
        // still loading.
        recordBg = Ui.loadImage("/ui/ui5_3");
        bannerImage = Ui.loadImage("/ui/xg");
        this.loadAllSaves();
        RecordStore store = null;
        try {
            // The settings record holds dayCount, the double-exp flag, the recall flag, the
            // toggle-unlocked flag and the toggle state, in that order. The order must match
            // saveSettings. An empty store leaves every value at its default: 0 and false.
            store = RecordStore.openRecordStore("sms", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
            } else {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(byteStream);
                dayCount = in.readByte();
                doubleExpOwned = in.readBoolean();
                recallOwned = in.readBoolean();
                toggleUnlocked = in.readBoolean();
                soundOn = in.readBoolean();
                byteStream.close();
                in.close();
                store.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("load main rms error!");
        }

        // instance is set last, so static helpers that pass instance see null until construction
        // completes.
        instance = this;
    }

    /**
     * Rebuilds the play session. Counters and items are cleared before loadGame, so loaded items
     * are not appended to stale ones.
     */
    public final void resetGame() {
        this.splashScreen = null;
        this.player = null;
        System.gc();

        int i;
        for (i = 0; i < slotCounters.length; ++i) {
            slotCounters[i] = 0;
        }

        for (i = 0; i < counters.length; ++i) {
            counters[i] = 0;
        }

        this.items = new Vector();

        // Reads the saved inventory only when needReload is set.
        this.loadGame(needReload);
        this.loadAllSaves();
        this.setScreen((byte) 3);
        // Camera is built after the items are loaded, and needReload is cleared only afterward, so
        // code run during construction can still tell a load from a new game.
        this.player = new Camera(this, this.heroes);
		needReload = false;
        this.sound.playTrack(1);
    }

    /**
     * 获取Camera对象
     */
    public final Camera getPlayer() {
        return this.player;
    }
    /**
     * 在背包中查找道具
     */
    public final Item findItem(int itemType) {
        // Returns the first item with that type, or null if the bag holds none.
        Item item = null;

        for (int i = 0; i < this.items.size(); ++i) {
            item = (Item) this.items.elementAt(i);
            if (item.type == itemType) {
                return item;
            }
        }
        return null;
    }

    private void loadIcons() {
        // Icons are cut from one row of 16x16 cells, cell i at x = i * 16, so this sheet must be
        // at least 47 * 16 = 752 px wide. A cell outside the sheet makes createImage throw.
        Image sheet = Ui.loadImage("/ui/equip");

        int i;
        for (i = 0; i < this.equipIcons.length; ++i) {
            this.equipIcons[i] = Image.createImage(sheet, i << 4, 0, 16, 16, 0);
        }

        sheet = Ui.loadImage("/skill/skill_icon");

        for (i = 0; i < this.skillIcons.length; ++i) {
            this.skillIcons[i] = Image.createImage(sheet, i << 4, 0, 16, 16, 0);
        }

        sheet = Ui.loadImage("/obj/choice");
        // Cuts a 40x40 sheet into nine frame pieces. The corners (0, 2, 6, 8) are 16x16, the edges
        // (1, 3, 5, 7) are 8 px thick, and the centre (4) is 8x8. drawTiledFrame receives the
        // pieces in this order.
        this.choiceIcons[0] = Image.createImage(sheet, 0, 0, 16, 16, 0);
        this.choiceIcons[1] = Image.createImage(sheet, 16, 0, 8, 16, 0);
        this.choiceIcons[2] = Image.createImage(sheet, 24, 0, 16, 16, 0);
        this.choiceIcons[3] = Image.createImage(sheet, 0, 16, 16, 8, 0);
        this.choiceIcons[4] = Image.createImage(sheet, 16, 16, 8, 8, 0);
        this.choiceIcons[5] = Image.createImage(sheet, 24, 16, 16, 8, 0);
        this.choiceIcons[6] = Image.createImage(sheet, 0, 24, 16, 16, 0);
        this.choiceIcons[7] = Image.createImage(sheet, 16, 24, 8, 16, 0);
        this.choiceIcons[8] = Image.createImage(sheet, 24, 24, 16, 16, 0);
    }

    public static final void clearKeys() {
        // Most input is handled as one-shot presses. The update loop calls this after acting, so a
        // held key is not handled again on the next frame.
        leftKey = rightKey = upKey = downKey = fireKey = anyKey = false;
        softKeyLeft = softKeyRight = false;
        key1 = key3 = key7 = key9 = key0 = false;
    }

    // phones map 2, 4, 6, 8 and 5 to the game actions; the host maps only its arrow and select keys
    public final int getGameAction(int keyCode) {
        // ASCII '2', '4', '6', '8' and '5' are mapped here on every device. Any other code goes to
        // the platform mapping.
        switch (keyCode) {
            case 50:
                return UP;
            case 52:
                return LEFT;
            case 54:
                return RIGHT;
            case 56:
                return DOWN;
            case 53:
                return FIRE;
        }
        return super.getGameAction(keyCode);
    }

    public final void keyPressed(int keyCode) {
        anyKey = true;
        switch (keyCode) {
            // -7 and -6 are handled as the right and left soft keys. The left soft key also counts
            // as fire, so confirming works from either key.
            case -7:
                softKeyRight = true;
                break;

            case -6:
                softKeyLeft = true;
                fireKey = true;
                break;

            // '#' and '*' are ignored, and they still set anyKey above.
            case 35:
                break;

            case 42:
                break;

            case 48:
                key0 = true;
                break;

            case 49:
                key1 = true;
                break;

            case 55:
                key7 = true;
                break;

            case 57:
                key9 = true;
                break;

            case 51:
                key3 = true;
                break;

            default:
                // Digit keys not listed above, including 2, 4, 5, 6 and 8, reach the direction
                // flags through getGameAction. The numbers are the Canvas UP, LEFT, RIGHT, DOWN
                // and FIRE action constants.
                switch (this.getGameAction(keyCode)) {
                    case 1:
                        upKey = true;
                        break;

                    case 2:
                        leftKey = true;
                        break;

                    case 5:
                        rightKey = true;
                        break;

                    case 6:
                        downKey = true;
                        break;

                    case 8:
                        fireKey = true;
                }
        }
    }

    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -7:
                softKeyRight = false;
                break;

            case -6:
                softKeyLeft = false;
                fireKey = false;
                break;

            case 49:
                key1 = false;
                break;

            case 51:
                key3 = false;
                break;

            case 55:
                key7 = false;
                break;

            case 57:
                key9 = false;
                break;

            case 48:
                key0 = false;
        }

        // Unlike keyPressed, release runs both switches for every key, so releasing '5' clears
        // fire through its game action.
        switch (this.getGameAction(keyCode)) {
            case 1:
                upKey = false;
                break;

            case 2:
                leftKey = false;
                break;

            case 5:
                rightKey = false;
                break;

            case 6:
                downKey = false;
                break;

            case 8:
                fireKey = false;
        }

        // Fire and the soft keys are not part of this check. Releasing any key clears anyKey once
        // no direction or tracked digit is still down.
        if (!upKey && !downKey && !leftKey && !rightKey && !key1 && !key3 && !key7 && !key9 && !key0) {
            anyKey = false;
        }
    }

    public final void paint(Graphics graphics) {
        // Until the splash phase ends, only the decrypted splash image is drawn, centred on a
        // black screen. Anchor 3 is HCENTER | VCENTER.
        if (runState < 1) {
            // While the splash is up, each paint decodes one more stringTable entry, so twenty
            // paints decode all twenty. Each entry is decoded at most once because introCount
            // stops at 20. An entry not reached before runState turns 1 keeps its loaded form.
            if (this.introCount < 20) {
                stringTable[this.introCount] = this.decodeText(stringTable[this.introCount]);
                ++this.introCount;
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(16777215);
            if (this.splashImage != null) {
                graphics.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            }
        } else {
            // Everything after the splash uses a fixed 240x320 layout regardless of the real
            // canvas size.
            graphics.setFont(GameData.smallFont);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(-1);
            // The loading bar replaces every screen and overlay while it is active.
            if (LoadingBar.getInstance().isActive()) {
                LoadingBar.getInstance().drawProgress(graphics, 280);
                return;
            }
            // Screen codes: 0 splash, 1 loader, 2 title menu, 3 world, 4 game over, 5 character
            // menu, 7 pause, 9 exit confirm, 10 shop, 11 fight, 12 NPC menu, 13 quest list, 14
            // save, 15 return to village, 16 tips, 17 story, 18 ending, 19 skill prompt, 20
            // privileges, 21–23 service confirm, sending and result.
            switch (screenState) {
                case 0:
                    this.splashScreen.paint(graphics);
                    break;
                case 1:
                    Loader.draw(graphics);
                    break;
                case 2:
                    this.menuScreen.paint(graphics);
                    break;
                case 3:
                    this.drawWorld(graphics);
                    break;
                case 4:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    Ui.drawScrollingText(graphics, "游戏结束！", GameData.rowCapacity, 5, 320 / GameData.fontHeight - 1, true);
                    Ui.drawScrollingText(graphics, "按任意键返回主菜单", 10, 300, 1, false);
                    break;
                case 5: {
                    // 角色信息
                    Hero hero = this.heroes[this.heroIndex];
                    NumberDrawer drawer = new NumberDrawer(0, 0);
                    switch (this.menuPage) {
                        case 0: // 查看属性面板
                            switch (this.subPage) {
                                case 0: // 全队列表界面
                                    graphics.drawImage(this.pageImages[0], 120, 160, 3);
                                    graphics.setColor(-1);
                                    for (int i = 0; i < this.heroes.length; ++i) {
                                        Hero member = this.heroes[i];
                                        drawer.value = member.hp;
                                        drawer.setPosition(112, 97 + i * 54);
                                        drawer.draw(graphics);
                                        drawer.value = member.attack;
                                        drawer.setPosition(112, 97 + i * 54 + 14);
                                        drawer.draw(graphics);
                                        drawer.value = member.hitRate;
                                        drawer.setPosition(112, 97 + i * 54 + 28);
                                        drawer.draw(graphics);
                                        drawer.value = member.mp;
                                        drawer.setPosition(175, 97 + i * 54);
                                        drawer.draw(graphics);
                                        drawer.value = member.defense;
                                        drawer.setPosition(175, 97 + i * 54 + 14);
                                        drawer.draw(graphics);
                                        drawer.value = member.agility;
                                        drawer.setPosition(175, 97 + i * 54 + 28);
                                        drawer.draw(graphics);
                                    }
                                    graphics.setColor(15119972);
                                    // 选中框
                                    graphics.drawRect(72, 89 + this.heroIndex * 54, 128, 47);
                                    drawer.value = this.player.gold;
                                    drawer.setValue(this.player.gold, 100, 232, 3);
                                    drawer.setPosition(100, 232);
                                    drawer.draw(graphics); // 金币
                                    break;
                                case 1: // 单人界面 基本属性
                                    hero.draw(graphics, this.pageImages, drawer);
                                    break;
                            }
                            break;
                        case 1: // 装备
                            hero.drawEquipment(graphics, this.pageImages, drawer);
                            break;
                        case 2: // 技能列表
                            hero.draw(graphics, this.pageImages, this.skillIcons, drawer);
                            break;
                        case 3: { // 背包
                            graphics.drawImage(this.pageImages[0], 120, 160, 3);
                            // 获取背包物品
                            Item[] bag;
                            if ((bag = this.getBackpackItems()) != null) {
                                // Shows a window of 3 rows that keeps the selection on the last
                                // row once it passes row 2. With 5 items and itemIndex 4 the
                                // window is 2..4 with the highlight on row 2. With itemIndex 1 it
                                // is 0..2. Because itemIndex <= length - 1, first + 3 never
                                // exceeds the bag length.
                                int first = this.itemIndex > 2 ? this.itemIndex - 2 : 0;
                                // 每页显示3格
                                int last = bag.length >= 3 ? first + 3 : bag.length;
                                // 选中框
                                Ui.drawRoundPanel(graphics, 73, 93 + (this.itemIndex - first) * 24, 70, 20);

                                for (int i = first; i < last; ++i) {
                                    Item item = bag[i];
                                    item.drawLabel(graphics, 108, 112 + (i - first) * 24);
                                    item.drawIcon(graphics, 51, 94 + (i - first) * 24);
                                    graphics.setColor(15119972);
                                    graphics.drawString((new StringBuffer()).append(item.count).toString(), 162, 112 + (i - first) * 24, 33);
                                }

                                bag[this.itemIndex].drawDescription(graphics, 192);
                                Ui.drawProgressBar(graphics, 188, 97, 5, 62, this.itemIndex, bag.length - 1);
                                // itemAction 1 shows the use/discard choice, with cursorRow 0 as
                                // use. itemAction 2 adds the target-hero choice, with cursorCol as
                                // the hero.
                                if (this.itemAction >= 1) {
                                    graphics.drawImage(this.pageImages[1], 240 - this.pageImages[1].getWidth() - this.pageImages[4].getWidth() - 5, 186, 20);
                                    if (this.cursorRow == 0) {
                                        graphics.drawImage(this.pageImages[2], 118, 201, 20);
                                    } else {
                                        graphics.drawImage(this.pageImages[3], 119, 222, 20);
                                    }

                                    if (this.itemAction == 2) {
                                        graphics.drawImage(this.pageImages[4], 240 - this.pageImages[4].getWidth() - 5, 186, 20);
                                        if (this.cursorCol == 0) {
                                            graphics.drawImage(this.pageImages[5], 186, 201, 20);
                                        } else {
                                            graphics.drawImage(this.pageImages[6], 187, 222, 20);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 4: // 任务
                            graphics.drawImage(this.pageImages[0], 120, 160, 3);
                            if (this.player.quest != null) {
                                this.player.quest.drawIcon(graphics, 120, 88);
                                this.player.quest.drawProgress(graphics, 40, 110);
                            } else {
                                Ui.drawText(graphics, "没有接受任务！", 120, 160, 17);
                            }
                            break;
                        case 5: { // 设置
                            graphics.drawImage(this.pageImages[0], 120, 160, 3);
                            // 获取按钮长宽
                            int buttonWidth = this.pageImages[1].getWidth();
                            // The button sheet stacks 4 equal slices vertically, and rows are
                            // spaced slice height + 5 px apart from y = 101.
                            int buttonHeight = this.pageImages[1].getHeight() / 4;

                            // Row 2 is the music toggle, drawn from its own 4-slice sheet: on,
                            // off, on selected, off selected.
                            if (this.sound.isMusicOn()) {
                                Ui.drawClippedImage(graphics, this.pageImages[2], 79, 101 + 2 * (buttonHeight + 5), 0, 0, buttonWidth, buttonHeight);
                            } else {
                                Ui.drawClippedImage(graphics, this.pageImages[2], 79, 101 + 2 * (buttonHeight + 5), 0, buttonHeight, buttonWidth, buttonHeight);
                            }
                            // 绘制选中图标
                            if (this.cursorRow < 2) {
                                // Rows 0 and 1 use slices 0 and 1, and rows 3 and 4 use slices 2
                                // and 3, because row 2 is drawn from the toggle sheet. For
                                // example, cursorRow 4 uses slice 3.
                                Ui.drawClippedImage(graphics, this.pageImages[1], 79, 101 + this.cursorRow * (buttonHeight + 5), 0, this.cursorRow * buttonHeight, buttonWidth, buttonHeight);
                            } else if (this.cursorRow > 2) {
                                Ui.drawClippedImage(graphics, this.pageImages[1], 79, 101 + this.cursorRow * (buttonHeight + 5), 0, (this.cursorRow - 1) * buttonHeight, buttonWidth, buttonHeight);
                            } else {
                                if (this.sound.isMusicOn()) {
                                    Ui.drawClippedImage(graphics, this.pageImages[2], 79, 101 + 2 * (buttonHeight + 5), 0, buttonHeight * 2, buttonWidth, buttonHeight);
                                } else {
                                    Ui.drawClippedImage(graphics, this.pageImages[2], 79, 101 + 2 * (buttonHeight + 5), 0, buttonHeight * 3, buttonWidth, buttonHeight);
                                }
                            }
                            if (this.subPage == 1) {
                                // 存档界面
                                this.drawSaveSlotInfo(graphics);
                            }
                            break;
                        }
                    }
                    break;
                }
                // Pause and exit confirmation return early, so no toast, message, dialog or bottom
                // bar is drawn over them.
                case 7:
                    Ui.drawWrappedText(graphics, this.pauseLabels[0], 3, 160);
                    Ui.drawText(graphics, this.pauseLabels[1], 0, 320, 36);
                    Ui.drawText(graphics, this.pauseLabels[2], 240, 320, 40);
                    return;
                case 9:
                    Ui.drawWrappedText(graphics, this.pauseLabels[3], 5, 160);
                    Ui.drawConfirmBackButtons(graphics);
                    return;
                case 10:
                    this.drawWorld(graphics);
                    this.shopScreen.render(graphics);
                    break;
                case 11:
                    this.fight.paint(graphics);
                    break;
                case 12:
                    this.drawSubMenu(graphics);
                    break;
                case 13:// 任务选择界面
                    this.drawQuestList(graphics);
                    break;
                case 14:// 存档界面
                    this.drawWorld(graphics);
                    if (this.viewingSave) {
                        graphics.drawImage(recordBg, 120, 160, 3);
                        Ui.drawRoundPanel(graphics, 47, 94 + this.cursorRow * 78, 146, 64);
                        if (this.saveExists[0]) {
                            graphics.setColor(15119972);
                            graphics.drawString((new StringBuffer()).append("地点：").append(GameData.floorNames[this.locationIds[0]]).toString(), 51, 100, 20);
                            graphics.drawString((new StringBuffer()).append("力士:").append(this.slotLevels[0]).append(" 巫师:").append(this.slotLevels[1]).toString(), 51, 120, 20);
                            graphics.drawString((new StringBuffer()).append("时间：").append(this.timeStr0).toString(), 54, 140, 20);
                        } else {
                            graphics.setColor(15119972);
                            graphics.drawString("无存档", 54, 100, 20);
                        }

                        if (this.saveExists[1]) {
                            graphics.setColor(15119972);
                            graphics.drawString((new StringBuffer()).append("地点：").append(GameData.floorNames[this.locationIds[1]]).toString(), 51, 176, 20);
                            graphics.drawString((new StringBuffer()).append("力士:").append(this.slotLevels[2]).append(" 巫师:").append(this.slotLevels[3]).toString(), 51, 196, 20);
                            graphics.drawString((new StringBuffer()).append("时间：").append(this.timeStr1).toString(), 51, 216, 20);
                        } else {
                            graphics.setColor(15119972);
                            graphics.drawString("无存档", 54, 176, 20);
                        }
                    } else {
                        Ui.drawTiledFrame(graphics, this.choiceIcons, 70, 70, 100, 2 * GameData.fontHeight);
                        graphics.setColor(15119972);
                        graphics.drawString(this.actionNames[7], 120, 80, 17);
                        graphics.drawString(this.actionNames[5], 120, 95, 17);
                        Ui.drawArrow(graphics, 240 - GameData.smallFont.stringWidth(this.actionNames[7]) - 20 >> 1, 170 + this.cursorRow * 30 >> 1, 3);
                    }

                    if (this.askOverwrite) {
                        Ui.drawTiledFrame(graphics, this.choiceIcons, 40, 120, 160, 56);
                        Ui.drawText(graphics, "是否要覆盖记录？", 120, 130, 17);
                    }
                    break;
                case 15:
                    this.drawWorld(graphics);
                    Ui.drawTiledFrame(graphics, this.choiceIcons, 40, 120, 160, 4 * GameData.fontHeight);
                    Ui.drawText(graphics, "是否要返回村庄？", 120, 130, 17);
                    Ui.drawConfirmBackButtons(graphics);
                    break;
                case 16:
                    this.drawWorld(graphics);
                    Ui.drawTiledFrame(graphics, this.choiceIcons, 20, 55, 200, this.popupBox.lineCount * GameData.fontHeight);
                    this.popupBox.draw(graphics);
                    break;
                case 17:
                    this.drawWorld(graphics);
                    this.drawTextPanel(graphics, dialogTitle, dialogBox);
                    if (dialogShowFace) {
                        graphics.drawImage(Ui.pressImage, 220 + blinkTick % 3, 300 + blinkTick % 3, 20);
                    }
                    break;
                case 18:
                    switch (this.cursorRow) {
                        case 0: { // 通关CG界面
                            System.out.println("1111111111");
                            // The CG sheet holds 3 frames side by side, and only the middle one is
                            // shown. For a 360-px sheet, frameWidth is 120, the clip spans x
                            // 60..180, and the image is drawn at x = -60, so source x 120..240
                            // shows through.
                            int frameWidth = this.cgImage.getWidth() / 3;
                            graphics.setClip(240 - frameWidth >> 1, 0, frameWidth, this.cgImage.getHeight());
                            graphics.drawImage(this.cgImage, (240 - frameWidth >> 1) - frameWidth, 0, 0);
                            graphics.setClip(0, 0, 240, 320);
                            this.endingText.drawTyped(graphics);
                            // blinkTick is reset when the last character starts typing. The ending
                            // moves to row 1 when the text is complete and exactly 20 loop ticks
                            // have passed.
                            if (this.endingText.charIndex == this.endingText.text.length() - 1) {
                                blinkTick = 0;
                            }
                            if (this.endingText.charIndex == this.endingText.text.length() && blinkTick == 20) {
                                this.cursorRow = 1;
                            }
                            break;
                        }
                        case 1: // 游戏结束界面
                            Ui.drawText(graphics, "游戏结束", 120, 160, 17);
                            Ui.drawText(graphics, "按任意键返回标题", 120, 320, 33);
                            break;
                    }
                    break;
                case 19:
                    this.drawWorld(graphics);
                    Ui.drawTiledFrame(graphics, this.choiceIcons, 40, 120, 160, (dialogBox.lineCount + 1) * GameData.fontHeight);
                    dialogBox.draw(graphics);
                    Ui.drawConfirmBackButtons(graphics);
                    break;
                case 20:
                    this.drawSettings(graphics);
                    break;
                case 21:
                    Ui.drawTiledFrame(graphics, this.choiceIcons, 30, 30, 180, this.textBox.lineCount * GameData.fontHeight);
                    this.textBox.draw(graphics);
                    Ui.drawConfirmBackButtons(graphics);
                    break;
                case 22:
                    Ui.drawText(graphics, "正在发送...", 120, 160, 17);
                    break;
                case 23:
                    Ui.drawTiledFrame(graphics, this.choiceIcons, 30, 30, 180, this.textBox.lineCount * GameData.fontHeight);
                    this.textBox.draw(graphics);
                    Ui.drawConfirmBackButtons(graphics);
            }

            if (toastTimer > 0) {
                // Up to three toast lines are drawn, and null lines take no space, so the lines
                // never leave gaps.
                if (toastTimer > 0) {
                    Ui.drawTiledFrame(graphics, this.choiceIcons, 40, 80, 160, 160);
                    graphics.setColor(15119972);
                    int line = 0;
                    if (toastLine1 != null) {
                        graphics.drawString(toastLine1, 45, 90 + 0 * (GameData.fontHeight + 2), 20);
                        ++line;
                    }

                    if (toastLine2 != null) {
                        graphics.drawString(toastLine2, 45, 90 + line * (GameData.fontHeight + 2), 20);
                        ++line;
                    }

                    if (toastLine3 != null) {
                        graphics.drawString(toastLine3, 45, 90 + line * (GameData.fontHeight + 2), 20);
                    }

                    // The toast counts down once per paint, not per update, and its lines are
                    // cleared when it reaches 0.
                    if (toastTimer > 0) {
                        --toastTimer;
                        if (toastTimer == 0) {
                            toastLine1 = null;
                            toastLine2 = null;
                            toastLine3 = null;
                            toastTimer = 0;
                        }
                    }
                }
            }

            // A new message is only taken from the queue once the previous one has expired. The
            // frame that takes it draws nothing; drawing starts on the next paint.
            if (messageTimer <= 0) {
                if (messages.size() > 0) {
                    String message = (String) messages.elementAt(0);
                    messages.removeElementAt(0);
                    int boxWidth;
                    // The box width adds one full-width character of padding and is capped at 220.
                    // When the width is not capped, the frame width stays the bare text width.
                    if ((boxWidth = GameData.smallFont.stringWidth(message) + GameData.smallFont.stringWidth("你")) > 220) {
                        lineWidth = boxWidth = 220;
                    } else {
                        lineWidth = GameData.smallFont.stringWidth(message);
                    }

                    lineX = 240 - lineWidth >> 1;
                    messageBox = new TextBox(message, lineX, 50, boxWidth, 2007100, instance);
                    // Shows for 2 paints per character. A 6-character message lasts 12 paints.
                    messageTimer = message.length() << 1;
                }
            } else {
                graphics.setClip(0, 0, 240, 320);
                if (messageTimer > 0) {
                    --messageTimer;
                }

                Ui.drawTiledFrame(graphics, this.choiceIcons, 240 - lineWidth >> 1, 43, lineWidth, messageBox.lineCount * GameData.fontHeight);
                messageBox.draw(graphics);
                graphics.setClip(0, 0, 240, 320);
            }

            if (scrollTimer > 0) {
                graphics.setClip(0, 0, 240, 320);
                int charsPerLine = GameData.rowCapacity - 5;
                // Line count rounds up. 23 characters at 10 per line gives 3 lines.
                int lines = scrollText.length() % charsPerLine != 0 ? scrollText.length() / charsPerLine + 1 : scrollText.length() / charsPerLine;
                int textHeight = lines * GameData.fontHeight;
                // Shifts and subtractions parse as (320 - textHeight + 120) >> 2. A 48-px text
                // block gives (440 - 48) / 4 = 98.
                int textTop = 320 - textHeight + 120 >> 2;
                if (scrollTimer > 1) {
                    --scrollTimer;
                } else {
                    // When the timer reaches its last tick, the clip narrows by 60 px per paint
                    // until nothing is left.
                    scrollWidth -= 60;
                    if (scrollWidth < 0) {
                        scrollWidth = 0;
                        scrollTimer = 0;
                    }
                }

                int frameWidth = 0;
                if (lines == 1) {
                    frameWidth = GameData.smallFont.stringWidth(messageText.toString());
                } else {
                    frameWidth = GameData.charWidth * charsPerLine;
                }

                Ui.drawTiledFrame(graphics, this.choiceIcons, 240 - frameWidth >> 1, 320 - textHeight + 100 >> 2, frameWidth, lines * GameData.fontHeight);
                graphics.setClip(240 - scrollWidth >> 1, textTop - 5, scrollWidth, textHeight + 8);
                Ui.drawWrappedText(graphics, scrollText.toString(), charsPerLine, textTop);
                graphics.setClip(0, 0, 240, 320);
            }

            // A modal dialog is drawn over everything and ends the paint early, skipping the
            // bottom bar.
            if (dialogTimer > 0) {
                this.drawTextPanel(graphics, dialogTitle, dialogBox);
                if (dialogShowFace) {
                    graphics.drawImage(Ui.pressImage, 220 + blinkTick % 3, 300 + blinkTick % 3, 20);
                }

                // dialogTimer is private, and the only decrease in this class is this line, so
                // fire is the only way out of the dialog. While dialogTimer is positive the update
                // loop ignores input for every screen except 7 and 9.
                if (fireKey) {
                    dialogTimer = -1;
                }

                return;
            } else {
                // 底部按键提示
                if (screenState == 3) {
                    // On the world screen the bar moves 30 px down while Camera.active is set.
                    this.setOptionGroup(0);
                    if (Camera.active) {
                        this.drawBottomBar(graphics, 30);
                        return;
                    }
                    this.drawBottomBar(graphics, 0);
                } else if (screenState != 13 && screenState != 14 && screenState != 10) {
                    // Only the world, the character menu and screens 10, 13 and 14 get a bottom
                    // bar. Every other screen has none.
                    if (screenState == 5) {
                        this.setOptionGroup(1);
                        this.drawBottomBar(graphics, 0);
                    }
                } else {
                    this.setOptionGroup(2);
                    this.drawBottomBar(graphics, 0);
                }

            }
        }
    }

    private void drawSettings(Graphics graphics) {
        String stateText;
        if (soundOn) {
            stateText = "开";
        } else {
            stateText = "关";
        }

        // Rows are fontHeight + 4 apart.
        int rowHeight = GameData.fontHeight + 4;
        Ui.drawTiledFrame(graphics, this.choiceIcons, 240 - GameData.charWidth * 5 >> 1, 110, GameData.charWidth * 5, rowHeight * 4);
        Ui.drawRoundPanel(graphics, 240 - (GameData.charWidth << 2) - 4 >> 1, 240 + (this.cursorRow * rowHeight << 1) >> 1, (GameData.charWidth << 2) + 4, GameData.fontHeight);

        for (int i = 0; i < hintTexts.length; ++i) { // 绘制选项
            // y is (240 + 2 * i * rowHeight) >> 1 = 120 + i * rowHeight. With rowHeight 16 that
            // gives 120, 136, 152, 168. x centres a 4-character label.
            Ui.drawText(graphics, hintTexts[i], (240 - (GameData.charWidth << 2)) >> 1, 240 + (i * rowHeight << 1) >> 1, 20);
        }

        // Only the first option has an on/off state, so only one state label is drawn.
        Ui.drawDarkText(graphics, stateText, 240 + GameData.charWidth * 3 >> 1, 120, 17);
        Ui.drawConfirmBackButtons(graphics);
    }

    /**
     * Applies the granted effect for the confirmed menuMode, switches to the result screen and
     * saves the flags. Mode 2 heals and grants 20000, mode 3 grants 50000, mode 4 turns on double
     * exp and grants 20000, mode 5 grants recall and mode 6 unlocks and turns on the toggle.
     */
    private void advanceDay() {
        // inTransition is only ever set to true in this class. Screen 23 checks it to choose
        // between continuing the game and leaving it.
        this.inTransition = true;
        this.setScreen((byte) 23);
        switch (this.menuMode) {
            case 0:
            case 1:
                ++dayCount;
                this.player.addGold(25000);
                // For modes 0 and 1, while dayCount is still under 2 a further mode-1 confirmation
                // opens right away. That call replaces the result screen set above.
                if (dayCount < 2) {
                    this.startScreen((byte) 1);
                }
                break;
            case 2:
                for (int i = 0; i < this.heroes.length; ++i) {
                    this.heroes[i].resetHp();
                }
                this.player.addGold(20000);
                break;
            case 3:
                this.player.addGold(50000);
                break;
            case 4: // 双倍经验
                doubleExpOwned = true;
                this.player.addGold(20000);
                break;
            case 5:
                recallOwned = true;
                break;
            case 6:
                toggleUnlocked = true;
                soundOn = true;
        }
        // Saves after every mode, so a completed effect survives a restart.
        saveSettings();
    }

    /**
     * Sets screenState directly, not through setScreen, so no music change or per-screen setup
     * happens.
     */
    private void startScreen(byte mode) {
        try {
            // This passes the mode, not a screen code. Modes 0–6 never equal 9 or 21–23, so the
            // current screen is always recorded as the return target.
            if (isRestorable(mode)) {
                returnScreen = screenState;
            }

            screenState = 21;
            this.menuMode = mode;
            this.textBox = new TextBox(GameData.serviceMessages[this.menuMode], 40, 40, 160, 15119972, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Screens 9 and 21–23 are transient. They are never stored as the return target, so leaving
     * them lands on the screen used before them.
     */
    private static boolean isRestorable(byte screen) {
        if (screen == 21 || screen == 22 || screen == 23 || screen == 9) {
            return false;
        }
        return true;
    }

    /**
     * Three framed labels: left soft key at the left edge, the middle hint centred and sized to
     * four characters, and the right soft key at the right edge. Anchors 36, 33 and 40 are BOTTOM
     * with LEFT, HCENTER and RIGHT.
     */
    private void drawBottomBar(Graphics graphics, int offsetY) {
        Ui.drawTiledFrame(graphics, this.choiceIcons, 0, offsetY + 283, 2 * GameData.charWidth, GameData.fontHeight);
        Ui.drawText(graphics, this.optionLabels[0], 15, offsetY + 313, 36);
        int middleWidth = GameData.smallFont.stringWidth("键回键回");
        Ui.drawTiledFrame(graphics, this.choiceIcons, 240 - middleWidth >> 1, offsetY + 283, middleWidth, GameData.fontHeight);
        Ui.drawText(graphics, this.optionLabels[1], 120, offsetY + 313, 33);
        Ui.drawTiledFrame(graphics, this.choiceIcons, 194, offsetY + 283, 2 * GameData.charWidth, GameData.fontHeight);
        Ui.drawText(graphics, this.optionLabels[2], 230, offsetY + 313, 40);
    }

    private void setOptionGroup(int groupIndex) {
        if (groupIndex == 0) {
            this.optionLabels = optionGroups[0];
        } else if (groupIndex == 1) {
            this.optionLabels = optionGroups[1];
        } else {
            this.optionLabels = optionGroups[2];
        }

    }

    /**
     * This dialog sets no timer, so it is not modal. It is drawn only by screen 17, which owns it.
     */
    public static void showDialog(String title, String text) {
        dialogTitle = title;
        dialogBox = new TextBox(text, 20, 275, 200, 2007100, instance);
        dialogBox.layout(dialogBox.width, 2 * GameData.fontHeight + 5);
        dialogBox.mode = 1;
        clearKeys();
    }

    /**
     * 绘制存档槽信息
     */
    public final void drawSaveSlotInfo(Graphics graphics) {
        graphics.drawImage(recordBg, 120, 160, 3);
        Ui.drawRoundPanel(graphics, 47, 94 + this.cursorCol * 78, 146, 64);
        if (this.saveExists[0]) {
            graphics.setColor(15119972);
            graphics.drawString((new StringBuffer()).append("地点：").append(GameData.floorNames[this.locationIds[0]]).toString(), 51, 100, 20);
            graphics.drawString((new StringBuffer()).append("力士:").append(this.slotLevels[0]).append(" 巫师:").append(this.slotLevels[1]).toString(), 51, 120, 20);
            graphics.drawString((new StringBuffer()).append("时间：").append(this.timeStr0).toString(), 51, 140, 20);
        } else {
            graphics.setColor(15119972);
            graphics.drawString("无存档", 54, 100, 20);
        }

        if (this.saveExists[1]) {
            graphics.setColor(15119972);
            graphics.drawString((new StringBuffer()).append("地点：").append(GameData.floorNames[this.locationIds[1]]).toString(), 51, 176, 20);
            graphics.drawString((new StringBuffer()).append("力士:").append(this.slotLevels[2]).append(" 巫师:").append(this.slotLevels[3]).toString(), 51, 196, 20);
            graphics.drawString((new StringBuffer()).append("时间：").append(this.timeStr1).toString(), 51, 216, 20);
        } else {
            Ui.drawText(graphics, "无存档", 54, 176, 20);
        }

    }

    /**
     * 存档界面切换
     */
    public final void chooseSlot() {
        // Up and down toggle between the two slots. Fire loads the chosen slot, or queues a
        // message when the slot is empty.
        if (!upKey && !downKey) {
            if (fireKey) {
                if (!this.saveExists[this.cursorCol]) {
                    messages.addElement("无存档");
                    return;
                }
                this.menuPage = 0;
                this.subPage = 0;
                needReload = true;
                this.saveSlot = (byte) this.cursorCol;
                this.resetGame();
            }
        } else {
            this.cursorCol = this.cursorCol == 0 ? 1 : 0;
        }
    }

    /**
     * 子菜单:接受任务，购买等
     */
    private void drawSubMenu(Graphics graphics) {
        this.drawWorld(graphics);
        // actionMap is indexed by subMenu. Row 2 is empty, so that NPC shows only its text panel.
        int actionCount = this.actionMap[subMenu].length;
        int menuHeight = GameData.fontHeight;
        // 绘制上半部
        if (actionCount > 0) {
            Ui.drawTiledFrame(graphics, this.choiceIcons, 80, 75, 80, actionCount * menuHeight);
            graphics.setColor(15119972);

            for (int i = 0; i < actionCount; ++i) {
                // For the chief, the first row reads as the complete-quest action once the current
                // quest is done.
                if (subMenu == 0) {
                    if (this.player.quest != null && this.player.quest.completed) {
                        if (i == 0) {
                            graphics.drawString(this.actionNames[6], 120, (160 + (i * menuHeight << 1)) >> 1, 17);
                        } else {
                            graphics.drawString(this.actionNames[this.actionMap[subMenu][i]], 120, (160 + (i * menuHeight << 1)) >> 1, 17);
                        }
                    } else {
                        graphics.drawString(this.actionNames[this.actionMap[subMenu][i]], 120, (160 + (i * menuHeight << 1)) >> 1, 17);
                    }
                } else {
                    graphics.drawString(this.actionNames[this.actionMap[subMenu][i]], 120, (160 + (i * menuHeight << 1)) >> 1, 17);
                }
            }
        }
        // 绘制下半部
        this.drawTextPanel(graphics, GameData.npcRoleNames[subMenu], dialogBox);
        // Skipped for subMenu 2 because its action list is empty and indexing it would throw.
        if (subMenu != 2) {
            Ui.drawArrow(graphics, (240 - GameData.smallFont.stringWidth(this.actionNames[this.actionMap[subMenu][this.cursorRow]]) - 24) >> 1, (170 + (this.cursorRow * menuHeight << 1)) >> 1, 3);
        }

    }

    /**
     * 绘制任务列表
     */
    private void drawQuestList(Graphics graphics) {
        this.drawWorld(graphics);
        graphics.drawImage(this.missionImage, 120, 160, 3);
        // rankQuestCounts[rank] is how many quests the list offers at this rank. player.rank must
        // stay within 0–4.
        int taskCount = rankQuestCounts[this.player.rank];
        int rewardLine = 0;
        int end;
        // With more than 3 quests, a window of 3 starts at cursorCol.
        if (taskCount > 3) { // 分页
            end = this.cursorCol + 3;
        } else {
            end = taskCount;
        }
        // 绘制选中的框
        Ui.drawRoundPanel(graphics, 47, 81 + (this.cursorRow - this.cursorCol) * 24, 134, 20);
        // 绘制任务列表
        for (int i = this.cursorCol; i < end; ++i) {
            Ui.drawText(graphics, GameData.questTexts[i][0], 53, 100 + (i - this.cursorCol) * 24, 36);
            if (!this.player.switches[i]) {
                // rankQuestCounts also holds the 1-based numbers of the quests that raise rank:
                // quest ids 0, 10, 15, 16 and 27, matching the rank-ups in run(). Only those
                // quests get the "not done" marker.
                int level = i + 1;
                boolean isUnlockLevel = false;
                int j = 0;

                while (true) {
                    if (j >= rankQuestCounts.length) {
                        isUnlockLevel = false;
                        break;
                    }

                    if (level == rankQuestCounts[j]) {
                        isUnlockLevel = true;
                        break;
                    }
                    ++j;
                }

                if (isUnlockLevel) {
                    Ui.drawYesNoMarker(graphics, 160, 85 + (i - this.cursorCol) * 24, 1);
                }
            } else {
                Ui.drawYesNoMarker(graphics, 160, 85 + (i - this.cursorCol) * 24, 0);
            }
        }
        // 绘制奖励列表
        for (int i = 0; i < 3; ++i) {
            // Reward columns are 0 exp, 1 silver, 2 item id and 3 item count. Zero entries are
            // skipped and the rest are packed upward. Quest 27 always shows "无".
            if (cursorRow != 27) {
                if (Quest.rewardTable[this.cursorRow][i] != 0) {
                    if (i != 2) {
                        Ui.drawTextAt(graphics, (new StringBuffer()).append(statLabels[i]).append(Quest.rewardTable[this.cursorRow][i]).toString(), 53, 194 + rewardLine * 24, 36);
                    } else {
                        Ui.drawTextAt(graphics, (new StringBuffer()).append(statLabels[i]).append(GameData.itemTable[Quest.rewardTable[this.cursorRow][i]][0]).append("*").append(Quest.rewardTable[this.cursorRow][i + 1]).toString(), 53, 194 + rewardLine * 24, 36);
                    }
                    ++rewardLine;
                }
            } else {
                Ui.drawTextAt(graphics, "无", 53, 194 + i * 24, 20);
            }
        }
        // 绘制进度条
        Ui.drawProgressBar(graphics, 186, 86, 5, 60, this.cursorRow, taskCount - 1);
        if (this.askOverwrite) {
            Ui.drawTiledFrame(graphics, this.choiceIcons, 40, 120, 160, (this.confirmBox.lineCount + 1) * GameData.fontHeight);
            this.confirmBox.draw(graphics);
        }

        // On this screen viewingSave marks that the quest detail box is open.
        if (this.viewingSave) {
            Ui.drawTiledFrame(graphics, this.choiceIcons, 40, 120, 160, (this.confirmBox.lineCount + 1) * GameData.fontHeight);
            this.confirmBox.draw(graphics);
        }

    }

    private void drawTextPanel(Graphics graphics, String title, TextBox box) {
        Ui.drawTiledFrame(graphics, this.choiceIcons, 16, 240, 60, 0);
        Ui.drawTiledFrame(graphics, this.choiceIcons, 16, 268, 210, 32);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(15119972);
        graphics.drawString(title, 46, 265, 33);
        box.draw(graphics);
    }

    protected final void hideNotify() {

        // The first hide after the splash finishes only moves runState from 1 to 2 and does not
        // pause. After that, any hide pauses the game unless a service screen (21–23), the pause
        // screen (7) or the exit confirmation (9) is already up.
        if (runState == 1) {
            ++runState;
        } else if (screenState != 21 && screenState != 22 && screenState != 23 && screenState != 7 && screenState != 9) {
            this.setScreen((byte) 7);
        }

    }
    /**
     * 获取背包中显示的物品
     */
    private Item[] getBackpackItems() {
        // Only item types above 23 appear in the bag. Returns null, not an empty array, when there
        // are none, and every caller checks for that.
        Item item = null;
        int count = 0;

        int i;
        for (i = 0; i < this.items.size(); ++i) {
            item = (Item) this.items.elementAt(i);
            if (item.type > 23) {
                ++count;
            }
        }

        if (count == 0) {
            return null;
        } else {
            item = null;
            Item[] result = new Item[count];

            for (i = 0; i < this.items.size(); ++i) {
                item = (Item) this.items.elementAt(i);
                if (item.type > 23) {
                    // Each match goes into the first free slot, so the bag keeps the order of
                    // items.
                    for (int j = 0; j < result.length; ++j) {
                        if (result[j] == null) {
                            result[j] = item;
                            break;
                        }
                    }
                }
            }

            return result;
        }
    }
    /**
     * 获取可装备物品
     */
    public final Item[] getEquipment() {
        // Types 24–33 count as equipment. Unlike getBackpackItems, this returns an empty array
        // when nothing matches.
        Item item = null;

        int i;
        int count = 0;
        for (i = 0; i < this.items.size(); ++i) {
            item = (Item) this.items.elementAt(i);
            if (item.type >= 24 && item.type < 34) {
                ++count;
            }
        }

        item = null;
        Item[] result = new Item[count];

        for (i = 0; i < this.items.size(); ++i) {
            item = (Item) this.items.elementAt(i);
            if (item.type >= 24 && item.type < 34) {
                for (int j = 0; j < result.length; ++j) {
                    if (result[j] == null) {
                        result[j] = item;
                        break;
                    }
                }
            }
        }

        return result;
    }

    private void loadPageImages() {
        int i;
        // The image counts here bound the indexes paint may use. The bag page uses
        // pageImages[0..6], so page 3 must load 7 images. Page 0 sub-page 1 loads /ui/ui0_1_i.
        // Page 2 borrows ui1_6 and ui1_7.
        switch (this.menuPage) {
            case 0: // 角色信息界面
                switch (this.subPage) {
                    case 0:
                        this.pageImages = new Image[1];
                        for (i = 0; i < this.pageImages.length; ++i) {
                            this.pageImages[i] = Ui.loadImage((new StringBuffer()).append("/ui/ui").append(this.menuPage).append("_").append(i).toString());
                        }
                        break;
                    case 1:
                        this.pageImages = new Image[3];
                        for (i = 0; i < this.pageImages.length; ++i) {
                            this.pageImages[i] = Ui.loadImage((new StringBuffer()).append("/ui/ui").append(this.menuPage).append("_").append(this.subPage).append("_").append(i).toString());
                        }
                        break;
                }
                break;
            case 1: // 装备界面
                this.pageImages = new Image[8];

                for (i = 0; i < this.pageImages.length; ++i) {
                    this.pageImages[i] = Ui.loadImage((new StringBuffer()).append("/ui/ui").append(this.menuPage).append("_").append(i).toString());
                }
                break;
            case 2: // 技能界面
                this.pageImages = new Image[3];
                this.pageImages[0] = Ui.loadImage((new StringBuffer()).append("/ui/ui").append(this.menuPage).append("_").append(0).toString());
                this.pageImages[1] = Ui.loadImage("/ui/ui1_6");
                this.pageImages[2] = Ui.loadImage("/ui/ui1_7");
                break;
            case 3:
                this.pageImages = new Image[7];
                for (i = 0; i < this.pageImages.length; ++i) {
                    this.pageImages[i] = Ui.loadImage((new StringBuffer()).append("/ui/ui").append(this.menuPage).append("_").append(i).toString());
                }
                break;
            case 4:
                this.pageImages = new Image[1];

                for (i = 0; i < this.pageImages.length; ++i) {
                    this.pageImages[i] = Ui.loadImage((new StringBuffer()).append("/ui/ui").append(this.menuPage).append("_").append(i).toString());
                }
                break;
            case 5: // 设置
                this.pageImages = new Image[3];

                for (i = 0; i < this.pageImages.length; ++i) {
                    this.pageImages[i] = Ui.loadImage((new StringBuffer()).append("/ui/ui").append(this.menuPage).append("_").append(i).toString());
                }
        }

    }

    private void drawWorld(Graphics graphics) {
        this.player.paint(graphics);
    }

    public final void run() {
        if (runState < 1) {
            // This is the splash phase. It loops only while the canvas is shown, and each shown
            // frame adds frameDelay to ticks whether or not the full delay was slept. With
            // frameDelay 64 and maxTicks 2048 it ends after exactly 32 counted frames, leaving
            // ticks at 2048. While hidden, the loop spins without advancing.
            while (ticks < maxTicks) {
                if (this.isShown()) {
                    long start = System.currentTimeMillis();
                    this.onTick();
                    this.repaint();
                    this.serviceRepaints();
                    int elapsed;
                    if ((elapsed = (int) (System.currentTimeMillis() - start)) < frameDelay) {
                        try {
                            Thread.sleep(frameDelay - elapsed);
                        } catch (Exception e) {
                        }

                        // Both branches add the nominal frameDelay, not the measured time, so the
                        // splash length is counted in frames and the final ticks value is fixed.
                        ticks += frameDelay;
                    } else {
                        ticks += frameDelay;
                    }
                }
            }

            // runState becomes 1 here. That unlocks now(), getResourceStream(),
            // currentDisplayable() and the normal paint path.
            this.markStarted();

            try {
                // Hands control to the MIDlet. Any exception is dropped and this thread ends
                // either way; the game loop then runs on the thread started by the no-argument
                // constructor.
                this.runAppHooks();
                return;
            } catch (Exception e) {
                return;
            }
        } else {
            while (true) {
                // blinkTick wraps to 0 after 10000 so it never overflows. Paint uses it modulo 3
                // for the press-hint wobble.
                blinkTick = ++blinkTick > 10000 ? 0 : blinkTick;
                this.frameStart = System.currentTimeMillis();
                // Screen logic stops while loading and while a modal dialog is up. Pause and exit
                // confirmation still run, so the game can always be paused or quit.
                if (!LoadingBar.getInstance().isActive() && (dialogTimer <= 0 || screenState == 7 || screenState == 9)) {
                    screenSwitch:
                    switch (screenState) {
                        case 0:
                            this.splashScreen.update();
                            break;
                        case 1:
                            this.sound.update();
                            break;
                        case 2:
                            this.menuScreen.update();
                            break;
                        case 3:
                            if (softKeyRight) {
                                this.sound.stopMusic();
                                messageTimer = 0;
                                softKeyLeft = false;
                                fireKey = false;
                                this.setScreen((byte) 5);
                                // setScreen(5) has already loaded images for the old page.
                                // Switching to the quest page needs the second load below.
                                this.menuPage = 4;
                                this.loadPageImages();
                                clearKeys();

                            } else if (softKeyLeft) {
                                this.sound.stopMusic();
                                messageTimer = 0;
                                softKeyLeft = false;
                                fireKey = false;
                                this.setScreen((byte) 5);
                                this.loadPageImages();
                                clearKeys();

                            } else {
                                // 返回村庄确认
                                if (key0) {
                                    // player.update still runs in the frame that opens the return
                                    // prompt.
                                    this.setScreen((byte) 15);
                                }
                                this.player.update();
                            }
                            break;
                        case 4:
                            if (anyKey) {
                                this.resetToTitle();
                                clearKeys();
                            }
                            break;
                        case 5:
                            if (leftKey) {
                                // Pages wrap from 0 to 5 and back. Changing page resets the hero,
                                // item and skill selection so nothing stale carries over.
                                this.menuPage = --this.menuPage < 0 ? 5 : this.menuPage;
                                this.heroIndex = 0;
                                this.selectedItem = null;
                                Hero.selectedIndex = 0;
                                this.itemAction = 0;
                                this.cursorRow = 0;
                                this.itemIndex = 0;
                                this.subPage = 0;
                                this.loadPageImages();
                            } else if (rightKey) {
                                this.menuPage = ++this.menuPage > 5 ? 0 : this.menuPage;
                                this.heroIndex = 0;
                                this.selectedItem = null;
                                Hero.selectedIndex = 0;
                                this.itemAction = 0;
                                this.loadPageImages();
                                this.itemIndex = 0;
                                this.subPage = 0;
                            } else if (upKey) {
                                switch (this.menuPage) {
                                    case 0: // 角色总览界面
                                    case 6:
                                        this.heroIndex = --this.heroIndex < 0 ? this.heroes.length - 1 : this.heroIndex;
                                        break;
                                    case 1:
                                        this.heroes[this.heroIndex].changeGearSelection();
                                        break;
                                    case 2:
                                        this.heroes[this.heroIndex].upgradeSkill();
                                        break;
                                    case 3: {
                                        Item[] bag;
                                        if ((bag = this.getBackpackItems()) != null) {
                                            if (this.itemAction == 0) {
                                                this.itemIndex = --this.itemIndex < 0 ? bag.length - 1 : this.itemIndex;
                                            } else if (this.itemAction == 1) {
                                                this.cursorRow = this.cursorRow == 0 ? 1 : 0;
                                            } else if (this.itemAction == 2) {
                                                this.cursorCol = this.cursorCol == 0 ? 1 : 0;
                                            }
                                        }
                                        break;
                                    }
                                    case 5:
                                        switch (this.subPage) {
                                            case 0:
                                                this.cursorRow = --this.cursorRow >= 0 ? this.cursorRow : 4;
                                                break;
                                            case 1:
                                                this.cursorCol = this.cursorCol == 0 ? 1 : 0;
                                        }
                                }
                            } else if (downKey) {
                                switch (this.menuPage) {
                                    case 0:
                                    case 6:
                                        this.heroIndex = ++this.heroIndex > this.heroes.length - 1 ? 0 : this.heroIndex;
                                        break;
                                    case 1:
                                        this.heroes[this.heroIndex].changeGearSelection();
                                        break;
                                    case 2:
                                        this.heroes[this.heroIndex].upgradeSkill();
                                        break;
                                    case 3: {
                                        Item[] bag;
                                        if ((bag = this.getBackpackItems()) != null) { // 背包
                                            if (this.itemAction == 0) {
                                                this.itemIndex = ++this.itemIndex > bag.length - 1 ? 0 : this.itemIndex;
                                            } else if (this.itemAction == 1) {
                                                this.cursorRow = this.cursorRow == 0 ? 1 : 0;
                                            } else if (this.itemAction == 2) {
                                                this.cursorCol = this.cursorCol == 0 ? 1 : 0;
                                            }
                                        }
                                        break;
                                    }
                                    case 5:
                                        switch (this.subPage) {
                                            case 0:
                                                this.cursorRow = ++this.cursorRow > 4 ? 0 : this.cursorRow;
                                                break;
                                            case 1:
                                                this.cursorCol = this.cursorCol == 0 ? 1 : 0;
                                        }
                                }
                            } else {
                                if (fireKey) {
                                    switch (this.menuPage) {
                                        case 0:
                                            this.subPage = this.subPage == 0 ? 1 : 0;
                                            this.loadPageImages();
                                            break;
                                        case 1:
                                            this.heroes[this.heroIndex].changeGearSelection();
                                            break;
                                        case 2:
                                            this.heroes[this.heroIndex].upgradeSkill();
                                            break;
                                        case 3: {
                                            Item[] bag; // 背包
                                            if ((bag = this.getBackpackItems()) != null) {
                                                if (this.itemAction == 0) { // 选择物品
                                                    this.selectedItem = bag[this.itemIndex];
                                                    this.itemAction = 1;
                                                } else if (this.itemAction == 1) { // 选择完物品
                                                    if (this.cursorRow == 0) { // 使用
                                                        // Only types 24–30 and 34–38 can be used. Everything
                                                        // else is refused with a message.
                                                        if (this.selectedItem.type <= 23 || this.selectedItem.type >= 31 && this.selectedItem.type < 34 || this.selectedItem.type > 38) {
                                                            messages.addElement("现在不可以使用！");
                                                            this.itemAction = 0;
                                                            this.cursorRow = 0;
                                                        } else {
                                                            this.itemAction = 2;
                                                        }
                                                    } else { // 扔
                                                        // Discarding removes the whole stack, whatever its
                                                        // count.
                                                        this.items.removeElement(this.selectedItem);
                                                        this.itemAction = 0;
                                                        this.cursorRow = 0;
                                                        this.itemIndex = 0;
                                                    }
                                                } else if (this.itemAction == 2) { // 选择使用对象
                                                    this.selectedItem.applyEffect(this.heroes[this.cursorCol]);
                                                    if (this.selectedItem.isExhausted()) {
                                                        this.items.removeElement(this.selectedItem);
                                                    }

                                                    this.itemAction = 0;
                                                    this.cursorRow = 0;
                                                    this.cursorCol = 0;
                                                    this.itemIndex = 0;
                                                }
                                            }
                                            break;
                                        }
                                        case 5: // 设置面板
                                            switch (this.cursorRow) {
                                                case 0:
                                                    this.pageImages = null;
                                                    this.setScreen((byte) 3);
                                                    this.cursorRow = 0;
                                                    this.cursorCol = 0;
                                                    this.menuPage = 0;
                                                    this.sound.playTrack(1);
                                                    break;
                                                case 1:
                                                    switch (this.subPage) {
                                                        case 0:
                                                            this.subPage = 1;
                                                            break;
                                                        case 1:
                                                            if (!this.saveExists[this.cursorCol]) {
                                                                messages.addElement("无存档");
                                                                clearKeys();
                                                                // The break leaves the whole screen switch and so
                                                                // skips the clearKeys at the end of case 5. That is
                                                                // why clearKeys is called just before it.
                                                                break screenSwitch;
                                                            }
                                                            this.menuPage = 0;
                                                            this.subPage = 0;
                                                            needReload = true;
                                                            this.saveSlot = (byte) this.cursorCol;
                                                            this.resetGame();
                                                    }
                                                    break;
                                                case 2:
                                                    this.sound.setMusicOn(!this.sound.isMusicOn());
                                                    break;
                                                case 3:
                                                    this.setScreen((byte) 2);
                                                    this.menuScreen.setState(6);
                                                    break;
                                                case 4:
                                                    this.resetToTitle();
                                            }
                                    }
                                } else if (key0) {
                                    this.heroIndex = --this.heroIndex < 0 ? this.heroes.length - 1 : this.heroIndex;
                                } else if (softKeyRight) {
                                    if (this.menuPage == 3 && this.itemAction != 0) {
                                        this.itemAction = 0;
                                        this.cursorRow = 0;
                                        this.cursorCol = 0;
                                        this.selectedItem = null;
                                    } else {
                                        this.menuPage = 0;
                                        this.subPage = 0;
                                        this.cursorRow = 0;
                                        this.cursorCol = 0;
                                        // This assignment bypasses setScreen, so returnScreen is
                                        // not updated and the world music is restarted by hand.
                                        screenState = 3;
                                        this.pageImages = null;
                                        this.sound.playTrack(1);
                                    }
                                }
                            }
                            clearKeys();
                            break;
                        case 7:
                            // returnScreen still holds the screen used before the pause, because
                            // setScreen(9) does not record the pause.
                            if (softKeyLeft) {
                                this.setScreen(returnScreen);
                            } else if (softKeyRight) {
                                this.setScreen((byte) 9);
                            }
                            clearKeys();
                            break;
                        case 9:
                            // AppMid.exitApp ends the application from here.
                            if (softKeyLeft) {
                                AppMid.exitApp();
                            } else if (softKeyRight) {
                                this.setScreen(returnScreen);
                            }
                            clearKeys();
                            break;
                        case 10:
                            this.shopScreen.update();
                            if (softKeyRight) {
                                this.shopScreen = null;
                                this.setScreen((byte) 3);
                            }
                            clearKeys();
                            break;
                        case 11:
                            this.fight.update();
                            break;
                        case 12: // 子菜单。接受任务等
                            switch (subMenu) {
                                case 0:
                                    if (!upKey && !downKey) {
                                        if (fireKey) {
                                            if (this.cursorRow == 0) {
                                                System.out.println("222");
                                                if (this.player.quest != null && this.player.quest.completed) {
                                                    // 完成任务，发放奖励
                                                    String rewardExp;
                                                    // The reward texts are built from the table before
                                                    // applyReward runs. A zero column leaves its line
                                                    // null, and the toast then skips it.
                                                    if (Quest.rewardTable[this.player.quest.questId][0] > 0) {
                                                        rewardExp = (new StringBuffer()).append("获得经验").append(Quest.rewardTable[this.player.quest.questId][0]).toString();
                                                    } else {
                                                        rewardExp = null;
                                                    }

                                                    String rewardSilver;
                                                    if (Quest.rewardTable[this.player.quest.questId][1] > 0) {
                                                        rewardSilver = (new StringBuffer()).append("获得银两").append(Quest.rewardTable[this.player.quest.questId][1]).toString();
                                                    } else {
                                                        rewardSilver = null;
                                                    }

                                                    String rewardItem;
                                                    if (Quest.rewardTable[this.player.quest.questId][3] > 0) {
                                                        rewardItem = (new StringBuffer()).append("获得").append(GameData.itemTable[Quest.rewardTable[this.player.quest.questId][2]][0]).append("X").append(Quest.rewardTable[this.player.quest.questId][3]).toString();
                                                    } else {
                                                        rewardItem = null;
                                                    }

                                                    this.player.quest.applyReward();
                                                    int questId;
                                                    // The final quest shows no reward toast.
                                                    if ((questId = this.player.quest.questId) != 27) {
                                                        toastLine1 = rewardExp;
                                                        toastLine2 = rewardSilver;
                                                        toastLine3 = rewardItem;
                                                        toastTimer = 20;
                                                    }

                                                    this.player.switches[questId] = true;
                                                    // Completing quests 0, 10, 15 and 16 lifts rank to
                                                    // at least 1, 2, 3 and 4. A rank is never lowered.
                                                    if (questId == 0) {
                                                        if (this.player.rank == 0) {
                                                            this.player.rank = 1;
                                                        }
                                                    } else if (questId == 10) {
                                                        if (this.player.rank < 2) {
                                                            this.player.rank = 2;
                                                        }
                                                    } else if (questId == 15) {
                                                        if (this.player.rank < 3) {
                                                            this.player.rank = 3;
                                                        }
                                                    } else if (questId == 16) {
                                                        if (this.player.rank < 4) {
                                                            this.player.rank = 4;
                                                        }
                                                    } else if (questId >= 27) {
                                                        try {
                                                            this.setScreen((byte) 18);
                                                            this.heroes = new Hero[2];
                                                            this.player.quest = null;
                                                            this.player = null;
                                                            this.cgImage = Ui.loadImage("/menu/cg");
                                                            this.endingText = new TextBox(this);
                                                            this.endingText.show("在两位勇士的努力之下，蚩尤被再次封印，华夏大地也终于迎来了久违的和平。", 230, 185, 5, -1);
                                                            subMenu = 0;
                                                            this.cursorRow = 0;
                                                            // The break leaves the switch because player is now
                                                            // null, and the story checks below would dereference
                                                            // it.
                                                            break screenSwitch;
                                                        } catch (Exception e) {
                                                        }
                                                    }

                                                    // These checks read quest.questId, so they must run
                                                    // before quest is set to null.
                                                    if (this.player.storyStage == 4 && this.player.quest.questId == 10) {
                                                        showDialogWithFlag(GameData.npcRoleNames[0], GameData.chiefDialogue[4], true);
                                                        ++this.player.storyStage;
                                                    } else if (this.player.storyStage == 5 && this.player.quest.questId == 15) {
                                                        showDialogWithFlag(GameData.npcRoleNames[0], GameData.chiefDialogue[5], true);
                                                        ++this.player.storyStage;
                                                    } else if (this.player.storyStage == 6 && this.player.quest.questId == 16) {
                                                        showDialogWithFlag(GameData.npcRoleNames[0], GameData.chiefDialogue[6], true);
                                                        ++this.player.storyStage;
                                                    }
                                                    this.player.quest = null;
                                                    this.setScreen((byte) 3);
                                                    subMenu = 0;
                                                    this.cursorRow = 0;
                                                } else {
                                                    this.setScreen((byte) 13);
                                                    this.missionImage = Ui.loadImage("/obj/mission");
                                                    subMenu = 0;
                                                    this.cursorRow = 0;
                                                    this.cursorCol = 0;
                                                }
                                            } else {
                                                this.setScreen((byte) 3);
                                                subMenu = 0;
                                                this.cursorRow = 0;
                                                this.cursorCol = 0;
                                            }
                                        }
                                    } else {
                                        this.cursorRow = this.cursorRow == 0 ? 1 : 0;
                                    }
                                    break;
                                case 1:
                                    if (!upKey && !downKey) {
                                        if (fireKey) {
                                            if (this.cursorRow == 0) {
                                                for (int i = 0; i < this.heroes.length; ++i) {
                                                    this.heroes[i].hp = this.heroes[i].maxHp;
                                                    this.heroes[i].mp = this.heroes[i].maxMp;
                                                }

                                                this.setScreen((byte) 3);
                                                showDialogWithFlag(GameData.npcRoleNames[subMenu], "伤势都治好了，要小心。", true);
                                                subMenu = 0;
                                                this.cursorRow = 0;
                                            } else {
                                                this.setScreen((byte) 3);
                                                subMenu = 0;
                                                this.cursorRow = 0;
                                            }
                                        }
                                    } else {
                                        this.cursorRow = this.cursorRow == 0 ? 1 : 0;
                                    }
                                    break;
                                case 2:
                                    if (anyKey) {
                                        this.setScreen((byte) 3);
                                        subMenu = 0;
                                        this.cursorRow = 0;
                                    }
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    if (upKey) {
                                        this.cursorRow = --this.cursorRow < 0 ? 2 : this.cursorRow;
                                    } else if (downKey) {
                                        this.cursorRow = ++this.cursorRow > 2 ? 0 : this.cursorRow;
                                    } else if (fireKey) {
                                        switch (this.cursorRow) {
                                            case 0:
                                                // Shops 3–5 map to ShopScreen modes 0–2. Selling
                                                // always uses mode 3.
                                                this.shopScreen = new ShopScreen(subMenu - 3, this, this.equipIcons);
                                                this.setScreen((byte) 10);
                                                subMenu = 0;
                                                this.cursorRow = 0;
                                                break;
                                            case 1:
                                                // Selling is refused when the inventory is empty.
                                                if (this.items.size() == 0) {
                                                    messages.addElement("没有任何道具！");
                                                    break;
                                                }
                                                this.shopScreen = new ShopScreen(3, this, this.equipIcons);
                                                this.setScreen((byte) 10);
                                                subMenu = 0;
                                                this.cursorRow = 0;
                                                break;
                                            default:
                                                this.setScreen((byte) 3);
                                                subMenu = 0;
                                                this.cursorRow = 0;

                                        }
                                    }
                                    break;
                                case 6:
                                        if (!upKey && !downKey) {
                                            if (fireKey) {
                                                if (this.cursorRow == 0) {
                                                    // This NPC's only action is ShopScreen mode 4.
                                                    this.shopScreen = new ShopScreen(4, this, this.equipIcons);
                                                    this.setScreen((byte) 10);
                                                    subMenu = 0;
                                                    this.cursorRow = 0;
                                                } else if (this.cursorRow == 1) {
                                                    this.setScreen((byte) 3);
                                                    subMenu = 0;
                                                    this.cursorRow = 0;
                                                }
                                            }
                                        } else {
                                            this.cursorRow = this.cursorRow == 0 ? 1 : 0;
                                        }
                            }

                            clearKeys();
                            break;
                        case 13:
                            // Accepting while a quest is held asks for confirmation first.
                            // Otherwise the quest starts at once, and story stages 2 and 3 advance
                            // only on quests 0 and 10.
                            if (this.viewingSave) {
                                if (softKeyLeft) {
                                    if (this.player.quest != null) {
                                        this.askOverwrite = true;
                                        this.confirmBox = new TextBox("当前任务尚未完成，是否要变更任务？", 70, 130, 100, 15119972, this);
                                    } else {
                                        this.player.quest = new Quest(this.cursorRow, this);
                                        if (this.player.storyStage == 2 && this.cursorRow == 0) {
                                            showDialogWithFlag(GameData.npcRoleNames[0], GameData.chiefDialogue[2], true);
                                            ++this.player.storyStage;
                                        } else if (this.player.storyStage == 3 && this.cursorRow == 10) {
                                            showDialogWithFlag(GameData.npcRoleNames[0], GameData.chiefDialogue[3], true);
                                            ++this.player.storyStage;
                                        }
                                        this.cursorRow = 0;
                                        this.cursorCol = 0;
                                        this.setScreen((byte) 3);
                                    }
                                    this.viewingSave = false;
                                } else if (softKeyRight) {
                                    this.viewingSave = false;
                                }
                                clearKeys();
                                break;
                            }
                            // Confirming the change drops the current quest and starts the
                            // selected one with the same story checks.
                            if (this.askOverwrite) {
                                if (softKeyLeft) {
                                    this.player.quest = null;
                                    this.player.quest = new Quest(this.cursorRow, this);
                                    if (this.player.storyStage == 2 && this.cursorRow == 0) {
                                        showDialogWithFlag(GameData.npcRoleNames[0], GameData.chiefDialogue[2], true);
                                        ++this.player.storyStage;
                                    } else if (this.player.storyStage == 3 && this.cursorRow == 10) {
                                        showDialogWithFlag(GameData.npcRoleNames[0], GameData.chiefDialogue[3], true);
                                        ++this.player.storyStage;
                                    }
                                    this.setScreen((byte) 3);
                                    this.cursorRow = 0;
                                    this.cursorCol = 0;
                                    this.askOverwrite = false;
                                } else if (softKeyRight) {
                                    this.askOverwrite = false;
                                }
                                clearKeys();
                                break;
                            }
                            // 任务列表
                            int lastTask = rankQuestCounts[this.player.rank] - 1;
                            // Moving up from the first quest wraps to the last and scrolls the
                            // window to show the final 3. With 11 quests, pressing up at 0 gives
                            // row 10 and window 8..10.
                            if (upKey) {
                                this.cursorRow = --this.cursorRow < 0 ? lastTask : this.cursorRow;
                                if (this.cursorRow == lastTask && lastTask > 1) {
                                    this.cursorCol = lastTask - 2;
                                } else if (this.cursorRow > 1) {
                                    --this.cursorCol;
                                }
                            } else if (downKey) {
                                // Moving down keeps the selection on the window's last row once it
                                // passes row 2. Wrapping back to 0 resets the window.
                                this.cursorRow = ++this.cursorRow > lastTask ? 0 : this.cursorRow;
                                if (this.cursorRow > 2) {
                                    this.cursorCol = this.cursorRow - 2;
                                } else {
                                    this.cursorCol = 0;
                                }
                            } else if (fireKey) {
                                this.viewingSave = true;
                                this.confirmBox = new TextBox(GameData.questTexts[this.cursorRow][1], 70, 130, 100, 15119972, this);
                            } else if (softKeyRight) {
                                this.setScreen((byte) 3);
                                this.cursorRow = 0;
                                this.cursorCol = 0;
                            }
                            clearKeys();
                            break;
                        case 14:
                            // Screen 14 has three states: the overwrite confirmation, the
                            // save/leave menu when viewingSave is false, and the slot list when it
                            // is true.
                            if (this.askOverwrite) { // 确定是否覆盖
                                if (softKeyLeft) {
                                    this.saveGame((byte) this.cursorRow);
                                    messages.addElement("存储游戏");
                                    this.askOverwrite = false;
                                } else if (softKeyRight) {
                                    this.askOverwrite = false;
                                }
                                clearKeys();
                            } else if (!this.viewingSave) {
                                if (!upKey && !downKey) {
                                    if (fireKey) {
                                        if (this.cursorRow == 0) {
                                            this.viewingSave = true;
                                        } else {
                                            this.setScreen((byte) 3);
                                            this.askOverwrite = false;
                                            this.viewingSave = false;
                                            this.cursorRow = 0;
                                        }
                                    }
                                } else {
                                    this.cursorRow = this.cursorRow == 0 ? 1 : 0;
                                }
                                clearKeys();
                            } else if (!upKey && !downKey) {
                                // An empty slot is written at once, and an existing one asks
                                // before overwriting.
                                if (fireKey) {
                                    if (this.saveExists[this.cursorRow]) {
                                        this.askOverwrite = true;
                                    } else {
                                        this.saveGame((byte) this.cursorRow);
                                        messages.addElement("存储游戏");
                                    }
                                } else if (softKeyRight) {
                                    this.setScreen((byte) 3);
                                    this.askOverwrite = false;
                                    this.viewingSave = false;
                                    this.cursorRow = 0;
                                }
                                clearKeys();
                            } else {
                                this.cursorRow = this.cursorRow == 0 ? 1 : 0;
                                clearKeys();
                            }
                            break;
                        case 15:
                            // 返回村庄
                            if (softKeyLeft) {
                                this.heroes[0].returnToVillage(this.player);
                            } else if (softKeyRight) {
                                this.setScreen((byte) 3);
                            }
                            clearKeys();
                            break;
                        case 16:
                            // 提示说明
                            if (this.player.tipIndex < 5 && !needReload) {
                                if (anyKey) {
                                    this.popupBox = new TextBox(GameData.helpTips[this.player.tipIndex], 20, 60, 200, 2007100, this);
                                    ++this.player.tipIndex;
                                    blinkTick = 0;
                                }
                                clearKeys();
                            } else if (this.player.tipIndex == 5) {
                                if (anyKey) {
                                    ++this.player.tipIndex;
                                }
                            } else {
                                String floorName = GameData.floorNames[0];
                                messages.addElement(floorName);
                                this.setScreen((byte) 3);
                            }
                            break;
                        case 17:
                            // 剧情对话
                            if (fireKey) {
                                // Stages 0 and 1 each show one more line. Stage 2 opens the
                                // chief's menu, where the next stage is reached through quests.
                                switch (this.player.storyStage) {
                                    case 0:
                                        showDialog("力士", "老人家您看我手中的武器，我就是为了打败蚩尤来的！");
                                        ++this.player.storyStage;
                                        break;
                                    case 1:
                                        showDialog("村长", GameData.chiefDialogue[1]);
                                        ++this.player.storyStage;
                                        break;
                                    case 2:
                                        this.setScreen((byte) 12); // 子菜单选择
                                        subMenu = 0;
                                        clearKeys();
                                }
                            }
                            break;
                        case 18:
                            // The ending accepts a key only after paint has moved it to row 1.
                            if (this.cursorRow == 1 && anyKey) {
                                this.resetToTitle();
                            }
                            clearKeys();
                            break;
                        case 19:
                            // 技能升级判断
                            if (softKeyLeft) { // 确认，进入技能界面
                                this.menuPage = 2;
                                this.setScreen((byte) 5);
                                this.loadPageImages();
                            } else if (softKeyRight) {
                                this.setScreen((byte) 3);
                            }
                            clearKeys();
                            break;
                        case 20:
                            if (upKey) {
                                this.cursorRow = --this.cursorRow >= 0 ? this.cursorRow : 3;
                            } else if (downKey) {
                                this.cursorRow = ++this.cursorRow < 4 ? this.cursorRow : 0;
                            } else if (fireKey) {
                                switch (this.cursorRow) {
                                    case 0:
                                        // The first option toggles immediately once unlocked, and
                                        // it resets hero 0's encounter counter. Locked options
                                        // open the matching service confirmation.
                                        if (toggleUnlocked) {
                                            soundOn = !soundOn;
                                            saveSettings();
                                            this.heroes[0].encounterCounter = 0;
                                        } else {
                                            this.startScreen((byte) 6);
                                        }
                                        break;
                                    case 1:
                                        this.startScreen((byte) 3);
                                        break;
                                    case 2:
                                        if (doubleExpOwned) {
                                            messages.addElement("已经开启双倍经验");
                                        } else {
                                            this.startScreen((byte) 4);
                                        }
                                        break;
                                    case 3:
                                        if (recallOwned) {
                                            messages.addElement("已经立刻回城");
                                        } else {
                                            this.startScreen((byte) 5);
                                        }
                                }
                            } else if (softKeyRight) {
                                this.setScreen((byte) 3);
                            }
                            clearKeys();
                            break;
                        case 21:
                            // Left confirms and shows the sending screen. Right backs out: mode 2
                            // goes to game over, modes 0 and 1 go to the title, and other modes
                            // return to the previous screen.
                            if (softKeyLeft) {
                                this.setScreen((byte) 22);
                            } else if (softKeyRight) {
                                if (this.menuMode == 2) {
                                    this.setScreen((byte) 4);
                                } else if (this.menuMode != 0 && this.menuMode != 1) {
                                    this.setScreen(returnScreen);
                                } else {
                                    this.resetToTitle();
                                }
                            }
                            clearKeys();
                            break;
                        case 22:
                            // The sending screen lasts exactly one loop pass, and advanceDay moves
                            // on to the result screen.
                            this.advanceDay();
                            break;
                        case 23:
                            // On the result screen either soft key continues. Which screen follows
                            // depends on the mode and on inTransition.
                            if (softKeyLeft || softKeyRight) {
                                switch (this.menuMode) {
                                    case 0:
                                    case 1:
                                        if (this.inTransition) {
                                            this.setScreen((byte) 3);
                                        } else {
                                            this.resetToTitle();
                                        }
                                        break;
                                    case 2:
                                        if (this.inTransition) {
                                            this.setScreen((byte) 11);
                                        } else {
                                            this.setScreen((byte) 4);
                                        }
                                        break;
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                        this.setScreen(returnScreen);
                                }
                            }

                            clearKeys();
                    }
                }

                this.repaint();
                this.serviceRepaints();

                // Each frame lasts at least 90 ms, measured from the start of the update. Waiting
                // yields rather than sleeps. If a frame's work takes 30 ms, it yields for about 60
                // ms.
                this.frameElapsed = System.currentTimeMillis() - this.frameStart;

                // 每帧至少90毫秒
                while (this.frameElapsed < 90L) {
                    this.frameElapsed = System.currentTimeMillis() - this.frameStart;
                    Thread.yield();
                }
            }

        }
    }

    /**
     * 显示提示消息
     */
    public static final void addMessage(String message) {
        messages.addElement(message);
    }

    public static void clearMessages() {
        messages.removeAllElements();
        messageTimer = 0;
    }

    /**
     * Unlike showDialog, this one is modal. The flag argument is not read.
     */
    public static void showDialogWithFlag(String title, String text, boolean flag) {
        dialogTitle = title;
        // Any positive value makes the dialog modal. Only fire, handled in paint, brings it back
        // to -1.
        dialogTimer = 50;
        dialogShowFace = true;
        dialogBox = new TextBox(text, 20, 275, 200, 2007100, instance);
        dialogBox.layout(dialogBox.width, 2 * GameData.fontHeight + 5);
        dialogBox.mode = 1;
        clearKeys();
    }

    /**
     * 重置并返回主菜单
     */
    private final void resetToTitle() {
        // Repaint first so the last frame is drawn, then start the loading bar, which blocks paint
        // and logic while the game state is torn down.
        this.repaint();
        LoadingBar.getInstance().start(true);
        this.heroes = new Hero[2];
        this.player = null;
        this.saveExists = new boolean[2];
        this.cursorRow = 0;
        this.cursorCol = 0;
        this.items.removeAllElements();
        this.pageImages = null;
        System.gc();
        messageTimer = 0;
        this.menuScreen.loadImages();
        this.setScreen((byte) 2);
    }

    public final byte getSaveSlot() {
        return this.saveSlot;
    }

    /**
     * 存档
     */
    public final void saveGame(byte saveSlot) {
        this.saveSlot = saveSlot;
        RecordStore recordStore = null;
        // Save times are always shown in GMT+8, whatever the device's time zone.
        TimeZone timeZone = TimeZone.getTimeZone("GMT+8");
        if (this.saveSlot == 0) {
            this.timeStr0 = formatTime(timeZone); // 存档时间
        } else {
            this.timeStr1 = formatTime(timeZone);
        }

        try {
            recordStore = RecordStore.openRecordStore((new StringBuffer()).append("fs").append(this.saveSlot).toString(), true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            // Record layout: map id, hero 0 level, hero 1 level, the time as UTF, the item count,
            // then type, bonus and count per item. loadSave and loadGame read the same order.
            // Every value passes through writeByte and is read back signed, so it must stay within
            // -128..127.
            out.writeByte(this.player.mapId);
            out.writeByte(this.heroes[0].level);
            out.writeByte(this.heroes[1].level);
            if (this.saveSlot == 0) {
                out.writeUTF(this.timeStr0);
            } else {
                out.writeUTF(this.timeStr1);
            }
            int itemCount = this.items.size();
            out.writeByte(itemCount);

            for (int i = 0; i < itemCount; ++i) {
                Item item = (Item) this.items.elementAt(i);
                out.writeByte(item.type);
                out.writeByte(item.bonus);
                out.writeByte(item.count);
            }

            byte[] data = byteStream.toByteArray();
            // A new store's first record gets id 1, so later saves overwrite that record instead
            // of adding another.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }

            byteStream.close();
            out.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save main rms error");
        }
        // Camera state is saved after this record, even when the write above failed. The slot
        // summaries are then reloaded for the save screens.
        player.saveState();
        this.loadAllSaves();
    }

    public static boolean hasSaves() {
        RecordStore record = null;

        try {
            // Opening with create=true means that checking for a save also creates the empty
            // store.
            record = RecordStore.openRecordStore("fs0", true);
            int count = record.getNumRecords();
            record.closeRecordStore();
            if (count > 0) {
                return true;
            }

            record = RecordStore.openRecordStore("fs1", true);
            count = record.getNumRecords();
            record.closeRecordStore();
            if (count > 0) {
                return true;
            }
        } catch (Exception e) {
            System.out.println(e);
        }

        return false;
    }

    public static boolean hasSave(byte slot) {
        RecordStore store = null;

        try {
            switch (slot) {
                case 0: {
                    store = RecordStore.openRecordStore("fs0", true);
                    int count = store.getNumRecords();
                    store.closeRecordStore();
                    if (count > 0) {
                        return true;
                    }
                    break;
                }
                case 1: {
                    store = RecordStore.openRecordStore("fs1", true);
                    int count = store.getNumRecords();
                    store.closeRecordStore();
                    if (count > 0) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(e);
        }

        return false;
    }

    private static String formatTime(TimeZone zone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(zone);
        // Calendar fields 2, 5, 11 and 12 are MONTH, DAY_OF_MONTH, HOUR_OF_DAY and MINUTE. MONTH
        // counts from 0, hence the +1. Only minutes are zero-padded, so the result looks like "3/7
        // 9:05".
        int month = calendar.get(2) + 1;
        int day = calendar.get(5);
        int hour = calendar.get(11);
        int minute = calendar.get(12);
        if (minute < 10) {
            return (new StringBuffer()).append(month).append("/").append(day).append(" ").append(hour).append(":").append("0").append(minute).toString();
        } else {
            return (new StringBuffer()).append(month).append("/").append(day).append(" ").append(hour).append(":").append(minute).toString();
        }
    }

    private void loadGame(boolean newGame) {
        // Returns at once when the flag is false. resetGame passes needReload, so items are read
        // only when a save is being loaded.
        if (!newGame) {
            return;
        }
        Item item = null;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore((new StringBuffer()).append("fs").append(this.saveSlot).toString(), true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
            } else {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(byteStream);
                // Skips the map id, both levels and the time, in saveGame's order, to reach the
                // item list.
                in.readByte();
                in.readByte();
                in.readByte();
                in.readUTF();
                // The count is read signed, so a stored value above 127 comes back negative and
                // the loop adds no items.
                byte itemCount = in.readByte();

                for (int i = 0; i < itemCount; ++i) {
                    byte type = in.readByte();
                    item = new Item(type, this.equipIcons);
                    item.bonus = in.readByte();
                    item.count = in.readByte();
                    this.items.addElement(item);
                }
                byteStream.close();
                in.close();
                store.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("load main rms error!");
            return;
        }
    }

    private static void saveSettings() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("sms", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            // The write order must match the read order in the constructor.
            out.writeByte(dayCount);
            out.writeBoolean(doubleExpOwned);
            out.writeBoolean(recallOwned);
            out.writeBoolean(toggleUnlocked);
            out.writeBoolean(soundOn);
            byte[] data = byteStream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            byteStream.close();
            out.close();
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save main rms error");
        }

    }

    private boolean loadSave(int slot) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore((new StringBuffer()).append("fs").append(slot).toString(), true);
            // Returns false only for an empty store. An exception after that point, or when
            // opening, still reports the slot as present.
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            } else {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(byteStream);
                this.locationIds[slot] = in.readByte();
                // Slot n stores its two hero levels at 2n and 2n + 1, so slot 1 uses indexes 2 and
                // 3.
                this.slotLevels[slot << 1] = in.readByte();
                this.slotLevels[(slot << 1) + 1] = in.readByte();
                if (slot == 0) {
                    this.timeStr0 = in.readUTF();
                } else {
                    this.timeStr1 = in.readUTF();
                }

                byteStream.close();
                in.close();
                store.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("load main rms error!");
        }

        return true;
    }

    public final void loadAllSaves() {
        for (int i = 0; i < 2; ++i) {
            this.saveExists[i] = this.loadSave(i);
        }

    }

    public final void setScreen(byte screenID) {
        // returnScreen is updated before the switch, so the checks below that read it see the
        // screen being left.
        if (isRestorable(screenID)) {
            returnScreen = screenState;
        }

        screenState = screenID;
        if (screenID == 5) {
            this.loadPageImages();
        } else if (screenState == 19) {
            dialogBox = new TextBox("人物升级，是否现在升级技能？", 45, 125, 150, 15119972, this);
        } else if (screenState == 23) {
            this.textBox = new TextBox(GameData.feedbackMessages[this.menuMode], 40, 40, 160, 15119972, this);
        } else if (screenState == 3 || screenState == 4) {
            this.shopScreen = null;
            this.fight = null;
            this.cursorRow = 0;
            this.cursorCol = 0;
            // Coming back from the NPC menu, shop or quest list keeps the current track instead of
            // restarting it.
            if (returnScreen != 12 && returnScreen != 10 && returnScreen != 13) {
                this.sound.playTrack(this.sound.trackForScreen());
            }
        } else if (screenState == 7) {
            this.sound.stopMusic();
        } else if (screenState == 10 || screenState == 11 || screenState == 13 || screenState == 12 || screenState == 14 || screenState == 18) {
            this.sound.playTrack(this.sound.trackForScreen());
        }

    }

    private void rc4Init(byte[] key) {
        int i;
        for (i = 0; i < 256; ++i) {
            this.rc4Box[i] = (byte) i;
        }

        int j = 0;

        for (i = 0; i < 256; ++i) {
            // Standard RC4 key schedule. The & 255 applies to the whole sum because + binds
            // tighter. Signed bytes therefore still give the correct index modulo 256. Keys of any
            // length are cycled with i % key.length.
            j = j + this.rc4Box[i] + key[i % key.length] & 255;
            byte tmp = this.rc4Box[i];
            this.rc4Box[i] = this.rc4Box[j];
            this.rc4Box[j] = tmp;
        }

        this.rc4I = 0;
        this.rc4J = 0;
    }

    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        // Hashes the bytes from last to first, multiplying by 147 and XOR-ing each signed byte,
        // with int overflow wrapping. For the one-byte string "1" (0x31) this gives 147 * 147 =
        // 21609 = 0x5469, and 0x5469 ^ 0x31 = 0x5458 = 21592. getBytes uses the platform default
        // encoding, so non-ASCII text can hash differently between devices.
        int hash = 147;

        try {
            int i = bytes.length;
            while (i > 0) {
                --i;
                hash = hash * 147 ^ bytes[i];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    public static long now() {
        // Returns 0 until the splash phase has ended.
        return runState >= 1 ? System.currentTimeMillis() : 0L;
    }

    public static InputStream getResourceStream(Class cls, String name) {
        if (runState >= 1) {
            if (cls != null) {
                return cls.getResourceAsStream(name);
            } else {
                // Class.getResourceAsStream resolves a name without a leading slash relative to
                // the class's package. Prefixing "/" makes a bare name like "a.png" resolve from
                // the jar root.
                if (!name.startsWith("/")) {
                    name = (new StringBuffer()).append("/").append(name).toString();
                }
                return (InputStream) "".getClass().getResourceAsStream(name);
            }
        } else {
            return null;
        }
    }

    private String decodeText(String encoded) {
        char[] c = new char[encoded.length()];
        encoded.getChars(0, encoded.length(), c, 0);
        int key = 0;

        for (int i = 0; i < c.length; ++i) {
            // Subtraction binds tighter than XOR, so each char becomes (c - 1) ^ index. For
            // example 'B' at index 0 gives 'A', and 'B' at index 1 gives 'A' ^ 1 = '@'. The index
            // counts from 0 for every call, so the same text always decodes the same way.
            c[i] = (char) (c[i] - 1 ^ key++);
        }

        return new String(c);
    }

    private void rc4Crypt(byte[] plain, int plainOffset, byte[] cipher, int cipherOffset, int len) {
        // i and j carry over between calls, so two calls on consecutive slices continue one
        // keystream. The same call both encrypts and decrypts. rc4Init must run first to reset the
        // state.
        int i = this.rc4I;
        int j = this.rc4J;

        for (int n = 0; n < len; ++n) {
            i = i + 1 & 0xff;
            j = j + this.rc4Box[i] & 0xff;
            byte tmp = this.rc4Box[i];
            this.rc4Box[i] = this.rc4Box[j];
            this.rc4Box[j] = tmp;
            // The sum of two signed bytes is masked to 0..255, which equals the unsigned sum
            // modulo 256.
            cipher[cipherOffset + n] = (byte) (plain[plainOffset + n] ^ this.rc4Box[this.rc4Box[i] + this.rc4Box[j] & 0xff]);
        }

        this.rc4I = i;
        this.rc4J = j;
    }

    private final void sha1Reset() {
        // These are the standard SHA-1 initial chaining values. A new 64-byte block buffer and
        // 80-word schedule are also allocated, because sha1Finish discards both.
        this.sha1H0 = 1732584193;
        this.sha1H1 = -271733879;
        this.sha1H2 = -1732584194;
        this.sha1H3 = 271733878;
        this.sha1H4 = 0;
        this.sha1Count = 0L;
        this.sha1BufLen = 0;
        this.sha1H4 = -1009589776;
        this.sha1Buf = new byte[64];
        this.sha1Words = new int[80];
    }

    private static void writeIntBE(byte[] buffer, int offset, int value) {
        // Writes value big-endian. For example 0x01020304 becomes bytes 01 02 03 04 at
        // offset..offset+3.
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    private void sha1Block(byte[] block, int blockOffset) {
        int[] w = this.sha1Words;

        int t = 0;
        while (t < 16) {
            // Loads 16 big-endian words. The first byte is not masked because the << 24 shift
            // pushes its sign bits out of the int.
            w[t] = block[blockOffset] << 24 | (block[blockOffset + 1] & 255) << 16 | (block[blockOffset + 2] & 255) << 8 | (block[blockOffset + 3] & 255);
            t++;
            blockOffset += 4;
        }

        for (t = 16; t < 80; t++) {
            // Expands the message schedule to 80 words, each a left-rotate by one of the XOR of
            // four earlier words.
            int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = x << 1 | x >>> 31;
        }

        int a = this.sha1H0;
        int b = this.sha1H1;
        int c = this.sha1H2;
        int d = this.sha1H3;
        int e = this.sha1H4;

        // Four stages of 20 rounds each, using the standard SHA-1 functions and round constants.
        // Their order and boundaries (20, 40, 60, 80) must not change.
        for (t = 0; t < 20; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; t < 40; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; t < 60; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; t < 80; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        this.sha1H0 += a;
        this.sha1H1 += b;
        this.sha1H2 += c;
        this.sha1H3 += d;
        this.sha1H4 += e;
        // Counts bits, 512 per block. sha1Finish snapshots this before padding, so the padding
        // blocks do not inflate the encoded length.
        this.sha1Count += 512L;
    }

    private final void sha1Finish(byte[] digestOutput, int digestOffset) {
        byte[] buffer = this.sha1Buf;
        if (buffer != null) {
            int pos = this.sha1BufLen;
            // Message length in bits = full blocks processed + pending bytes * 8. For 23 pending
            // bytes and no full block that is 184.
            long bitCount = this.sha1Count + (pos << 3);
            buffer[pos++] = -128;
            // The 0x80 byte is always appended. If that leaves fewer than 8 bytes for the length,
            // i.e. 56 or more bytes were pending, an extra padding block is hashed first.
            if (pos > 56) {
                while (pos < 64) {
                    buffer[pos++] = 0;
                }

                this.sha1Block(buffer, 0);
                pos = 0;
            }

            while (pos < 56) {
                buffer[pos++] = 0;
            }

            // The bit length goes in the last 8 bytes, big-endian, high word first.
            writeIntBE(buffer, 56, (int) (bitCount >> 32));
            writeIntBE(buffer, 60, (int) bitCount);
            this.sha1Block(buffer, 0);
            // The buffers are dropped, so calling again only re-emits the same digest. Any
            // sha1Update before the next sha1Reset would fail on the null buffer.
            this.sha1Buf = null;
            this.sha1Words = null;
        }

        writeIntBE(digestOutput, digestOffset, this.sha1H0);
        writeIntBE(digestOutput, digestOffset + 4, this.sha1H1);
        writeIntBE(digestOutput, digestOffset + 8, this.sha1H2);
        writeIntBE(digestOutput, digestOffset + 12, this.sha1H3);
        writeIntBE(digestOutput, digestOffset + 16, this.sha1H4);
    }

    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        this.sha1Finish(digest, 0);
        return digest;
    }

    private final void sha1Update(byte[] data, int offset, int length) {
        // Tops up a partly filled buffer first. If the new data cannot fill it, the block loop is
        // skipped and the bytes are just appended below.
        if (this.sha1BufLen > 0) {
            int space = 64 - this.sha1BufLen;
            if (length >= space) {
                System.arraycopy(data, offset, this.sha1Buf, this.sha1BufLen, space);
                this.sha1Block(this.sha1Buf, 0);
                this.sha1BufLen = 0;
                offset += space;
                length -= space;
            }
        }

        // Full 64-byte blocks are hashed straight from the caller's array without copying.
        while (length >= 64) {
            this.sha1Block(data, offset);
            offset += 64;
            length -= 64;
        }

        // Keeps the remainder, always under 64 bytes, for the next call or for sha1Finish.
        System.arraycopy(data, offset, this.sha1Buf, this.sha1BufLen, length);
        this.sha1BufLen += length;
    }

    public static Displayable currentDisplayable() {
        // Reports no current screen until runState reaches 1, even when the display already has
        // one.
        return Display.getDisplay(midlet).getCurrent() == null ? null : (runState < 1 ? null : Display.getDisplay(midlet).getCurrent());
    }

    private void markStarted() {
        ++runState;
    }

    /**
     * 从字节数组指定位置读取一个 32 位整数(大端序)。
     * 按高字节在前、低字节在后的顺序拼接 4 个字节形成 int。
     */
    private static int readIntBE(byte[] buffer, int offset) {
        // Each byte is masked to 0..255 before shifting, so a byte like 0xFF adds 255 instead of
        // sign-extending. Bytes FF FF FF FF read back as -1.
        int firstByte = buffer[offset] & 0xff;

        int secondByte = buffer[offset + 1] & 0xff;

        int thirdByte = buffer[offset + 2] & 0xff;

        int fourthByte = buffer[offset + 3] & 0xff;

        return firstByte << 24 | secondByte << 16 | thirdByte << 8 | fourthByte;
    }
    /**
     * 对加密负载进行 解密，数据完整性，格式，头部字节，SHA-1 校验
     */
    private byte[] decryptPayload(byte[] key, byte[] encryptedData) {
        // Payload layout: byte 0 must equal magicByte, and bytes 1–7 are mixed with the key to
        // derive the RC4 key. Everything from byte 8 on is encrypted. Once decrypted it holds a
        // 4-byte length, a 4-byte marker, the body, and a 20-byte SHA-1 of everything before it.
        // 36 = 8 header + 8 length/marker + 20 digest, so a 36-byte input carries an empty body.
        int byteLength = encryptedData.length;
        if (byteLength >= 36 && encryptedData[0] == this.magicByte) {
            this.sha1Reset();
            // The RC4 key is SHA-1(bytes 1..7 of the input ‖ key). The 20-byte digest becomes the
            // RC4 key, so one changed header byte yields an unrelated keystream.
            this.sha1Update(encryptedData, 1, 7);
            this.sha1Update(key, 0, key.length);
            this.rc4Init(this.sha1Digest());
            // Only bytes from offset 8 are encrypted. For a 100-byte input, decrypted holds 92
            // bytes.
            byte[] decrypted = new byte[byteLength - 8];
            this.rc4Crypt(encryptedData, 8, decrypted, 0, byteLength - 8);
            this.sha1Reset();
            // The check hash starts with all 8 plain header bytes, magic byte included. It
            // continues over the decrypted data minus its last 20 bytes. For a 100-byte input that
            // is 8 + 72 bytes, compared against decrypted[72..91].
            this.sha1Update(encryptedData, 0, 8);
            this.sha1Update(decrypted, 0, byteLength - 28);
            byte[] digest = this.sha1Digest();

            // Any single differing digest byte rejects the payload with an exception. loadPayload
            // turns that exception into null.
            for (int i = 0; i < 20; ++i) {
                if (digest[i] != decrypted[byteLength - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }

            // Both fields are big-endian. The marker must be 0xFFFFFFFF (-1). The length sizes the
            // returned array, but the copy below always moves byteLength - 36 bytes. A smaller
            // length therefore makes arraycopy throw, and a larger one leaves zero bytes at the
            // end.
            int resultLength = readIntBE(decrypted, 0);
            int marker = readIntBE(decrypted, 4);
            byte[] result = new byte[resultLength];
            if (marker == -1) {
                // The body sits between the 8 length/marker bytes and the 20 digest bytes. For a
                // 100-byte input that is 100 - 36 = 64 bytes taken from decrypted[8..71].
                System.arraycopy(decrypted, 8, result, 0, byteLength - 36);
                return result;
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    private byte[] loadPayload() {
        byte[] result = null;
        try {
            // The 16-byte key is two 8-byte halves, each produced by decodeText at run time. If
            // either decoded string yields fewer than 8 bytes, arraycopy throws and the method
            // returns null.
            byte[] key = new byte[16];
            byte[] part = this.decodeText("ehb712a8").getBytes();
            System.arraycopy(part, 0, key, 0, 8);
            part = this.decodeText("8ah5ch?g").getBytes();
            System.arraycopy(part, 0, key, 8, 8);
            // Any failure inside decryption, wrong magic, short input or a hash mismatch, ends as
            // a null return rather than an exception.
            result = this.decryptPayload(key, payload);
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    private void loadResources() {
        try {
            // payload is replaced by the decrypted body. If decryption failed it becomes null, the
            // first payload[offset] below throws, and the catch block destroys the MIDlet.
            payload = this.loadPayload();
            int offset = 0;

            // The first 80 bytes are 20 big-endian ints, kept as decimal strings. decodeText later
            // rewrites these strings one per splash frame. Bytes from offset 80 to the end are the
            // splash image.
            for (int i = 0; i < stringTable.length; ++i) {
                stringTable[i] = (new StringBuffer()).append("").append(((payload[offset]) & 255) << 24 | ((payload[offset + 1] & 255) << 16) | ((payload[offset + 2] & 255) << 8) | (payload[offset + 3] & 255)).toString();
                offset += 4;
            }

            this.splashImage = Image.createImage(payload, 80, payload.length - 80);
            // Drops the decrypted buffer once the image is built, so the whole body is not held
            // for the life of the class.
            payload = null;
            if (this.splashImage == null) {
                midlet.notifyDestroyed();
                return;
            }
        } catch (Exception e) {
            payload = null;
            // A body too short for the 80-byte table, or an image that cannot be decoded, also
            // ends here and shuts the application down.
            midlet.notifyDestroyed();
        }
    }

    private static final void drawOutlinedText(Graphics graphics, String message, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(message, x, y - 1, 20);
        graphics.drawString(message, x - 1, y, 20);
        graphics.drawString(message, x + 1, y, 20);
        graphics.drawString(message, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(message, x, y, 20);
    }

    public void runAppHooks() throws Exception {
        ((AppMid) midlet).splashFinished();
        ((AppMid) midlet).startMain();
    }

    private void onTick() {}

    public GameCanvas(MIDlet midlet) {
        // The splash runs 2048 / 64 = 32 counted frames at up to 64 ms each.
        this.frameDelay = 64;
        this.maxTicks = 2048L;
        ticks = 0L;
        GameCanvas.midlet = midlet;
        // Resources are decrypted before the canvas is made current, so the first splash paint can
        // already draw splashImage.
        this.loadResources();
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }

    public void startThread() {
        (new Thread(this)).start();
    }

    public static boolean verifyChecksum0() {
        // hashString returns an int and ticks is a long, so the subtraction happens in long
        // arithmetic and cannot wrap. After the splash, ticks is 2048. The method returns true
        // when the stored value does not match.
        if (checksum18 != hashString(GameCanvas.stringTable[18]) - ticks) {
            return true;
        }
        return false;
    }

    public static boolean verifyChecksum1() {
        // Same comparison as verifyChecksum0 against entry 17. Here the stored constant is a long,
        // so it is compared without narrowing.
        if (checksum17 != hashString(GameCanvas.stringTable[17]) - ticks) {
            return true;
        }
        return false;
    }

    public static boolean verifyChecksum2() {
        // Same comparison against entry 6.
        if (checksum6 != hashString(GameCanvas.stringTable[6]) - ticks) {
            return true;
        }
        return false;
    }
}
