/*
 * Runs the screen shown between play sessions. When resources load it picks one of several
 * sub-states: a game-over screen leading to a continue countdown, a sliding stage map with a
 * position marker, a typewriter story over a portrait, or an animated ending with rising particles
 * and six story chapters (2–7). loadResources sets the state, image and music from player health,
 * lives and GameSave.mode. Each tick, updateState advances that state and returns the scene to
 * switch to, and render draws the same state. drawStoryText serves both story states and relies on
 * updateState keeping charIndex within the current line's length.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScene2 extends GameWorld {

	/** 图像资源 */
	private Image image;

	/** 子状态 */
	private int state;
	/** 状态循环计数器 */
	private int stateTimer;
	/** 倒计时数值 */
	private int countdown;
	/** 图像翻转方式 */
	private int drawFlip;
	/** 当前章节 */
	private int chapter;
	/** 文本行索引 */
	private int lineIndex;
	/** 字符索引 */
	private int charIndex;

	/** 暂停前状态 */
	private static int savedState = 0;
	/** 暂停前动画标志 */
	private static boolean savedAnimationPaused = false;
	/** 粒子已出现标志 */
	private boolean particlesShown;
	/** 动画精灵数组 */
	private Animation[] sprites;
	/** 左侧精灵X坐标 */
	private int leftSpriteX;
	/** 左侧精灵Y坐标 */
	private int leftSpriteY;
	/** 右侧精灵X坐标 */
	private int rightSpriteX;
	/** 右侧精灵Y坐标 */
	private int rightSpriteY;
	/** 动画阶段 */
	private int phase;
	/** 粒子数组 */
	private int[][] particles;

	/**
	 * 构造函数
	 * 初始化场景状态
	 */
	public IntroScene2() {
		super(1);
		this.drawFlip = 0;
		this.chapter = 0;
		this.lineIndex = 0;
		this.charIndex = 0;
		this.particlesShown = false;
		this.sprites = new Animation[2];
		// Left sprite start; phase 3 of the ending walks it right 4 px per tick until it reaches x
		// = 99.
		this.leftSpriteX = 63;
		this.leftSpriteY = 151;
		// The right sprite starts at the top edge and falls in phase 0 of the ending.
		this.rightSpriteX = 124;
		this.rightSpriteY = 0;
		this.phase = 0;
		// Eight particles of four ints each, {delay counter, angle, x, y}, filled in loadResources
		// and moved in phase 4 of the ending.
		this.particles = new int[8][4];
	}

	/**
	 * 精灵动画帧定义
	 * 定义各个精灵的动画帧序列
	 */
	private final int[][] spriteFrames = { {}, { 1, 0 }, { 4, 1, 2, 3 },
			{ 2, 4, 5, 6, 7, 7, 7, 7 }, { 1, 8, 9, 10, 9 }, { 4, 11, 12 } };

	/**
	 * 剧情文本内容
	 * 包含8个章节的剧情对话文本
	 */
	private final String[][] storyLines = {
			// 第0章 - 开场白
			{ "骑士亚瑟呀、", "多亏你能来到这。", "但是这不算终点、", "为了将仍藏身于谜", "之门后的魔王路西",
					"法给打败、", "再次前往魔界吧。", "这次、战之女神的", "魔力将与你相随。",
					"　　　　　　　　　　" },
			// 第1章 - 剧情续入
			{ "亚瑟、穿着魔法铠", "再打开箱子的话、", "女神之力将出现。", "加油哦、亚瑟。",
					"我深深相信只有你", "能够将魔王路西法",
					"彻底打败。", "　　　　　　　　　　" },
			// 第2章 - 背景说明
			{ "三年前、消灭的魔", "界被路西法复活。",
					"为了得到魔界最强", "之名、路西法将目",
					"标指向骑士亚瑟。", " " },
			// 第3章 - 危机预警
			{ "亚瑟在三年前打倒", "大魔王时即有魔界",
					"将复活予感。防备", "大魔界强敌而将武",
					"器改良加附魔法。", " " },
			// 第4章 - 用魔法武器的理由
			{ "如果没有魔法的加", "持、亚瑟肯定在对",
					"战路西法前即死。", "　　　　　　　　　" },
			// 第5章 - 力量获得
			{ "并且、得到大天使", "米迦勒力量的亚瑟",
					"经过一番苦斗后终", "于将路西法打倒。",
					"　　　　　　　　　" },
			// 第6章 - 结局
			{ "被夺取灵魂的人们", "也从路西法体內解",
					"放、气绝的公主也", "重生。藉由骑士亚",
					"瑟之手、地上界再", "次恢复和平。", " " },
			// 第7章 - 尾声
			{ "…然而、魔界何时", "会藉何人之手复活",
					"也不得而知。到底", "亚瑟的战斗是真的",
					"结束了吗...?", " " } };

	/**
	 * 开始场景
	 * 根据玩家状态和游戏模式加载不同的场景内容
	 */
	public final void loadResources() {
		// Ends any previous scene and collects garbage before the new image is loaded.
		endScene();
		System.gc();
		// 检查玩家是否存活
		if (player.health > 0) {
			// 根据游戏模式加载不同场景
			if (GameSave.mode == 4) {
				// 模式4：加载人像A
				this.image = loadImage(IMG_PORTRAIT_A);
				// Mode 4 shows the story portrait, starting at chapter 0 in state 3.
				this.state = 3;
				this.chapter = 0;
				playMusic(MUSIC_INTRO);
			} else if (GameSave.mode == 5) {
				// 模式5：加载结局场景
				GameSave.begin();
				// Best scores and state are saved before the ending starts in state 4 at chapter
				// 2.
				GameSave.saveBestScores();
				GameSave.saveState(0);
				this.image = loadImage(IMG_PORTRAIT_B);
				this.state = 4;
				this.chapter = 2;
				// 初始化精灵动画
				this.sprites[0] = new Animation(
						images[0],
						FrameTable.frames[0],
						LayoutSpecTable.specs[0][1],
						LayoutSpecTable.specs[0][2]);
				// The right sprite uses this scene's portrait as its sheet, cut into 28x28 frames.
				this.sprites[1] = new Animation(this.image,
						this.spriteFrames, 28, 28);
				// 初始化粒子
				for (int i = 0; i < this.particles.length; i++) {
					// Delays 1, 5, 9 … 29: particle i appears 4i+1 ticks into phase 4, so the last
					// one (i = 7) spawns at tick 29.
					this.particles[i][0] = (i << 2) + 1;
				}
				playMusic(MUSIC_INTRO);
			} else {
				// 其他模式：进入舞台
				GameSave.phase = 0;
				// Advances the stage mode for the map, never above 5.
				if (GameSave.mode < 5) {
					GameSave.mode++;
				}
				GameSave.saveState(1);
				this.state = 2;
				this.image = loadImage(IMG_FRAME_SHEET);
				playMusic(MUSIC_STAGE);
			}
		} else if (GameSave.lifeCount > 0) {
			// 没有生命但仍可继续
			save.idleCount = 0;
			if (GameSave.mode == 5) {
				Character.attackMode = 6;
			}
			// One continue is used, and the stage map is shown again without advancing the mode.
			GameSave.lifeCount--;
			GameSave.saveState(1);
			this.state = 2;
			this.image = loadImage(IMG_FRAME_SHEET);
			playMusic(MUSIC_STAGE);
		} else {
			// 生命和继续次数都耗尽，显示分数画面
			save.idleCount = 0;
			if (GameSave.mode == 5) {
				Character.attackMode = 6;
			}
			// No health and no continues left: lives are reset and the game-over screen is shown
			// in state 0.
			lastSelection = 0;
			GameSave.initLives();
			// Only at difficulty 0 are best scores saved and the score reset here.
			if (GameSave.difficulty == 0) {
				GameSave.begin();
				GameSave.saveBestScores();
				GameSave.score = 0;
				GameSave.saveState(1);
			}
			this.state = 0;
			this.image = loadImage(IMG_TITLE);
			playMusic(MUSIC_TITLE);
			try {
				Thread.sleep(50L);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 卸载场景
	 * 释放图像资源
	 */
	public final void releaseResources() {
		this.image = releaseImage(this.image);
		System.gc();
		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}
	}

	/**
	 * 绘制场景
	 * 处理不同状态下的渲染
	 */
	public final void render(Graphics g) {
		switch (this.state) {
		case 0: {
			this.drawFlip = 0;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, GameCanvas.screenHeight);
			// Glyph i appears on tick i+1 and steps through rows 0, 1 and 2 of 19-pixel cells over
			// its first three ticks, then stays on row 2. Columns past the image width fall to 8,
			// which is not drawn. Every fourth glyph adds a 10 px gap; e.g. i = 4 lands at 67 + 10
			// + 48 = 125.
			for (int i = 0; i <= this.stateTimer - 1; i++) {
				// An exception from one draw is swallowed so the rest of the row still draws.
				try {
					int column = 32 + i * 12 < this.image.getWidth() ? i
							: 8;
					int row = Math.min(this.stateTimer - 1 - i, 2);
					if (12 + row * 19 < 70) {
						row = Math.min(this.stateTimer - 1 - i, 2);
					} else {
						row = 2;
					}
					if (column < 8) {
						drawFrame(g, this.image, 67 + (i >> 2) * 10 + i
								* 12, 105, 32 + column * 12, 12 + row * 19,
								12, 19, this.drawFlip);
					}
				} catch (Exception e) {
				}
			}
			// Up to five 24-pixel cells; the source column is stateTimer - i, so each cell moves
			// one frame to the right per tick.
			for (int i = 0; i <= Math.min(this.stateTimer, 4); i++) {
				try {
					drawFrame(g, this.image, 60 + i * 24, 105, 32
							+ (this.stateTimer - i) * 24, 69, 24, 24,
							this.drawFlip);
				} catch (Exception e) {
				}
			}
			// Shown on three of every four frames, centred using the measured string width.
			if (GameSave.newRecord && (frameCount & 3) != 0) {
				// 显示新记录提示
				g.setColor(255, 255, 0);
				g.drawString(" ！记录更新！ ", (240 - g.getFont()
						.stringWidth("！记录更新！")) / 2, 195, TEXT_ANCHOR);
				g.drawString("恭喜达成新记录", (240 - g.getFont()
						.stringWidth("恭喜达成新记录")) / 2, 217, TEXT_ANCHOR);
			}
			setSoftKeys(null, null);
			break;
		}
		case 1: {
			this.drawFlip = 0;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, GameCanvas.screenHeight);
			// Hidden whenever stateTimer is a multiple of 4, which makes it blink.
			if ((this.stateTimer & 3) != 0) {
				// 绘制闪烁效果
				drawFrame(g, this.image, 72, 96, 32, 0, 96, 12,
						this.drawFlip);
			}
			drawFrame(g, this.image, 85, 120, 0, 100, 70, 35, 0);
			// Ticks 1 and 2 of each countdown step overlay one of two 24x32 frames.
			if (this.stateTimer == 1) {
				drawFrame(g, this.image, 101, 120, 70, 100, 24, 32,
						this.drawFlip);
			}
			// The countdown digit drawn next comes from a sheet two 16x20 cells wide; e.g.
			// countdown 7 reads x = 16, y = 60.
			if (this.stateTimer == 2) {
				drawFrame(g, this.image, 101, 120, 94, 100, 24, 32,
						this.drawFlip);
			}
			// 绘制倒计时数字
			drawFrame(g, this.image, 129, 127, (this.countdown & 1) << 4,
					(this.countdown >> 1) * 20, 16, 20, this.drawFlip);
			setSoftKeys(null, null);
			break;
		}
		case 2: {
			this.drawFlip = 0;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, GameCanvas.screenHeight);
			// 计算滑动偏移
			int slideOffset = Math.min(this.stateTimer << 3, 70 + 208);
			// The map is one 518-pixel strip stored as two stacked 259x112 halves. slideOffset
			// grows 8 px per tick and stops at 278 (tick 35 gives 280, capped), where the strip's
			// right end meets the 240-pixel screen edge.
			drawFrame(g, this.image, 0 - slideOffset, 64, 0, 0, 259, 112,
					this.drawFlip);
			drawFrame(g, this.image, 259 - slideOffset, 64, 0, 112, 259, 112,
					this.drawFlip);
			// Rows are indexed by GameSave.mode 0–5. Each row holds three marker x values, then
			// three y offsets, read at phase and phase + 3, so GameSave.phase must be 0–2.
			int[][] stagePositions = {
					{ 24, 72, 110, 76, 76, 76 },
					{ 124, 174, 202, 72, 66, 66 },
					{ 216, 255, 294, 66, 41, 38 },
					{ 320, 367, 382, 38, 45, 98 },
					{ 396, 418, 462, 96, 74, 52 },
					{ 470, 470, 470, 38, 38, 38 } };
			// Marker frames go 0, 19, 38, 19 with frameCount, a back-and-forth animation.
			int[] markerFrames = { 0, 19, 38, 19 };
			// 在地图上标出当前位置
			drawFrame(g, this.image,
					stagePositions[GameSave.mode][GameSave.phase] - slideOffset,
					64 + stagePositions[GameSave.mode][GameSave.phase + 3],
					markerFrames[frameCount & 3], 224, 19, 21, this.drawFlip);
			// A 96x8 label that blinks off every fourth tick.
			if ((this.stateTimer & 3) > 0) {
				drawFrame(g, this.image, 72, 80, 59, 224, 96, 8,
						this.drawFlip);
			}
			setSoftKeys(null, null);
			break;
		}
		case 3: {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, GameCanvas.screenHeight);
			g.setColor(32, 32, 32);
			g.fillRect(0, 0, 240, 41);
			g.fillRect(0, 209, 240, 31);
			this.drawFlip = 0;
			// Chapter 0 shows the large 161x108 portrait; chapter 1 shows the smaller 79x56
			// credits image.
			if (this.chapter == 0) {
				drawFrame(g, this.image, 100, 66, 0, 0, 161, 108,
						this.drawFlip);
			} else {
				drawFrame(g, this.image, 140, 92, 0, 0, 79, 56,
						this.drawFlip);
			}
			// 绘制玩家
			int specWidth = LayoutSpecTable.specs[player.type][1];
			int specHeight = LayoutSpecTable.specs[player.type][2];
			// The player is drawn with flip value 2, centred on x = 48 and standing on y = 192,
			// sized from its layout spec.
			this.drawFlip = 2;
			drawFrame(g, player.image, 48 - (specWidth >> 1), 192 - specHeight, 0,
					0, specWidth, specHeight, this.drawFlip);
			this.drawStoryText(g);
			// The skip label stays until the last, blank line of the chapter is reached.
			if (this.lineIndex < this.storyLines[this.chapter].length - 1) {
				setSoftKeys("跳过", null);
			} else {
				setSoftKeys(null, null);
			}
			break;
		}
		case 4: {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, GameCanvas.screenHeight);
			g.setColor(255, 255, 255);
			if (this.phase < 4) {
				// 绘制左侧精灵
				this.drawFlip = 2;
				this.sprites[0].draw(g, this.leftSpriteX,
						this.leftSpriteY, this.drawFlip);
				this.sprites[0].advance();
			}
			// The right sprite uses flip 2 while still above y = 96 during its fall, and flip 0
			// after that.
			if (this.phase == 0 && this.rightSpriteY < 96) {
				this.drawFlip = 2;
			} else {
				this.drawFlip = 0;
			}
			// 绘制右侧精灵
			this.sprites[1].draw(g, this.rightSpriteX,
					this.rightSpriteY, this.drawFlip);
			this.sprites[1].advance();
			// A static 28x28 frame at (152, 157), exactly where the falling sprite comes to rest
			// at the end of phase 0.
			if (this.phase <= 1) {
				this.drawFlip = 0;
				drawFrame(g, this.image, 152, 157, 112, 0, 28, 28,
						this.drawFlip);
			}
			if (this.phase == 4) {
				// 绘制粒子
				for (int i = 0; i < this.particles.length; i++) {
					// Only particles already released and still below the top edge are drawn.
					if (this.particles[i][0] < 0
							&& this.particles[i][3] > 0) {
						drawFrame(g, this.image, this.particles[i][2],
								this.particles[i][3], 84, 56, 28, 28,
								this.drawFlip);
					}
				}
			}
			// A banner shown once the third particle is out but before any chapter 2 text appears,
			// since charIndex moves only after the last particle is released.
			if (this.particlesShown && this.chapter == 2
					&& this.charIndex + this.lineIndex == 0) {
				drawFrame(g, this.image, 56, 96, 0, 84, 128, 8,
						this.drawFlip);
			}
			this.drawFlip = 0;
			// Ten 24-pixel tiles span the 240-pixel width as a floor at y = 185.
			for (int i = 0; i < 10; i++) {
				drawFrame(g, this.image, i * 24, 185, 114, 60, 24, 24,
						this.drawFlip);
			}
			this.drawStoryText(g);
			// The bars are painted after the sprites and text, so they cover anything drawn above
			// y = 41 or below y = 209.
			g.setColor(32, 32, 32);
			g.fillRect(0, 0, 240, 41);
			g.fillRect(0, 209, 240, 31);
			// Skipping in the ending is offered only when both low bits of progressFlags are set.
			if ((GameSave.progressFlags & 3) == 3) {
				if (this.lineIndex < this.storyLines[this.chapter].length - 1
						&& this.lineIndex + this.charIndex > 0) {
					setSoftKeys("跳过", null);
				} else {
					setSoftKeys(null, null);
				}
			} else {
				setSoftKeys(null, null);
			}
			break;
		}
		case 5: {
			this.drawFlip = 0;
			// Full-screen 240x240 ending image anchored top-left (20).
			g.drawRegion(this.image, 0, 0, 240, 240, this.drawFlip,
					0, 0, 20);
			g.setColor(32, 32, 32);
			g.fillRect(0, 0, 240, 0);
			g.fillRect(0, 240, 240, 0);
			setSoftKeys(null, null);
			break;
		}
		case 200: {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(255, 255, 255);
			// Anchor 17 centres the pause text horizontally on x = 120.
			g.drawString("游戏暂停中...", 120, 160, 17);
			setSoftKeys(null, "继续");
			break;
		}
		}
	}

	/**
	 * 更新逻辑
	 * 处理不同状态下的逻辑更新
	 */
	public final int updateState() {
		// 处理暂停
		if (paused && this.state != 200) {
			// On the first tick of a pause, the current state and Animation.paused are saved, key
			// state is dropped and the scene moves to state 200. The state-200 check stops a
			// repeated pause from overwriting savedState.
			savedState = this.state;
			GameCanvas.pressedKeys = 0;
			GameCanvas.pendingKeys = 0;
			this.state = 200;
			savedAnimationPaused = Animation.paused;
			Animation.paused = true;
			clearKeys();
			paused = true;
		}
		switch (this.state) {
		case 0: {
			// After 61 ticks, difficulty 1 ends the scene; otherwise the continue countdown starts
			// at 9.
			if (this.stateTimer > 60) {
				if (GameSave.difficulty == 1) {
					endScene();
					return 0;
				}
				playMusic(MUSIC_ENDING);
				this.state = 1;
				this.stateTimer = 0;
				this.countdown = 9;
			}
			this.stateTimer++;
			return this.targetScene;
		}
		case 1: {
			// Each countdown step lasts 11 ticks. Once the count drops below 0, the scene ends and
			// 0 is returned.
			if (this.stateTimer > 10) {
				this.stateTimer = 0;
				this.countdown--;
				if (this.countdown < 0) {
					endScene();
					return 0;
				}
			}
			// Pressing this key continues the game: the title image is swapped for the map sheet
			// and state 2 starts from tick 0.
			if (isPressed(1048576)) {
				GameSave.continueGame();
				this.image = releaseImage(this.image);
				this.image = loadImage(IMG_FRAME_SHEET);
				playMusic(MUSIC_STAGE);
				this.state = 2;
				this.stateTimer = 0;
			}
			this.stateTimer++;
			return this.targetScene;
		}
		case 2: {
			// The map stays for 37 ticks unless the key is pressed; then finishStage decides the
			// result.
			if (!isPressed(1048576) && this.stateTimer <= 36) {
				this.stateTimer++;
				return this.targetScene;
			}
			finishStage();
			return finishResult;
		}
		case 3: {
			// charIndex may equal the line length, so the full line shows for one tick; only above
			// that does the next line start.
			this.charIndex++;
			if (this.charIndex > this.storyLines[this.chapter][this.lineIndex]
					.length()) {
				this.charIndex = 0;
				this.lineIndex++;
				if (this.lineIndex >= this.storyLines[this.chapter].length) {
					// At the end of chapter 0, level 0 moves on to chapter 1 with the credits
					// image; any other level returns 2 at once.
					if (this.chapter == 0) {
						if (GameSave.level == 0) {
							this.lineIndex = 0;
							this.chapter++;
							this.image = releaseImage(this.image);
							this.image = loadImage(IMG_CREDITS);
						} else {
							GameSave.phase = 0;
							GameSave.saveState(1);
							return 2;
						}
					} else {
						// After chapter 1, level becomes 1 and mode and phase are reset before
						// saving.
						GameSave.level = 1;
						GameSave.phase = 0;
						GameSave.mode = 0;
						GameSave.saveState(1);
						return 2;
					}
				}
			}
			// The skip jumps to the chapter's last, blank line. The lineIndex + charIndex > 0 test
			// blocks it on a chapter's very first tick.
			if (isPressed(2097152)
					&& this.lineIndex < this.storyLines[this.chapter].length - 1
					&& this.lineIndex + this.charIndex > 0) {
				this.lineIndex = this.storyLines[this.chapter].length - 1;
				this.charIndex = 0;
			}
			return this.targetScene;
		}
		case 4: {
			switch (this.phase) {
			case 0: {
				// The sprite falls 10 px per tick, drifting right 4 px while above y = 96 and left
				// 2 px after that. From (124, 0) that gives 10 ticks right and 6 left, ending at
				// (152, 157) after the clamp.
				if (this.rightSpriteY < 96) {
					this.rightSpriteX += 4;
				} else {
					this.rightSpriteX -= 2;
				}
				this.rightSpriteY += 10;
				if (this.rightSpriteY > 157) {
					this.rightSpriteY = 157;
					this.phase = 1;
					this.sprites[1].setSequence(1);
				}
				break;
			}
			case 1: {
				// Phases 1 and 2 wait for the right sprite's sequence to reach its last frame
				// before switching.
				if (this.sprites[1].isLastFrame()) {
					this.phase = 2;
					this.sprites[1].setSequence(2);
				}
				break;
			}
			case 2: {
				if (this.sprites[1].isLastFrame()) {
					this.phase = 3;
					this.sprites[0].setSequence(3);
					this.sprites[1].setSequence(3);
				}
				break;
			}
			case 3: {
				// The left sprite walks from 63 to 99 in 9 ticks, then idles. The right one moves
				// left until x < 105 (12 ticks, 152 to 104), which starts phase 4 with a
				// non-looping sequence.
				if (this.leftSpriteX + 17 < 114) {
					this.leftSpriteX += 4;
				} else {
					this.sprites[0].setSequence(0);
				}
				this.rightSpriteX -= 4;
				if (this.rightSpriteX + 14 < 119) {
					this.phase = 4;
					this.sprites[1].setSequence(4);
					this.sprites[1].loop = false;
				}
				break;
			}
			case 4: {
				for (int i = 0; i < this.particles.length; i++) {
					// A counter reaching 0 places its particle at (106, 125) with angle 0. While
					// the counter is negative, the particle rises 6 px per tick and sways by the
					// sine of an angle that grows 32 per tick, scaled by 4/256.
					if (--this.particles[i][0] == 0) {
						this.particles[i][2] = 106;
						this.particles[i][3] = 125;
						this.particles[i][1] = 0;
					} else if (this.particles[i][0] < 0) {
						// Set on tick 10, when the third particle (i = 2) first moves.
						if (i > 1) {
							this.particlesShown = true;
						}
						// 文字只随最后一个粒子推进
						if (i == this.particles.length - 1) {
							this.charIndex++;
						}
						this.particles[i][1] += 32;
						this.particles[i][2] += Sprite.sin(this.particles[i][1]) << 2 >> 8;
						this.particles[i][3] -= 6;
					}
				}
				break;
			}
			}
			// The same line-advance rule as state 3. After chapter 7 the ending image loads and
			// state 5 begins.
			if (this.charIndex > this.storyLines[this.chapter][this.lineIndex]
					.length()) {
				this.charIndex = 0;
				this.lineIndex++;
				if (this.lineIndex >= this.storyLines[this.chapter].length) {
					if (this.chapter < 7) {
						this.lineIndex = 0;
						this.chapter++;
					} else {
						this.image = releaseImage(this.image);
						this.image = loadImage(IMG_ENDING);
						this.state = 5;
					}
				}
			}
			// The skip key works only with both progress bits set and, as in state 3, never on a
			// chapter's first tick.
			if (isPressed(2097152) && (GameSave.progressFlags & 3) == 3
					&& this.lineIndex < this.storyLines[this.chapter].length - 1
					&& this.lineIndex + this.charIndex > 0) {
				this.lineIndex = this.storyLines[this.chapter].length - 1;
				this.charIndex = 0;
			}
			return this.targetScene;
		}
		case 5: {
			// Leaving the ending sets mode 5, saves flags, marks the game started and ends the
			// scene.
			if (isPressed(1048576)) {
				GameSave.mode = 5;
				GameSave.saveFlags();
				playMusic(MUSIC_BATTLE);
				GameSave.started = true;
				endScene();
				return 0;
			}
			return this.targetScene;
		}
		case 200: {
			// Resuming restores the saved state and animation flag and restarts audio.
			if (isPressed(4194304)) {
				this.state = savedState;
				Animation.paused = savedAnimationPaused;
				paused = false;
				resumeAudio();
			}
			return this.targetScene;
		}
		}
		return this.targetScene;
	}

	/**
	 * 绘制剧情文本
	 * 逐字绘制剧情文本
	 */
	private final void drawStoryText(Graphics g) {
		// Lines start at y = 47, just under the 41-pixel top bar, and step down by the font
		// height.
		int lineY = 47;
		for (int i = 0; i < this.lineIndex; i++) {
			// Each line is drawn twice: a dark red copy 1 px down and right as a shadow, then
			// orange text on top.
			g.setColor(136, 0, 0);
			g.drawString(this.storyLines[this.chapter][i], 7, lineY + 1,
					TEXT_ANCHOR);
			g.setColor(255, 170, 0);
			g.drawString(this.storyLines[this.chapter][i], 6, lineY,
					TEXT_ANCHOR);
			lineY += g.getFont().getHeight();
		}
		g.setColor(136, 0, 0);
		// Only the first charIndex characters of the current line are shown; updateState keeps
		// charIndex within the line length, so substring does not throw.
		g.drawString(
				this.storyLines[this.chapter][this.lineIndex].substring(0,
						this.charIndex), 7, lineY + 1, TEXT_ANCHOR);
		g.setColor(255, 170, 0);
		g.drawString(
				this.storyLines[this.chapter][this.lineIndex].substring(0,
						this.charIndex), 6, lineY, TEXT_ANCHOR);
	}
}
