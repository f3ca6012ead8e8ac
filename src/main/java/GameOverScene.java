/*
 * Runs a stage as a small state machine. loadResources loads the stage for GameSave.mode, updateState
 * advances play or the pause menus on each tick and returns an exit code, and render draws
 * whatever the current state shows. State 0 is live play, 1 the pause overlay, 2 the pause menu, 3
 * the return-to-main-menu confirmation, 4 to 6 hand off to the inherited option, confirm and help
 * screens, and 100 shows scrolling help text. The state field and the two-slot cursor array are
 * shared by both paths. loadResources must run before any update because it allocates cursor.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameOverScene extends GameWorld {
   /**
    * Current screen: 0 to 6 or 100. updateState is the only method that changes it after
    * loadResources; render only reads it.
    */
   private int state;
   /**
    * Slot 0 is the pause-menu row (0 to 2), slot 1 the yes/no choice (0 or 1) on the confirmation
    * screen.
    */
   private int[] cursor;
   private static int[][] stageSoundIds = new int[][]{{frame1, frame2, frame3, frame4, frame5, frame6, frame7, frame8, frame9, frame10, frame11, frame12, frame13, frame14, frame15, frame16, frame17, frame18, frame19, frame20, frame21, frame22, frame23, frame24, frame25, frame26, frame27, frame28, frame29, frame30, frame31}, {frame1, frame2, frame3, frame4, frame5, frame6, frame7, frame8, frame9, frame10, frame11, frame12, frame13, frame14, frame15, frame16, frame17, frame18, frame19, frame20, frame21, frame22, frame23, frame24, frame25, frame32, frame33, frame34, frame35, frame36}, {frame1, frame2, frame3, frame4, frame5, frame6, frame7, frame8, frame9, frame10, frame11, frame12, frame13, frame14, frame15, frame16, frame17, frame18, frame19, frame20, frame21, frame22, frame23, frame24, frame25, frame37, frame38, frame39, frame40, frame41}, {frame1, frame2, frame3, frame4, frame5, frame6, frame7, frame8, frame9, frame10, frame11, frame12, frame13, frame14, frame15, frame16, frame17, frame18, frame19, frame20, frame21, frame22, frame23, frame24, frame25, frame26, frame27, frame42, frame43, frame44, frame45, frame46, frame47, frame48}, {frame1, frame2, frame3, frame4, frame5, frame6, frame7, frame8, frame9, frame10, frame11, frame12, frame13, frame14, frame15, frame16, frame17, frame18, frame19, frame20, frame21, frame22, frame23, frame24, frame25, frame35, frame37, frame49, frame50, frame51, frame39, frame40, frame52, frame53}, {frame1, frame2, frame3, frame4, frame5, frame6, frame7, frame8, frame9, frame10, frame11, frame12, frame13, frame14, frame15, frame16, frame17, frame18, frame19, frame20, frame21, frame22, frame23, frame24, frame25, frame54, frame55, frame56}};
   /**
    * The images each mode's stage preloads, indexed by GameSave.mode, so modes 0 to 5 are the only
    * valid ones; a row is loaded whole or from a segment start to its end.
    */
   private static int[][] stageImageIds = new int[][]{{slot1, slot2, slot3, slot4, slot5, slot6, slot7, slot8, slot9, slot10, slot11, slot12, slot13, slot14, slot15, slot16, slot17, slot18, slot19}, {slot20, slot21, slot22, slot23, slot24, slot25, slot26, slot27, slot28, slot29, slot30, slot31, slot32, slot33, slot34, slot18}, {slot35, slot36, slot37, slot30, slot38, slot39, slot40}, {slot1, slot41, slot42, slot43, slot44, slot45, slot46, slot47, slot48, slot49, slot50, slot51, slot52, slot53, slot54}, {slot29, slot55, slot6, slot56, slot57, slot58, slot11, slot13, slot14, slot15, slot16, slot59, slot60, slot29, slot61, slot62, slot63, slot64, slot65}, {slot66, slot67, slot68, slot69, slot70, slot71}};
   // Two entries per mode; the music played on entering a stage is at (mode << 1) + 1.
   private static int[] stageMusicIds = new int[]{-1, frame31, -1, frame36, -1, frame41, -1, frame48, frame52, frame53, -1, frame56};

   public GameOverScene() {
      super(2);
   }

   public final void loadResources() {
      // Every entry starts in live play with both cursors at 0.
      this.state = 0;
      this.cursor = new int[2];
      this.resetStage();
      GameCanvas.offscreenGraphics.setColor(0, 0, 0);
      GameCanvas.offscreenGraphics.fillRect(0, 0, 240, 320);
      GameCanvas.offscreenGraphics.setColor(255, 255, 255);
      // The screen is cleared to black and shown right away through repaint and serviceRepaints,
      // so the blank frame is visible while the audio and resources below are reloaded.
      drawLoadingBar(GameCanvas.offscreenGraphics, 0, 115, 1);
      canvas.repaint();
      canvas.serviceRepaints();
      drawLoadingBar(GameCanvas.offscreenGraphics, 3, 115, 1);
      this.stopAudio();
      this.loadCommonResources();
      if(GameSave.mode != GameSave.selection) {
         this.releaseStageResources();
         if(GameSave.phase == 0) {
            this.loadStageResources(0, stageImageIds[GameSave.mode].length, stageImageIds[GameSave.mode]);
         } else if(GameSave.phase > 0) {
            // A positive phase resumes the preloading part way, from the first entry of that
            // phase's segment range to the end of the row; a negative phase loads nothing.
            int segmentStart = LevelData.segmentRanges[GameSave.mode][GameSave.phase][0];
            System.out.println(GameSave.phase + ":" + segmentStart);
            this.loadStageResources(segmentStart, stageImageIds[GameSave.mode].length, stageImageIds[GameSave.mode]);
         }
      }

      // The stage is rebuilt and every actor pool reset after the preloading, so nothing from the
      // previous run carries over.
      this.bossIntro = false;
      System.gc();
      this.buildStage();
      GameSave.selection = GameSave.mode;
      LevelData.reset();
      EnemyUnit.liveCount = 0;
      Hopper2._attempts = 0;
      Monster.initSlots();
      SpriteObject.initPool();
      EnemySprite.initPool();
      this.clearKeys();
      // For example, mode 2 picks index 5, the second entry of that mode's pair.
      this.playMusic(stageMusicIds[(GameSave.mode << 1) + 1]);
      this.initPlayer();
      drawLoadingBar(GameCanvas.offscreenGraphics, 115, 115, 1);
      System.gc();

      // The 50 ms pause follows the collection, letting the device settle before the first tick;
      // an interrupt is ignored.
      try {
         Thread.sleep(50L);
      } catch (Exception e) {
         ;
      }

   }

   public final void releaseResources() {
      // Clears the pause flag that states 1 to 3 set, so animations run again in whatever scene
      // follows.
      Animation.paused = false;
      this.stopAudio();
      System.gc();

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
         ;
      }

   }

   public final void render(Graphics graphics) {
      int row;
      int index;
      String[] labels;
      switch(this.state) {
      case 0:
         this.paintScene(graphics);
         break;
      case 1:
         // animationTick is zeroed on every painted frame of the pause screens.
         animationTick = 0;
         this.paintScene(graphics);

         // Tiles a 10 by 7 grid of 24-pixel cells over the scene, 240 pixels wide from y 41 to y
         // 209, with the pause caption drawn on top.
         for(row = 0; row < 7; ++row) {
            for(index = 0; index < 10; ++index) {
               drawFrame(graphics, uiImages[0], index * 24, 41 + row * 24, 63, 11, 24, 24, 0);
            }
         }

         graphics.setColor(255, 255, 255);
         graphics.drawString("暂停", 120, 140, 17);
         setSoftKeys("选项", "继续");
         break;
      case 2:
         animationTick = 0;
         drawPanel(graphics, 1);
         drawFrame(graphics, uiImages[1], 60, 16, 0, 54, 120, 12, 0);
         drawFrame(graphics, uiImages[1], 25, 10, 0, 90, 24, 22, 0);
         drawFrame(graphics, uiImages[1], 191, 10, 0, 90, 24, 22, 0);
         labels = new String[]{"帮助", "游戏设置", "返回主菜单"};

         // The selected row is drawn white and the rest grey; rows are one font height apart
         // starting at y 90.
         for(index = 0; index < labels.length; ++index) {
            if(this.cursor[0] == index) {
               graphics.setColor(255, 255, 255);
            } else {
               graphics.setColor(128, 128, 128);
            }

            graphics.drawString(labels[index], 61, 90 + index * graphics.getFont().getHeight(), TEXT_ANCHOR);
         }

         // The marker is centred on the selected row, assuming an 8-pixel-high mark: with a
         // 16-pixel font and cursor 1 it lands at 90 + 4 + 16 = 110.
         drawFrame(graphics, uiImages[1], 33, 90 + (graphics.getFont().getHeight() - 8) / 2 + this.cursor[0] * graphics.getFont().getHeight(), 95, 24, 24, 5, 0);
         setSoftKeys(null, "返回");
         break;
      case 3:
         animationTick = 0;
         drawPanel(graphics, 1);
         drawFrame(graphics, uiImages[1], 60, 16, 0, 54, 120, 12, 0);
         drawFrame(graphics, uiImages[1], 25, 10, 0, 90, 24, 22, 0);
         drawFrame(graphics, uiImages[1], 191, 10, 0, 90, 24, 22, 0);
         graphics.setColor(255, 255, 255);
         graphics.drawString("确定返回主菜单?", (240 - graphics.getFont().stringWidth("确定返回主菜单?")) / 2, 90, TEXT_ANCHOR);
         labels = new String[]{"是", "否"};

         for(index = 0; index < labels.length; ++index) {
            if(this.cursor[1] == index) {
               graphics.setColor(255, 255, 255);
            } else {
               graphics.setColor(128, 128, 128);
            }

            // The yes/no rows start 43 pixels below the question, at y 133, which is why the
            // marker below uses 133 as its base.
            graphics.drawString(labels[index], 102, 90 + 43 + index * graphics.getFont().getHeight(), TEXT_ANCHOR);
         }

         drawFrame(graphics, uiImages[1], 74, 133 + (graphics.getFont().getHeight() - 8) / 2 + this.cursor[1] * graphics.getFont().getHeight(), 95, 24, 24, 5, 0);
         setSoftKeys(null, null);
         break;
      case 4:
         this.paintOptions(graphics);
         break;
      case 5:
         this.paintConfirm(graphics);
         break;
      case 6:
         this.paintHelp(graphics);
         break;
      case 100:
         String[] helpLines = new String[]{"帮助", "\n", " 主菜单：使用导航键控制窗口页，使用方向键中键确定/进入下一页游戏", "操作： 使用导航键左、右或者4、6控制人物左右移动， 导航键上、下或2、8控制人物上、下梯子，导航键上或2控制人物向上方攻击，    导航键下或8可使人物蹲下，5键攻击，0键跳跃。1,3键左右跳。", " 游戏进行中可随时按功能键暂停游戏。"};
         // Face 0, style 0, size 8 is the small system font; its height sets how many lines fit,
         // e.g. 14 pixels gives 320 / 14 - 2 = 20 lines.
         Font font = Font.getFont(0, 0, 8);
         byte lineHeight = (byte)font.getHeight();
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, 260, 330);
         TextRenderer.drawScrolling(graphics, helpLines, 10, 320 / lineHeight - 2, true, 16777215, 16777215, false);
         setSoftKeys(null, "返回");
      }

   }

   public final int updateState() {
      switch(this.state) {
      case 0:
         // A start request or the held pause key while GameSave.status is nonzero both freeze
         // animation and pause audio before the menu opens; only the key path plays a sound.
         if(this.paused) {
            GameCanvas.pressedKeys = 0;
            GameCanvas.pendingKeys = 0;
            this.state = 1;
            Animation.paused = true;
            this.stopAudio();
            this.paused = true;
         } else if(GameSave.status != 0 && this.isPressed(4194304)) {
            GameCanvas.pressedKeys = 0;
            GameCanvas.pendingKeys = 0;
            this.state = 1;
            Animation.paused = true;
            this.stopAudio();
            this.playSound(SOUND_SELECT);
         } else {
            // Running out of time sets status 4 and defeats the player, so the status check below
            // ends the stage on the same tick.
            if(GameSave.isTimeUp()) {
               GameSave.status = 4;
               player.onDefeat();
            }

            if(this.updatePlayer() != 0) {
               // A defeated player returns 1 at once, without saving flags.
               if(player.health <= 0) {
                  return 1;
               }

               GameSave.saveFlags();
               // Finishing a stage returns 1, except mode 4, level 1 with attack mode 6, which
               // instead moves on to the next mode in place. Clearing selection for other mode-4
               // exits makes the next enterStage play its intro.
               if(GameSave.mode != 4 || GameSave.level != 1 || Character.attackMode != 6) {
                  if(GameSave.mode == 4) {
                     GameSave.selection = -1;
                  }

                  return 1;
               }

               // Advances to the next mode from its start, saves, and reloads through releaseResources
               // then loadResources without leaving updateState.
               ++GameSave.mode;
               GameSave.phase = 0;
               GameSave.saveState(1);
               this.releaseResources();
               this.loadResources();
            } else if((player.flags2 & 2048) == 0) {
               Monster.updateAll();
               SpriteObject.updateAll();
               EnemySprite.updateAll();
            }
         }
         break;
      case 1:
         if(this.isPressed(4194304)) {
            this.playSound(SOUND_SELECT);
            this.state = 0;
            Animation.paused = false;
            GameSave.resumeTimer();
            this.clearKeys();
            // Audio resumes only for a living player, so a defeat that happened before the pause
            // stays silent.
            if(player.health > 0) {
               this.resumeAudio();
            }

            this.paused = false;
         } else if(this.isPressed(3145728)) {
            this.playSound(SOUND_SELECT);
            this.state = 2;
            this.cursor[0] = 0;
            uiImages[1] = this.loadImage(menuImageId);
         }
         break;
      case 2:
         if(this.isPressed(131072)) {
            this.playSound(SOUND_MOVE);
            // Up and down wrap around the three rows: up from 0 goes to 2, down from 2 goes to 0.
            if(this.cursor[0] > 0) {
               --this.cursor[0];
            } else {
               this.cursor[0] = 2;
            }
         } else if(this.isPressed(524288)) {
            this.playSound(SOUND_MOVE);
            if(this.cursor[0] < 2) {
               ++this.cursor[0];
            } else {
               this.cursor[0] = 0;
            }
         } else if(this.isPressed(1048576)) {
            this.playSound(SOUND_SELECT);
            if(this.cursor[0] == 0) {
               this.state = 100;
            } else if(this.cursor[0] == 1) {
               // Copies row 2 of patternsA over row 1 before the settings screen opens, using the
               // length of row 0 as the count.
               System.arraycopy(GameSave.patternsA[2], 0, GameSave.patternsA[1], 0, GameSave.patternsA[0].length);
               this.state = 4;
            } else if(this.cursor[0] == 2) {
               this.state = 3;
               // The confirmation opens with the second choice selected, so an accidental select
               // returns to the menu.
               this.cursor[1] = 1;
            }
         } else if(this.isPressed(4194304)) {
            this.playSound(SOUND_SELECT);
            this.state = 1;
            uiImages[1] = null;
            System.gc();
         }
         break;
      case 3:
         // 655360 is 131072 | 524288, the two cursor keys of state 2; either one flips the two-way
         // choice.
         if(this.isPressed(655360)) {
            this.playSound(SOUND_MOVE);
            this.cursor[1] ^= 1;
         } else if(this.isPressed(1048576)) {
            this.playSound(SOUND_SELECT);
            if(this.cursor[1] == 0) {
               Animation.paused = false;
               this.paused = false;
               uiImages[1] = null;
               System.gc();
               // Returning 0 leaves the stage; the pause flags and menu image are cleared first
               // because leaving this way skips the resume path.
               return 0;
            }

            this.state = 2;
         }
         break;
      case 4:
         switch(this.selectOptions()) {
         case 1:
            this.state = 2;
            break;
         case 2:
            this.state = 6;
         }
         break;
      case 5:
         switch(this.selectConfirm()) {
         case 1:
            this.state = 2;
            break;
         case 2:
            this.state = 6;
         }
         break;
      case 6:
         switch(this.selectHelp()) {
         case 1:
            this.state = 2;
            break;
         case 2:
            // The help screen's second result goes back to the option screen or the confirmation
            // screen, depending on offset.
            this.state = 4 + this.offset;
         }
         break;
      case 100:
         if(this.isPressed(4194304)) {
            this.state = 2;
         }
      }

      // Stays in the stage unless one of the returns above fired.
      return this.targetScene;
   }

   private void paintScene(Graphics graphics) {
      this.drawBackground(graphics);
      // Build the draw list starting from the player, then paint it in order.
      Sprite actor = this.player;
      actor.nextInList = null;
      if(this.partner != null) {
         // Each insertSorted call returns the new head, so actor always holds the start of the
         // combined list.
         actor = this.partner.insertSorted(actor);
      }

      int i;
      for(i = 0; i < SpriteObject.objects.length; ++i) {
         if(SpriteObject.objects[i] != null) {
            actor = SpriteObject.objects[i].insertSorted(actor);
         }
      }

      for(i = 0; i < EnemySprite.sprites.length; ++i) {
         if(EnemySprite.sprites[i] != null) {
            actor = EnemySprite.sprites[i].insertSorted(actor);
         }
      }

      for(i = 0; i < Monster.slots.length; ++i) {
         if(Monster.slots[i] != null) {
            actor = Monster.slots[i].insertSorted(actor);
         }
      }

      while(actor != null) {
         // -2049 is ~2048, so bit 2048 of stateFlags is cleared on every actor painted this frame.
         actor.stateFlags &= -2049;

         try {
            actor.paint(graphics);
         } catch (Exception e) {
            // One actor that fails to paint is logged by type and skipped, so the rest of the list
            // still draws.
            System.out.println("ID:" + actor.type);
         }

         actor = actor.nextInList;
      }

      this.drawHud(graphics);
      // The soft-key labels follow the player: none while bit 1 of flags2 is set, and the magic
      // key only in weapon mode 1 when attack mode is not 6.
      if((this.player.flags2 & 1) != 0) {
         setSoftKeys(null, null);
      } else if(this.charMode != 1 || Character.attackMode == 6) {
         setSoftKeys(null, "暂停");
      } else {
         setSoftKeys("魔法", "暂停");
      }

   }
}
