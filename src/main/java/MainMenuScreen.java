/*
 * Runs the title flow as a state machine held in `state`: a results screen after a game, a splash,
 * the seven-entry main menu, start selection, ranking, options, help, about, exit prompt and
 * web-page exit. `loadResources` must run first, because it loads the images that `render` draws
 * and picks the starting state. Each frame `updateState` reads keys, changes `state`, `selection`,
 * `phase` and the `GameSave` statics, and returns a scene id; `render` then paints whatever
 * `state` now holds. Starting a game writes its settings into `GameSave` and returns scene 2.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Title screen: main menu, start selection, ranking, help, about and exit prompts.
public final class MainMenuScreen extends GameWorld {
    /**
     * Backdrop drawn only by the web-exit screen (state 106).
     */
    private Image exitBackground;
    /**
     * Three sheets: index 0 holds 12-pixel menu label rows, index 1 holds menu parts and the
     * 9-pixel digit strip, index 2 holds ranking badges.
     */
    private Image[] images;
    /**
     * Screen code that both `render` and `updateState` switch on; codes 0–3 and 10–13 are in-menu
     * screens, and codes 102–107 are prompts, text pages and exits.
     */
    private int state = 0;
    /**
     * Slot 0 is the main-menu cursor (0–6); slot 1 + slot 0 holds the sub-choice for the chosen
     * entry, so starting a game uses slot 1.
     */
    private int[] selection;
    /**
     * Zero while the player picks a start choice; confirming sets it to 1, and each later frame
     * adds one until it passes 4 and the game starts.
     */
    private int phase = 0;
    /**
     * Flag bits read from the save when resources load; bit 0 widens the start-choice range.
     */
    private int seed = 0;
    /**
     * Lowest start choice allowed, with `rangeSize` giving how many follow; left and right wrap
     * inside this window.
     */
    private int minIndex = 0;
    private int rangeSize = 0;
    private int spare = 0;
    /**
     * Static, so it outlives any one screen instance: the splash (state 13) is picked only while
     * it is still zero.
     */
    private static long startTime;
    /**
     * Draw flag passed to every `drawFrame` call; reset to 0 each render and set to 2 only for the
     * animated icon.
     */
    private int drawMode = 0;

    static {
        startTime = 0L;
    }

    public MainMenuScreen() {
        super(0);
        // Holds the three sheets filled in `loadResources`.
        this.images = new Image[3];
    }

    /**
     * Steps the loading bar between image loads, so each `drawLoadingBar` call marks one step of
     * progress across the tiles.
     */
    public final void loadResources() {
        try {
            this.exitBackground = Image.createImage("/gplus/exitbg.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Shared resources are loaded and stage resources freed before the menu images below are
        // loaded.
        this.loadCommonResources();
        this.releaseStageResources();

        drawLoadingBar(GameCanvas.offscreenGraphics, tileX, tileY, 1);
        this.icons[0] = loadImage(firstIconId);
        this.icons[1] = loadImage(secondIconId);

        drawLoadingBar(GameCanvas.offscreenGraphics, tileX + 1, tileY, 1);
        this.images[0] = loadImage(menuLabelsImageId);

        drawLoadingBar(GameCanvas.offscreenGraphics, tileX + 2, tileY, 1);
        this.images[1] = loadImage(menuPartsImageId);

        drawLoadingBar(GameCanvas.offscreenGraphics, tileX + 3, tileY, 1);
        this.images[2] = loadImage(rankingImageId);

        this.bigIcons[0] = loadImage(firstBigIconId);
        this.bigIcons[1] = loadImage(secondBigIconId);

        // After a finished game the results screen (state 0) shows first; otherwise the splash
        // shows if it has not run yet, else the menu.
        if (GameSave.started) {
            this.state = 0;
        } else {
            if (startTime == 0L) {
                this.state = 13;
            } else {
                this.state = 1;
            }

            this.setupMenu();
        }

        // Cleared so the next entry into this screen does not show the results again.
        GameSave.started = false;
        this.selection = new int[7];
        // Must be read before the start entry is confirmed, since the range calculation in state 1
        // depends on it.
        this.seed = GameSave.readFlags();
        drawLoadingBar(GameCanvas.offscreenGraphics, tileX + 4, tileY, 1);
        drawLoadingBar(GameCanvas.offscreenGraphics, tileY, tileY, 1);
        // Resets the tile fields that served as loading-bar positions.
        this.tileY = 5;
        this.tileX = 0;
    }

    /**
     * Drops the sheet, icon and backdrop references so `System.gc` can reclaim them;
     * `loadResources` must run again before the next render.
     */
    public final void releaseResources() {
        this.exitBackground = null;

        this.images[0] = null;
        this.images[1] = null;
        this.images[2] = null;
        this.icons[0] = null;
        this.icons[1] = null;
        System.gc();
    }

    /**
     * Each case paints its whole screen and sets the soft-key labels for it; nothing is shared
     * between cases except `drawMode`.
     */
    public final void render(Graphics graphics) {
        this.drawMode = 0;
        switch (this.state) {
            case 0:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, canvas.getHeight());
                this.drawMode = 0;
                // Results screen: title strip, two rows of eight 30-pixel border tiles, score
                // label, and the score right-aligned at x 205.
                drawFrame(graphics, this.images[1], 51, 43, 15, 0, 138, 12, this.drawMode);

                for (int column = 0; column < 8; ++column) {
                    drawFrame(graphics, this.images[1], column * 30, 97, 136, 24, 30, 7, this.drawMode);
                    drawFrame(graphics, this.images[1], column * 30, 134, 136, 31, 30, 7, this.drawMode);
                }

                drawFrame(graphics, this.images[1], 35, 115, 95, 58, 40, 8, this.drawMode);
                this.drawNumber(graphics, GameSave.score, 205, 115);
                graphics.setColor(255, 255, 255);
                graphics.drawString("辛苦了。", (240 - graphics.getFont().stringWidth("辛苦了。")) / 2, 152, TEXT_ANCHOR);
                // The record message is hidden when the low two bits of `frameCount` are zero, so
                // it shows three frames out of four.
                if (GameSave.newRecord && (frameCount & 3) != 0) {
                    graphics.setColor(255, 255, 0);
                    graphics.drawString(" ！记录更新！ ", 60, 195, TEXT_ANCHOR);
                    graphics.drawString("恭喜创造新记录", 60, 217, TEXT_ANCHOR);
                }

                // Alternates 0 and 1 every four frames, switching the icon source between (0,0)
                // and (204,68).
                int blink = frameCount >> 2 & 1;
                this.drawMode = 2;
                drawFrame(graphics, bigIcons[0], 13, 195, blink * 204, blink * 68, 34, 34, this.drawMode);
                this.setSoftKeys(null, "返回");
                return;
            case 1:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, canvas.getHeight());
                drawPanel(graphics, 0);
                // Label row chosen by the cursor: entry n is the 12-pixel strip at y n*12 of the
                // label sheet, with side arrows beside it.
                drawFrame(graphics, this.images[0], 36, 169, 0, this.selection[0] * 12, 168, 12, this.drawMode);
                drawFrame(graphics, this.images[1], 4, 167, 0, 36, 32, 15, this.drawMode);
                drawFrame(graphics, this.images[1], 204, 167, 32, 36, 32, 15, this.drawMode);
                graphics.setColor(255, 255, 255);
                this.setSoftKeys("选择", "退出");
                return;
            case 2:
                this.drawMode = 0;
                // Odd phases after confirming fill the screen white, so phases 1–4 flash white and
                // menu on alternate frames.
                if ((this.phase & 1) == 0) {
                    drawPanel(graphics, 0);
                    drawFrame(graphics, this.images[0], 36, 169, 0, this.selection[0] * 12, 168, 12, this.drawMode);
                    // First row serves save flags below 4, where choices stay within 0–1; the
                    // second serves the 12-choice range, indices 0–11.
                    int[][] labelRows = new int[][]{{7, 8}, {7, 9, 10, 11, 12, 13, 9, 10, 11, 12, 13, 14}};
                    if (this.selection[0] == 0) {
                        if (GameSave.flags < 4) {
                            drawFrame(graphics, this.images[0], 36, 192, 0, labelRows[0][this.selection[1 + this.selection[0]]] * 12, 168, 12, this.drawMode);
                        } else {
                            drawFrame(graphics, this.images[0], 36, 192, 0, labelRows[1][this.selection[1 + this.selection[0]]] * 12, 168, 12, this.drawMode);
                        }
                    }

                    // Choices 6 and up start at level 1, and this marker shows that.
                    if (this.selection[1 + this.selection[0]] > 5) {
                        drawFrame(graphics, this.images[1], 172, 188, 136, 38, 15, 16, this.drawMode);
                    }

                    drawFrame(graphics, this.images[1], 4, 192, 0, 36, 32, 15, this.drawMode);
                    drawFrame(graphics, this.images[1], 204, 192, 32, 36, 32, 15, this.drawMode);
                    graphics.setColor(255, 255, 255);
                } else if ((this.phase & 1) == 1) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, 240, canvas.getHeight());
                }

                // Soft keys are shown only while choosing; during the flash both are blanked.
                if (this.phase == 0) {
                    this.setSoftKeys("选择", "返回");
                } else {
                    this.setSoftKeys(null, null);
                }
                return;
            case 3:
                this.drawMode = 0;
                drawPanel(graphics, 1);
                drawFrame(graphics, this.images[1], 82, 14, 91, 12, 77, 12, this.drawMode);
                drawFrame(graphics, this.images[1], 12, 8, 88, 36, 24, 22, this.drawMode);
                drawFrame(graphics, this.images[1], 204, 8, 88, 36, 24, 22, this.drawMode);
                // Tie tracking starts at score 0, so a zero top score in row 0 still gets rank 0
                // and position 0.
                int previousRank = 0;
                int previousPosition = 0;
                int previousScore = 0;

                // Example: scores 500, 500, 300 give rows 0 and 1 the label 1 and rank 0, while
                // row 2 gets label 3 and rank 2.
                for (int row = 0; row < 10; ++row) {
                    int position = row;
                    int rank;
                    // equal scores share the rank and position of the row above
                    if (previousScore == GameSave.topScores[row]) {
                        rank = previousRank;
                        position = previousPosition;
                    } else if (row < 3) {
                        rank = row;
                    } else {
                        // Rows past the top three all use badge 3; the badge picks a 10-pixel
                        // strip of the ranking sheet, and its last line is stretched into the
                        // underline.
                        rank = 3;
                    }

                    drawFrame(graphics, this.images[2], 40, 36 + row * 20, 0, rank * 10, 40, 10, this.drawMode);

                    for (int segment = 0; segment < 3; ++segment) {
                        drawFrame(graphics, this.images[2], 40 + (segment + 1) * 40, 45 + row * 20, 0, rank * 10 + 9, 40, 1, this.drawMode);
                    }

                    // The position number is right-aligned with `drawNumber`, so the two-digit
                    // label 10 ends 4 pixels further right than labels 1–9.
                    if (position < 9) {
                        this.drawNumber(graphics, position + 1, 99, 35 + row * 20);
                    } else {
                        this.drawNumber(graphics, position + 1, 103, 35 + row * 20);
                    }

                    this.drawNumber(graphics, GameSave.topScores[row], 194, 35 + row * 20);
                    previousScore = GameSave.topScores[row];
                    previousRank = rank;
                    previousPosition = position;
                }

                this.setSoftKeys(null, "返回");
                return;
            case 10:
                this.paintOptions(graphics);
                return;
            case 11:
                this.paintConfirm(graphics);
                return;
            case 12:
                this.paintHelp(graphics);
                return;
            case 13:
                return;
            case 103:
                // Help text page; the scroll position lives in `TextRenderer` and is reset to 160
                // when the page closes.
                String[] helpLines = new String[]{"帮助", "\n", " 主菜单：使用导航键控制窗口页，使用方向键中键确定/进入下一页游戏", "操作： 使用导航键左、右或者4、6控制人物左右移动， 导航键上、下或2、8控制人物上、下梯子，导航键上或2控制人物向上方攻击，    导航键下或8可使人物蹲下，5键攻击，0键跳跃。1,3键左右跳。", " 游戏进行中可随时按功能键暂停游戏。"};
                byte helpLineHeight = (byte) Font.getFont(0, 0, 8).getHeight();
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 260, 330);
                // Visible line count is the screen height in font lines minus two.
                TextRenderer.drawScrolling(graphics, helpLines, 10, 320 / helpLineHeight - 2, true, 16777215, 16777215, false);
                this.setSoftKeys(null, "返回");
                return;
            case 104:
                graphics.setFont(Font.getFont(0, 0, 8));
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 250, 320);
                graphics.setColor(255, 255, 255);
                byte aboutLineHeight = (byte) Font.getFont(0, 0, 8).getHeight();
                // Height of the wrapped title is used as the top of the scrolling block and taken
                // off the space left for lines.
                int titleHeight = TextRenderer.drawWrapped(graphics, "关于", 0, 120, 10, 230, 2, 17);
                String[] aboutLines = new String[]{"示例开发:大魔界村-天魔降临(正版)", "版本：1.0", "开发商：示例开发公司授权示例发行公司在中国大陆从事本游戏的商业运营。示例发行公司同时负责处理本游戏运营的相关客户服务及技术支持", "发行商：示例发行公司", "客服电话：000-00000000", "客服邮件：support@publisher.example"};
                TextRenderer.drawScrolling(graphics, aboutLines, titleHeight + 10, (320 - titleHeight) / aboutLineHeight - 2, true, 16777215, 16777215, false);
                this.setSoftKeys(null, "返回");
                return;
            case 105:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(255, 255, 255);
                // Exit prompt: the left key answers no and returns to the menu, and the right key
                // answers yes and opens state 106.
                graphics.drawString("是否退出游戏？", 120, 160, CENTER_ANCHOR);
                this.setSoftKeys("否", "是");
                return;
            case 106:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(255, 255, 255);
                graphics.drawImage(this.exitBackground, 120, 160, 3);
                this.setSoftKeys("确定", "退出");
                break;
            default:
                break;
        }
    }

    /**
     * Clears `inputLocked` each frame, then handles only the current state's keys; most branches
     * return `targetScene` unchanged, so the scene changes only when a game starts or a page is
     * opened.
     */
    public final int updateState() {
        inputLocked = false;
        switch (this.state) {
            case 0:
                // Leaving the results screen rebuilds the menu with `setupMenu`.
                if (isPressed(5242880)) {
                    playSound(SOUND_SELECT);
                    this.state = 1;
                    this.setupMenu();
                }

                return this.targetScene;
            case 1:
                // Cursor wraps across seven entries: left from 0 goes to 6, right from 6 goes to
                // 0.
                if (isPressed(keyLeft)) {
                    playSound(SOUND_MOVE);
                    if (this.selection[0] > 0) {
                        --this.selection[0];
                    } else {
                        this.selection[0] = 6;
                    }
                } else if (isPressed(keyRight)) {
                    playSound(SOUND_MOVE);
                    if (this.selection[0] < 6) {
                        ++this.selection[0];
                    } else {
                        this.selection[0] = 0;
                    }
                } else if (isPressed(1048608) | isPressed(2097152)) {
                    playSound(SOUND_SELECT);
                    if (this.selection[0] == 0) {
                        // Only entry 0 gets here, so both lines reduce to seed & 1: an odd seed
                        // gives minIndex 0 and rangeSize 2, an even seed gives minIndex 1 and
                        // rangeSize 1.
                        this.minIndex = 1 - ((this.seed & this.selection[0] + 1) >> this.selection[0]);
                        this.rangeSize = 1 + ((this.seed & this.selection[0] + 1) >> this.selection[0]);
                        if (this.selection[0] == 0) {
                            // Save flags 4–12 add 4 choices and flag 13 adds 10; an odd seed with
                            // flag 13 yields 12 choices, 0–11, matching the `modes` table.
                            this.rangeSize += new int[]{0, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 10}[GameSave.flags];
                        }

                        this.state = 2;
                        // The choice starts at the lowest allowed index each time this screen
                        // opens.
                        this.selection[1] = this.minIndex;
                    } else if (this.selection[0] == 1) {
                        this.state = 3;
                        this.selection[3] = 0;
                    } else if (this.selection[0] == 2) {
                        this.state = 107;
                    } else if (this.selection[0] == 3) {
                        // Options work on row 1 of `patternsA`, which is first filled from row 2.
                        System.arraycopy(GameSave.patternsA[2], 0, GameSave.patternsA[1], 0, GameSave.patternsA[0].length);
                        this.state = 10;
                    } else if (this.selection[0] == 4) {
                        this.state = 103;
                    } else if (this.selection[0] == 5) {
                        this.state = 104;
                    } else if (this.selection[0] == 6) {
                        this.state = 105;
                    }
                } else if (isPressed(4194304)) {
                    this.state = 105;
                }

                return this.targetScene;
            case 2:
                if (this.phase == 0) {
                    if (isPressed(keyLeft)) {
                        int previous = this.selection[1 + this.selection[0]];
                        // Stepping below `minIndex` wraps to the top of the window; the move sound
                        // plays only when the value changed, so a one-choice range stays silent.
                        if (this.selection[1 + this.selection[0]] > this.minIndex) {
                            --this.selection[1 + this.selection[0]];
                        } else {
                            this.selection[1 + this.selection[0]] = this.minIndex + (this.rangeSize - 1);
                        }

                        if (previous != this.selection[1 + this.selection[0]]) {
                            playSound(SOUND_MOVE);
                        }
                    } else if (isPressed(keyRight)) {
                        int previous = this.selection[1 + this.selection[0]];
                        if (this.selection[1 + this.selection[0]] < this.minIndex + (this.rangeSize - 1)) {
                            this.selection[1 + this.selection[0]]++;
                        } else {
                            this.selection[1 + this.selection[0]] = this.minIndex;
                        }

                        if (previous != this.selection[1 + this.selection[0]]) {
                            playSound(SOUND_MOVE);
                        }
                    } else if (isPressed(1048608) | isPressed(2097152)) {
                        playSound(SOUND_SELECT);
                        ++this.phase;
                    } else if (isPressed(4194304)) {
                        playSound(SOUND_SELECT);
                        this.state = 1;
                    }
                } else if (++this.phase > 4) {
                    GameSave.difficulty = this.selection[0];
                    save.resetCounters();
                    lastIndex = 0;
                    // Choice 0 loads the stored game state instead of starting fresh.
                    if (this.selection[1 + this.selection[0]] == 0) {
                        GameSave.selection = -1;
                        GameSave.loadState();
                        GameSave.addScore(0);
                    } else {
                        // Maps choices 1–5 to modes 0–4 at level 0 and choices 6–11 to modes 0–5
                        // at level 1; choice 11 alone gives mode 5 and attack mode 6.
                        int[] modes = new int[]{0, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 5};
                        GameSave.mode = modes[this.selection[1 + this.selection[0]]];
                        GameSave.selection = -1;
                        GameSave.difficultyFactors[0] = GameSave.patternsA[2][5];
                        GameSave.newRecord = false;
                        GameSave.score = 0;
                        GameSave.level = 0;
                        GameSave.phase = 0;
                        GameSave.initLives();
                        GameSave.addScore(0);
                        if (this.selection[1 + this.selection[0]] <= 5) {
                            GameSave.level = 0;
                        } else {
                            GameSave.level = 1;
                        }

                        dropCounter = 0;
                        charMode = 0;
                        if (GameSave.mode < 5) {
                            Character.attackMode = 0;
                        } else {
                            Character.attackMode = 6;
                        }
                    }

                    return 2;
                }

                return this.targetScene;
            case 3:
                if (isPressed(4194304)) {
                    playSound(SOUND_SELECT);
                    this.state = 1;
                }

                return this.targetScene;
            case 10:
                // Options, confirm and help each return 1 to go back to the menu and 2 to switch
                // screens; any other value keeps the current screen.
                switch (selectOptions()) {
                    case 1:
                        this.state = 1;
                        break;
                    case 2:
                        this.state = 12;
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (selectConfirm()) {
                    case 1:
                        this.state = 1;
                        break;
                    case 2:
                        this.state = 12;
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch (selectHelp()) {
                    case 1:
                        this.state = 1;
                        break;
                    case 2:
                        // Returns from help to the options or confirm screen, as chosen by
                        // `offset`.
                        this.state = 10 + offset;
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                // The first frame records the time, and the splash ends once the clock has moved
                // past that value.
                if (startTime == 0L) {
                    startTime = System.currentTimeMillis();
                }

                if (System.currentTimeMillis() - startTime > 0L) {
                    this.state = 1;
                }

                return this.targetScene;
            case 102:
                if (isPressed(2097152)) {
                    // Row 2, slot 2 of `patternsA` is set to 1 or 0 by the two answer keys, and
                    // the menu returns either way.
                    GameSave.patternsA[2][2] = 1;
                    this.state = 1;
                } else if (isPressed(4194304)) {
                    GameSave.patternsA[2][2] = 0;
                    this.state = 1;
                }

                return this.targetScene;
            case 103:
                if (isPressed(4194304)) {
                    this.state = 1;
                    // Resets the shared scroll position so the next text page starts from the top.
                    TextRenderer.scrollOffset = 160;
                }

                return this.targetScene;
            case 104:
                if (isPressed(4194304)) {
                    this.state = 1;
                    TextRenderer.scrollOffset = 160;
                }

                return this.targetScene;
            case 105:
                if (isPressed(4194304)) {
                    this.state = 106;
                } else if (isPressed(2097152)) {
                    this.state = 1;
                }

                return this.targetScene;
            case 106:
                // Runs each frame while the web-exit screen shows and waits there for a key.
                return this.exitToWebPage();
            case 107:
                return this.openWebPage();
            default:
                break;
        }

        return this.targetScene;
    }

    /**
     * Opens the page and closes the app; when the platform refuses with a `SecurityException`, the
     * app keeps running and the menu returns.
     */
    private final int openWebPage() {
        boolean refused = false;
        try {
            try {
                GameCanvas.midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
            } catch (java.lang.SecurityException exception) {
                refused = true;
            }

            if (!refused) {
                GameCanvas.midlet.destroyApp(false);
                GameCanvas.midlet.notifyDestroyed();
            }
        } catch (Exception exception) {
        }

        state = 1;
        return this.targetScene;
    }

    private final int exitToWebPage() {
        // One answer key opens the page and then closes the app, while the other closes it with no
        // request.
        if (isPressed(2097152)) {
            try {
                GameCanvas.midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
            } catch (Exception exception) {
            }

            GameCanvas.midlet.destroyApp(false);
            GameCanvas.midlet.notifyDestroyed();
            state = 106;
        } else if (isPressed(4194304)) {
            GameCanvas.midlet.destroyApp(false);
            GameCanvas.midlet.notifyDestroyed();
        }

        return this.targetScene;
    }

    // Draws the digits right to left, ending at x.
    private final void drawNumber(Graphics graphics, int value, int x, int y) {
        String text = "" + value;

        for (int i = text.getBytes().length - 1; i >= 0; --i) {
            drawFrame(graphics, images[1], x - 9, y, (text.getBytes()[i] - '0') * 9, 66, 9, 9, drawMode);
            x -= 9;
        }

    }
}
