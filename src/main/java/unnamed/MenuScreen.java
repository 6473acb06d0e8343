/*
 * Runs the title sequence and main menu as a small state machine held in screenState. It plays a
 * three-picture story intro with black strip wipes, then shows a six-item menu over homing arrow
 * particles, plus music, help, about, exit-prompt and save-slot sub-screens. The owner calls
 * update for input and paint for drawing each frame. paint also advances the intro timers and
 * wipes, so the intro only moves while frames are painted. update ignores all input while a wipe
 * runs, and each handler clears the static GameCanvas key flags it consumes so that one press acts
 * only once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.AppMid;

public final class MenuScreen {
    /**
     * Screen mode: 0 is the intro, 1 the main menu, 2 the music setting, 3 and 6 help text, 4
     * about text, 5 the exit prompt, and 7, 9 and 10 are save-slot screens; paint and update both
     * switch on it.
     */
    private byte screenState;
    private Loader settings = null;
    private GameCanvas game;
    /**
     * Which intro picture and caption is current, 0 to 2; it is static, so it is shared by every
     * MenuScreen, and the constructor resets it.
     */
    private static byte introStep = 0;
    /**
     * Highlighted menu item, 0 to 5, wrapping at both ends; it also picks which band of the letter
     * image is shown.
     */
    private byte selectedItem;
    /**
     * Live Particle objects; paint adds, moves and removes them.
     */
    private Vector sprites = new Vector();
    private MenuCommand menuCommand = new MenuCommand();
    /**
     * Wipe kind: 0 reveals the picture by shrinking strips, 1 covers it by growing strips.
     */
    private int introPhase = 0;
    /**
     * Frames painted since the current wipe started; startTransition resets it.
     */
    private int phaseTimer = 0;
    /**
     * True while a wipe runs; paint advances the wipe and update ignores all input until this
     * clears.
     */
    private boolean animating = true;
    /**
     * True while the intro caption is on screen and paint is watching for it to finish.
     */
    private boolean textShown = false;
    private TextBox textBox = new TextBox(this.game);
    private String[] introTexts = {"商朝末年，纣王暴虐无道。周武王奉天伐纣，建立了大周朝，但邪仙恶道横行，百姓仍然生活在水深火热之中。", "周太师姜子牙凭手中的封神榜，以无上法力将邪仙封在了封神台之上。不料姜子牙的师弟申公豹负隅顽抗之下，解开了上古魔神蚩尤的封印。", "为了重新封住蚩尤，拯救华夏大陆，无数勇士前往封印蚩尤的所在地黄帝冢，试图挑战蚩尤，然而，他们都失败了……"};
    /**
     * Counts main-menu frames only and drives particle spawning.
     */
    private int frameCount;
    private String musicOnLabel = "音乐：开";
    private String musicOffLabel = "音乐：关";
    private String changeLabel = "更改";
    private String exitConfirmText = "确认退出？";
    /**
     * Save slot highlighted on screen 10, either 0 or 1.
     */
    private byte subMenuIndex;
    /**
     * Set when the chosen slot already holds a save, so a second confirm is needed before saving.
     */
    private boolean pendingChoice;
    private Image backgroundImage;
    private Image letterImage;
    private Image cgImage;
    private Image[] arrowImages;
    /**
     * Target area around the homing point; a particle found inside it is removed.
     */
    static Rect centerArea = new Rect(100, 140, 40, 40, -1);

    /**
     * loadImages sets state 1, so the state is put back to 0 after that call to play the intro
     * first; the intro strip is loaded separately from the menu images.
     */
    public MenuScreen(GameCanvas game) {
        this.menuCommand.reset();
        this.game = game;
        this.settings = Loader.getInstance();
        this.loadImages();
        this.screenState = 0;
        introStep = 0;
        this.cgImage = Ui.loadImage("/menu/cg");
    }

    /**
     * Preselects item 1 when any save exists, else item 0. Loads the menu images only when they
     * are not already loaded (starting a new game nulls them), then switches to the main menu.
     */
    public final void loadImages() {
        if (GameCanvas.hasSaves()) {
            this.selectedItem = 1;
        } else {
            this.selectedItem = 0;
        }

        if (this.backgroundImage == null) {
            this.backgroundImage = Ui.loadImage("/menu/main0");
            this.letterImage = Ui.loadImage("/menu/menu_letter");
            this.arrowImages = new Image[3];

            for(int i = 0; i < this.arrowImages.length; ++i) {
                this.arrowImages[i] = Ui.loadImage("/menu/ar" + i);
            }
        }

        this.screenState = 1;
    }

    public final void paint(Graphics graphics) {
        switch(this.screenState) {
            case 0:
                // the intro picture is a strip of three frames, one per intro step
                switch(introStep) {
                    case 0:
                        // Each frame is a third of the strip's width, clipped to a centred window.
                        // Step 0 shifts the strip left by two frames so its third frame fills the
                        // window, step 1 shows the middle frame and step 2 the first. Example: a
                        // 180-wide strip gives 60-wide frames and a window at x 90, so step 0
                        // draws at x -30.
                        graphics.setClip(((240 - this.cgImage.getWidth() / 3) >> 1), 0, this.cgImage.getWidth() / 3, this.cgImage.getHeight());
                        graphics.drawImage(this.cgImage, ((240 - this.cgImage.getWidth() / 3) >> 1) - ((this.cgImage.getWidth() / 3) << 1), 0, 0);
                        // Reset the clip so the caption and the wipes can use the whole 240×320
                        // screen.
                        graphics.setClip(0, 0, 240, 320);
                        if (this.textShown) {
                            this.textBox.draw(graphics);
                            // The caption counts as done once revealed passes 20 plus twice the
                            // text length, e.g. above 120 for a 50-character text. The covering
                            // wipe then starts and the caption is no longer watched.
                            if (this.textBox.revealed > 20 + (this.textBox.text.length() << 1)) {
                                this.startTransition(1);
                                this.animating = true;
                                this.textShown = false;
                            }
                        }
                        break;
                    case 1:
                        graphics.setClip(((240 - this.cgImage.getWidth() / 3) >> 1), 0, this.cgImage.getWidth() / 3, this.cgImage.getHeight());
                        graphics.drawImage(this.cgImage, ((240 - this.cgImage.getWidth() / 3) >> 1) - this.cgImage.getWidth() / 3, 0, 0);
                        graphics.setClip(0, 0, 240, 320);
                        if (this.textShown) {
                            this.textBox.draw(graphics);
                            if (this.textBox.revealed > 20 + (this.textBox.text.length() << 1)) {
                                this.startTransition(1);
                                this.animating = true;
                                this.textShown = false;
                            }
                        }
                        break;
                    case 2:
                        graphics.setClip(((240 - this.cgImage.getWidth() / 3) >> 1), 0, this.cgImage.getWidth() / 3, this.cgImage.getHeight());
                        graphics.drawImage(this.cgImage, 240 - this.cgImage.getWidth() / 3 >> 1, 0, 0);
                        graphics.setClip(0, 0, 240, 320);
                        if (this.textShown) {
                            this.textBox.draw(graphics);
                            if (this.textBox.revealed > 20 + (this.textBox.text.length() << 1)) {
                                this.startTransition(1);
                                this.animating = true;
                                this.textShown = false;
                            }
                        }
                        break;
                    case 3:
                        // The prompt blinks: it is drawn only while blinkTick is under 4.
                        if (GameCanvas.blinkTick < 4) {
                            Ui.drawDarkText(graphics, "任意键继续", 240 - GameData.charWidth * 5 >> 1, 295, 0);
                        }
                }

                // The skip hint shows only between wipes, which is when update accepts the right
                // soft key.
                if (!this.animating) {
                    Ui.drawDarkText(graphics, "按右软键跳过", 240, 320, 40);
                }
                break;
            case 1:
                graphics.drawImage(this.backgroundImage, 0, 0, 0);
                // Spawns a new particle on every third menu frame.
                if (this.frameCount % 3 == 1) {
                    this.sprites.addElement(new Particle(this.arrowImages));
                }

                for(int i = 0; i < this.sprites.size(); ++i) {
                    Particle p = (Particle)this.sprites.elementAt(i);
                    Graphics g = graphics;
                    g.setColor(-1);
                    // Anchor 3 centres each image on its point. The head sits at the current
                    // position and the two trail images at positions two and three steps back,
                    // read from the five-slot ring; the ring holds those entries only once age
                    // passes 2 and 3.
                    g.drawImage(p.frames[0], p.posX, p.posY, 3);
                    if (p.age > 2) {
                        g.drawImage(p.frames[1], p.trail[(p.age - 3) % 5][0], p.trail[(p.age - 3) % 5][1], 3);
                    }

                    if (p.age > 3) {
                        g.drawImage(p.frames[2], p.trail[(p.age - 4) % 5][0], p.trail[(p.age - 4) % 5][1], 3);
                    }

                    // For its first five steps a particle wanders; after that it homes on the
                    // screen centre.
                    if (p.age < 5) {
                        p.move();
                    } else {
                        // steer towards the screen centre; the particle is dropped once it is inside the centre area
                        int centerX = 120;
                        int centerY = 160;
                        int dx = centerX - p.posX;
                        int dy = centerY - p.posY;
                        // Containment is tested before this step's move, so a particle that
                        // reaches the area is still moved and drawn this frame and is removed at
                        // its end.
                        p.removable = Ui.contains(p.posX, p.posY, centerArea);
                        // A zero dx would divide by zero below, so it is forced to 1.
                        if (Math.abs(dx) < 1) {
                            dx = 1;
                        }

                        // Horizontally: if moving away from the centre, decelerate by 1 per frame
                        // until turned round; otherwise jump straight to full speed 10 towards it.
                        if (centerX < p.posX) {
                            if (p.velX > 0) {
                                p.accX = -1;
                            } else {
                                p.velX = -10;
                                p.accX = 0;
                            }
                        } else if (p.velX < 0) {
                            p.accX = 1;
                        } else {
                            p.velX = 10;
                            p.accX = 0;
                        }

                        // Vertical speed is scaled from the horizontal one so the step points at
                        // the centre. For dx -60, dy 30 and velX -10 it is |30*-10/-60| = 5,
                        // downwards because the centre is below. If the particle is moving away,
                        // it instead turns by 1 per frame.
                        if (centerY < p.posY) {
                            if (p.velY > 0) {
                                p.accY = -1;
                            } else {
                                p.velY = -Math.abs(dy * p.velX / dx);
                                p.accY = 0;
                            }
                        } else if (p.velY < 0) {
                            p.accY = 1;
                        } else {
                            p.velY = Math.abs(dy * p.velX / dx);
                            p.accY = 0;
                        }

                        // Both components are then clamped to ±10.
                        p.velX += p.accX;
                        p.velY += p.accY;
                        if (p.velX > 10) {
                            p.velX = 10;
                        } else if (p.velX < -10) {
                            p.velX = -10;
                        }

                        if (p.velY > 10) {
                            p.velY = 10;
                        } else if (p.velY < -10) {
                            p.velY = -10;
                        }
                    }

                    // Apply the velocity and store the new position in the ring at age mod 5
                    // before ageing; the trail reads above rely on this order.
                    p.posX += p.velX;
                    p.posY += p.velY;
                    p.trail[p.age % 5][0] = p.posX;
                    p.trail[p.age % 5][1] = p.posY;
                    ++p.age;
                    if (p.removable) {
                        // Decrement i so the element shifted into this slot is not skipped.
                        this.sprites.removeElementAt(i--);
                    }
                }

                Graphics g = graphics;
                // the letter image holds six stacked labels, one per menu item
                int letterWidth = this.letterImage.getWidth();
                // Each band is a sixth of the image high and is drawn centred, 12 pixels above the
                // bottom; the image is shifted up one band per item. Example: a 180-high image
                // gives 30-high bands at y 278, and item 2 draws the image at y 218 so its rows 60
                // to 89 show.
                int letterHeight = this.letterImage.getHeight() / 6;
                int letterX = 240 - letterWidth >> 1;
                int letterY = 320 - 12 - letterHeight;
                g.setClip(letterX, letterY, letterWidth, letterHeight);
                g.drawImage(this.letterImage, letterX, letterY - letterHeight * this.selectedItem, 0);
                ++this.frameCount;
                break;
            case 2:
                // A frame four characters wide, centred, around the label that shows the current
                // music setting.
                Ui.drawTiledFrame(graphics, GameCanvas.instance.choiceIcons, 240 - (GameData.charWidth << 2) >> 1, 150, 4 * GameData.charWidth, GameData.fontHeight);
                if (this.settings.isMusicOn()) {
                    Ui.drawText(graphics, this.musicOnLabel, 240 - (GameData.charWidth << 2) >> 1, 160, 0);
                } else {
                    Ui.drawText(graphics, this.musicOffLabel, 240 - (GameData.charWidth << 2) >> 1, 160, 0);
                }

                Ui.drawTiledFrame(graphics, GameCanvas.instance.choiceIcons, 0, 285, 2 * GameData.charWidth, GameData.fontHeight);
                Ui.drawText(graphics, this.changeLabel, 10, 313, 20 | 16);
                Ui.drawBackButton(graphics);
                break;
            case 3:
            case 6:
                this.textBox.paint(graphics);
                Ui.drawConfirmBackButtons(graphics);
                break;
            case 4:
                this.textBox.paint(graphics);
                Ui.drawConfirmBackButtons(graphics);
                break;
            case 5:
                Ui.drawWrappedText(graphics, this.exitConfirmText, 5, 160);
                Ui.drawConfirmBackButtons(graphics);
                break;
            case 7:
            case 9:
            case 10:
                this.game.drawSaveSlotInfo(graphics);
                Ui.drawConfirmBackButtons(graphics);
        }

        // Wipes are drawn over whatever the current state painted, in the band from y 10 to 170.
        if (this.animating) {
            Graphics g = graphics;
            if (this.introPhase == 0) {
                // Twelve 20-pixel strips placed from the right; strip i is 20 - phaseTimer + i
                // wide. Strip 0 vanishes at timer 20 and strip 11 at 31, which is why the wipe
                // ends once the timer passes 30.
                for(int i = 0; i < 12; ++i) {
                    g.setColor(0);
                    g.fillRect(240 - i * 20, 10, 20 - this.phaseTimer + i, 160);
                }

                if (this.phaseTimer > 30) {
                    this.animating = false;
                    if (introStep == 0) {
                        // The revealed picture then gets its caption, and textShown makes paint
                        // watch for the caption to finish.
                        this.textBox.show(this.introTexts[0], 230, 185, 5, -1);
                        this.textShown = true;
                    } else if (introStep == 1) {
                        this.textBox.show(this.introTexts[1], 230, 185, 5, -1);
                        this.textShown = true;
                    } else if (introStep == 2) {
                        this.textBox.show(this.introTexts[2], 230, 185, 5, -1);
                        this.textShown = true;
                    }
                }
            } else if (this.introPhase == 1) {
                // Strips start at i*20, slide left by up to 18 pixels with the timer and grow by 2
                // per frame. Past timer 20 each strip is more than 20 wide, so the band is fully
                // covered.
                for(int i = 0; i < 12; ++i) {
                    g.setColor(0);
                    g.fillRect(i * 20 - ((this.phaseTimer % 10) << 1), 10, (this.phaseTimer << 1) - i, 160);
                }

                // Once the band is covered, steps 0 and 1 advance introStep and start the
                // revealing wipe for the next picture. Step 2 ends the intro, drops the strip
                // image and clears keys so no press carries into the menu.
                if (this.phaseTimer > 20) {
                    this.animating = false;
                    if (introStep == 0) {
                        this.startTransition(0);
                        introStep = 1;
                    } else if (introStep == 1) {
                        this.startTransition(0);
                        introStep = 2;
                    } else if (introStep == 2) {
                        this.screenState = 1;
                        this.cgImage = null;
                        GameCanvas.clearKeys();
                    }
                }
            }

            // The wipe clock advances only when paint runs.
            ++this.phaseTimer;
        }
    }

    /**
     * Handles one frame of input for the current state; nothing happens while a wipe is animating.
     */
    public final void update() {
        if (!this.animating) {
            switch (this.screenState) {
                case 0:
                    // The right soft key skips the rest of the intro and goes straight to the
                    // menu.
                    if (GameCanvas.softKeyRight) {
                        this.screenState = 1;
                        this.cgImage = null;
                        this.animating = false;
                        GameCanvas.clearKeys();
                    }
                    return;
                case 1:
                    if (GameCanvas.leftKey) {
                        GameCanvas.leftKey = false;
                        // The byte decrement wraps 0 to 5; the increment below wraps 5 to 0.
                        this.selectedItem = --this.selectedItem < 0 ? 5 : this.selectedItem;
                        return;
                    }

                    if (GameCanvas.rightKey) {
                        GameCanvas.rightKey = false;
                        this.selectedItem = ++this.selectedItem > 5 ? 0 : this.selectedItem;
                        return;
                    }

                    if (GameCanvas.softKeyLeft || GameCanvas.fireKey) {
                        GameCanvas.fireKey = false;
                        GameCanvas.softKeyLeft = false;
                        // Items 0 and 1 depend on menuCommand: selection 1 is handled here, and
                        // any other selection is passed to AppMid.instance.handleCommand.
                        byte selectedCommand = this.menuCommand.getSelected();
                        switch (this.selectedItem) {
                            case 0:
                                if (selectedCommand == 1) {
                                    GameCanvas.needReload = false;
                                    // Drop the menu images and request garbage collection before
                                    // resetGame; loadImages reloads the images because they are
                                    // null.
                                    this.backgroundImage = null;
                                    this.letterImage = null;
                                    this.cgImage = null;
                                    System.gc();
                                    this.game.resetGame();
                                    return;
                                } else {
                                    AppMid.instance.handleCommand(this.menuCommand);
                                    return;
                                }
                            case 1:
                                if (selectedCommand == 1) {
                                    // Selection 1 loads every save's data and opens the save-slot
                                    // list, state 7.
                                    this.screenState = 7;
                                    this.game.loadAllSaves();
                                    return;
                                }

                                AppMid.instance.handleCommand(this.menuCommand);
                                return;
                            case 2:
                                this.screenState = 2;
                                return;
                            // Item 3 shows the about text in state 4, and item 4 shows the help
                            // text in state 3.
                            case 3:
                                this.textBox = new TextBox("关于", 10, 30, 220, 15119972, this.game);
                                this.screenState = 4;
                                return;
                            case 4:
                                this.textBox = new TextBox("【描述】\n狐仙妲己帮助英俊少年大战蚩尤\n【操作】\n平时：\n2468控制主角横竖移动；\n1379控制主角斜向移动；\n左软键进入功能菜单；\n战斗中：\n左右键选择指令，5键/左软键/中键确认；\n【0键回城】\n游戏中按0键可以立刻返回村庄；\n【自动战斗】\n战斗中按0键可以进行自动战斗；\n【装备升级】\n游戏中可以购买素材来强化主角的装备，装备升级需要在强化工匠处进行；", 10, 30, 220, 15119972, this.game);
                                this.screenState = 3;
                                return;
                            case 5:
                                this.screenState = 5;
                        }
                    }
                    break;
                case 2:
                    if (GameCanvas.softKeyLeft) {
                        GameCanvas.softKeyLeft = false;
                        // The left soft key toggles music; keys are cleared afterwards in every
                        // case.
                        this.settings.setMusicOn(!this.settings.isMusicOn());
                    } else if (GameCanvas.softKeyRight) {
                        GameCanvas.softKeyRight = false;
                        this.screenState = 1;
                    }
                    GameCanvas.clearKeys();
                    break;
                case 3:
                case 4:
                    // Either soft key closes the text; only the right flag is reset here, and
                    // clearKeys resets the rest.
                    if (GameCanvas.softKeyRight || GameCanvas.softKeyLeft) {
                        GameCanvas.softKeyRight = false;
                        this.screenState = 1;
                    }
                    GameCanvas.clearKeys();
                    break;
                case 5:
                    if (GameCanvas.softKeyLeft) {
                        // Settings are saved before the application exits.
                        this.settings.save();
                        AppMid.exit();
                    } else if (GameCanvas.softKeyRight) {
                        GameCanvas.softKeyRight = false;
                        this.screenState = 1;
                    }
                    break;
                case 6:
                    if (GameCanvas.softKeyRight) {
                        GameCanvas.softKeyRight = false;
                        // State 6 leaves through the game's screen 5 rather than back to this
                        // menu.
                        this.game.setScreen((byte)5);
                    }
                    break;
                case 7:
                case 9:
                    // The game handles slot choice every frame. The right soft key leaves: from
                    // state 9 to the exit prompt, from state 7 to the menu.
                    this.game.chooseSlot();
                    if (GameCanvas.softKeyRight) {
                        GameCanvas.softKeyRight = false;
                        if (this.screenState == 9) {
                            this.setState(5);
                        } else {
                            this.screenState = 1;
                        }
                    }
                    GameCanvas.clearKeys();
                    break;
                case 10:
                    // While the second confirm is pending, confirm saves into the slot and the
                    // right soft key cancels; no other key acts.
                    if (this.pendingChoice) {
                        if (!GameCanvas.softKeyLeft && !GameCanvas.fireKey) {
                            if (GameCanvas.softKeyRight) {
                                GameCanvas.softKeyRight = false;
                                this.pendingChoice = false;
                            }
                        } else {
                            GameCanvas.fireKey = false;
                            GameCanvas.softKeyLeft = false;
                            this.pendingChoice = false;
                            this.game.saveGame(this.subMenuIndex);
                        }

                        return;
                    }

                    // Up and down cycle between slots 0 and 1.
                    if (GameCanvas.upKey) {
                        GameCanvas.upKey = false;
                        this.subMenuIndex = --this.subMenuIndex < 0 ? 1 : this.subMenuIndex;
                        return;
                    }

                    if (GameCanvas.downKey) {
                        GameCanvas.downKey = false;
                        this.subMenuIndex = ++this.subMenuIndex > 1 ? 0 : this.subMenuIndex;
                        return;
                    }

                    if (GameCanvas.softKeyLeft || GameCanvas.fireKey) {
                        GameCanvas.fireKey = false;
                        GameCanvas.softKeyLeft = false;
                        // An occupied slot asks for a second confirm; an empty one is saved
                        // straight away.
                        if (GameCanvas.hasSave(this.subMenuIndex)) {
                            this.pendingChoice = true;
                        } else {
                            this.game.saveGame(this.subMenuIndex);
                        }
                    } else if (GameCanvas.softKeyRight) {
                        GameCanvas.softKeyRight = false;
                        // The right soft key goes to the exit prompt.
                        this.setState(5);
                    }
            }

        }
    }

    /**
     * Starts a wipe of the given kind from timer 0 and blocks input until paint finishes it.
     */
    private void startTransition(int phase) {
        this.introPhase = phase;
        this.phaseTimer = 0;
        this.animating = true;
    }

    /**
     * Switches screen from outside this class; states 3 and 6 get a fresh help text box, and other
     * states keep the current one.
     */
    public final void setState(int state) {
        this.screenState = (byte)state;
        if (this.screenState == 3 || this.screenState == 6) {
            this.textBox = new TextBox("【描述】\n狐仙妲己帮助英俊少年大战蚩尤\n【操作】\n平时：\n2468控制主角横竖移动；\n1379控制主角斜向移动；\n左软键进入功能菜单；\n战斗中：\n左右键选择指令，5键/左软键/中键确认；\n【0键回城】\n游戏中按0键可以立刻返回村庄；\n【自动战斗】\n战斗中按0键可以进行自动战斗；\n【装备升级】\n游戏中可以购买素材来强化主角的装备，装备升级需要在强化工匠处进行；", 10, 30, 220, 15119972, this.game);
        }

    }
}
