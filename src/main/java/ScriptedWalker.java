/*
 * Drives an enemy that either runs a packed command script or, when extraFlags bit 0 is clear,
 * jumps in from the right. executeCommand decodes the current command into timer, sequence,
 * waitLimit and speed; the switch on timer in updateState carries it out, and advanceWait steps to
 * the next command. counter rises only once the walker has been visible. Leaving view, dying or
 * passing the left edge either returns false when stateFlags has 16 or calls initState to reuse
 * the object.
 */
import javax.microedition.lcdui.Image;

public final class ScriptedWalker extends SpriteObject {
   /**
    * Health kept aside while health is forced to -1 in states 1, 4, 6, 7 and 11.
    */
   private int savedHealth;
   /**
    * Horizontal speed in whole pixels per tick.
    */
   private int speed;
   /**
    * Vertical launch value in pixels for the jump state 4.
    */
   private int liftOffset;
   /**
    * Ticks to wait before advancing; a wait byte of 255 becomes a random 0..31.
    */
   private int waitLimit;
   private int script;
   private int step;
   /**
    * One row per script; scripts 0 to 2 are picked at spawn, and script 3 only from state 4.
    */
   private int[][] commandTable;
   /**
    * Maps a random 0..255 roll to a script: 0..100 gives 0, 101..200 gives 1 and 201..255 gives 2.
    */
   private int[][] scriptRanges;
   /**
    * Facing captured when a command starts, so states 2 and 3 keep that direction even after
    * turning changes facing.
    */
   private int commandFacing;
   private boolean turning;
   /**
    * Set once the walker has been visible; until then counter does not advance and being out of
    * view does not reset it.
    */
   private boolean triggered;

   public ScriptedWalker(int spriteType, int slot, Image image) {
      super(spriteType, slot, image);
      this.commandTable = new int[][]{
         {65284, 33557247, 84019967, 33555714, 134545663, 50334463, 134545663, 33557247, 134545663, 150994952},
         {65284, 33557247, 84021247, 33555714, 117702658, 185076226, 100859906, 50793215, 134545663, 33556994, 134545663, 150994952},
         {65284, 201326847},
         {185076226, 100860159, 50793215, 134545663, 33556994, 134545663, 150994952}};
      this.scriptRanges = new int[][]{{0, 100}, {101, 200}, {201, 255}};
   }

   // Each command packs state (bits 24-31), animation (16-23), wait (8-15) and speed (0-7)
   private void executeCommand() {
      while (true) {
         // On difficulty 0, commands with state 8 are skipped, so the walker never spawns object
         // 103 there.
         this.timer = this.commandTable[this.script][this.step] >>> 24;
         if (GameSave.difficulty == 0 && this.timer == 8) {
            ++this.step;
         } else {
            break;
         }
      }
      // States 1, 11, 7, 6 and 4 hide health behind -1 with hit effect 2; any other state restores
      // savedHealth when health is negative and below it.
      if (this.timer != 1 && this.timer != 11 && this.timer != 7 && this.timer != 6 && this.timer != 4) {
         this.hitEffectKind = 5;
         if (this.health < 0 && this.savedHealth > this.health) {
            this.health = this.savedHealth;
         }
      } else {
         this.hitEffectKind = 2;
         if (this.health >= 0) {
            this.savedHealth = this.health;
         }
         this.health = -1;
      }
      int value;
      this.renderer.setSequence(this.commandTable[this.script][this.step] >> 16 & 255);
      value = this.commandTable[this.script][this.step] >> 8 & 255;
      // Example: a command (2 << 24) | (5 << 16) | (255 << 8) | 0 walks forward with sequence 5, a
      // random 0..31 wait and a speed of 8 or 2.
      if (value == 255) {
         this.waitLimit = GameWorld.random(1) & 31;
      } else {
         this.waitLimit = value;
      }
      if ((value = this.commandTable[this.script][this.step] & 255) == 0) {
         this.speed = 8;
         if ((GameWorld.random(1) & 1) == 0) {
            this.speed = 2;
         }
      } else if (value != 255) {
         this.speed = value;
      }
      this.commandFacing = this.facing;
   }

   private void advanceWait() {
      // Move to the next command once the wait is over and the animation has ended
      if (this.counter > this.waitLimit && this.renderer.isLastFrame()) {
         ++this.step;
         this.executeCommand();
         this.counter = 0;
      }
   }

   public final void initState() {
      savedHealth = 2;
      this.health = 2;
      this.target = null;
      this.stateFlags = 0;
      this.flags &= -265;   // reset bits 3, 8
      this.flags |= 1 | 2 | 4 | 16;
      this.triggered = false;
      this.counter = 0;
      this.step = 0;
      this.script = 0;
      // Spawns 360 px right of cameraX; with extraFlags 1 and cameraX past 200 px, a roll below
      // 128 of 256 places it 120 px left of the camera instead.
      this.posX = ((GameWorld.camera.cameraX + 240 + 120) << 8);
      if (this.extraFlags == 1 && GameWorld.camera.cameraX > 200 && (GameWorld.random(1) & 255) < 128) {
         this.posX = ((GameWorld.camera.cameraX - 120) << 8);
      }
      this.posY = (180 << 8);
      this.layer = 2;
      settleOnGround();
      // Odd extraFlags runs a script chosen through scriptRanges and calls setVelocity toward a
      // point 4 px right of and 22 px above the spawn.
      if ((this.extraFlags & 1) != 0) {
         this.script = GameWorld.random(1) & 255;
         for (int idx = 0; idx < this.scriptRanges.length; ++idx) {
            if (this.script >= this.scriptRanges[idx][0] && this.script <= this.scriptRanges[idx][1]) {
               this.script = idx;
               break;
            }
         }
         this.executeCommand();
         this.setVelocity(this.posX + (4 << 8), this.posY - (22 << 8), 1);
         if (GameWorld.player.posX < this.posX) {
            this.facing = 8;
         } else {
            this.facing = 0;
         }
         this.commandFacing = this.facing;
         this.turning = true;
         return;
      }
      // Otherwise the walker starts in state 1 facing left at speed 5; a roll of 0..39 gives lift
      // -18, 42..79 gives -15, and any other roll gives -22.
      this.renderer.setSequence(1);
      this.timer = 1;
      int roll = GameWorld.random(1) % 100;
      this.speed = 5;
      this.liftOffset = -22;
      if (roll < 40) {
         this.liftOffset = -18;
      } else if (roll > 41 && roll < 80) {
         this.liftOffset = -15;
      }
      this.facing = 8;
      this.commandFacing = this.facing;
      this.turning = false;
      this.hitEffectKind = 2;
   }

   public final boolean updateState() {
      // counter rises before triggered is set, so the first visible tick does not count.
      if (this.triggered) {
         ++this.counter;
      }
      if (this.isVisible()) {
         this.triggered = true;
      }
      // Leaving view after being seen recycles the object through initState unless stateFlags has
      // 16.
      if (!this.isVisible() && this.triggered) {
         this.deactivate();
         if ((this.stateFlags & 16) != 0) {
            return false;
         }
         this.initState();
      }
      // Face the player when more than 10 pixels away
      if (this.turning) {
         if (GameWorld.player.posX < this.posX - (10 << 8)) {
            this.facing = 8;
         }
         if (GameWorld.player.posX > this.posX + (10 << 8)) {
            this.facing = 0;
         }
      }
      if ((this.stateFlags & 1) != 0) {
         // In a guarded state with health -1 the hit bit is only cleared; otherwise health at 0 or
         // below against a role 3 target scores 200 and turns away from the target's facing into
         // state 10.
         if (this.timer != 1 && this.timer != 11 && this.timer != 7 && this.timer != 6 && this.timer != 4 || this.health != -1) {
            if (this.target.role == 3 && this.health <= 0) {
               GameSave.addScore(200);
               if (this.target.facing == 8) {
                  this.facing = 0;
               } else {
                  this.facing = 8;
               }
               this.target = null;
               this.stateFlags &= -2;
               this.renderer.setSequence(6);
               this.timer = 10;
            }
         } else {
            this.stateFlags &= -2;
         }
      }
      switch (this.timer) {
         case 0:
            // Idle wait countdown
            if (this.counter++ > this.waitLimit && this.renderer.isLastFrame()) {
               ++this.step;
               this.executeCommand();
               this.counter = 0;
            }
            break;
         case 1:
            // After the take-off animation, the walker switches to the airborne state 4 with
            // health hidden behind -1.
            if (this.renderer.isLastFrame()) {
               this.renderer.setSequence(1);
               this.timer = 4;
               if (this.health >= 0) {
                  this.savedHealth = this.health;
               }
               this.health = -1;
               this.counter = 0;
            }
            break;
         case 2:
            // Walk based on commandFacing direction
            if (this.commandFacing == 8) {
               this.velX = -(this.speed << 8);
            } else {
               this.velX = (this.speed << 8);
            }
            // Rightward movement stops past x 1108 px.
            if (this.posX > (1108 << 8) && this.velX > 0) {
               this.velX = 0;
            }
            this.advance();
            this.advanceWait();
            break;
         case 3:
            // Backs away, opposite to commandFacing.
            if (this.commandFacing == 8) {
               this.velX = (this.speed << 8);
            } else {
               this.velX = -(this.speed << 8);
            }
            this.advance();
            this.advanceWait();
            break;
         case 4:
            if (this.commandFacing == 8) {
               this.velX = -(this.speed << 8);
            } else {
               this.velX = (this.speed << 8);
            }
            if (this.triggered) {
               this.flags |= 2;
               // stateFlags value 8 while airborne triggers a vibration; 1 in 10 such ticks
               // switches to script 3, otherwise later launches use -18 instead of -22.
               if ((this.stateFlags & 8) != 0) {
                  GameWorld.vibrateLong();
                  if (GameWorld.random(1) % 100 < 10) {
                     this.script = 3;
                     this.step = 0;
                     this.executeCommand();
                     this.turning = true;
                     break;
                  }
                  if (this.liftOffset == -22) {
                     this.liftOffset = -18;
                  }
               }
            }
            // After launch, a further 1024 (4 px) comes off velY each tick; the state returns
            // through checkOffscreen and never calls advanceWait.
            this.launch(this.velX, this.liftOffset << 8);
            this.velY -= 1024;
            if (this.posX > (1108 << 8) && this.velX > 0) {
               this.velX = 0;
            }
            this.advance();
            return this.checkOffscreen();
         case 5:
         case 6:
         case 7:
         case 11:
            this.advanceWait();
            break;
         case 8:
            // When the animation ends, spawn object 103 in front
            if (this.renderer.isLastFrame()) {
               if (this.facing == 8) {
                  // The spawn point is 6 px left of posX when facing left or 20 px right when
                  // facing right, and 6 px below posY.
                  Monster.spawnDirected(103, this, (this.posX >> 8) - 6, (this.posY >> 8) + 6, 8, 9, 16);
               } else {
                  Monster.spawnDirected(103, this, (this.posX >> 8) + 20, (this.posY >> 8) + 6, 0, 9, 16);
               }
            }
            this.advanceWait();
            break;
         case 9:
            // Turn around on the first tick
            if (this.counter == 1) {
               if (this.facing == 8) {
                  this.facing = 0;
               } else {
                  this.facing = 8;
               }
               // turning is cleared so the flipped direction holds, and the walker keeps going
               // until checkOffscreen recycles it.
               this.turning = false;
            }
            if (this.facing == 8) {
               this.velX = -(this.speed << 8);
            } else {
               this.velX = (this.speed << 8);
            }
            this.advance();
            return this.checkOffscreen();
         case 10:
            // Knockback at 4 px per tick opposite to facing, which was turned away from the
            // target; the animation's end recycles the object.
            if (this.facing == 8) {
               this.velX = (4 << 8);
            } else {
               this.velX = -(4 << 8);
            }
            this.advance();
            if (this.renderer.isLastFrame()) {
               this.deactivate();
               if ((this.stateFlags & 16) != 0) {
                  return false;
               }
               this.initState();
            }
            break;
         case 12:
            // Walk without command advance
            if (this.facing == 8) {
               this.velX = -(this.speed << 8);
            } else {
               this.velX = (this.speed << 8);
            }
            // Walks straight on at the current speed with no command advance until it passes the
            // left edge.
            this.turning = false;
            if (this.posX > (1108 << 8) && this.velX > 0) {
               this.velX = 0;
            }
            this.advance();
            return this.checkOffscreen();
      }
      return true;
   }

   // Resets once the walker has left the left edge
   private boolean checkOffscreen() {
      // A posX at or left of -16 px counts as gone.
      if (this.posX <= -(16 << 8)) {
         this.deactivate();
         if ((this.stateFlags & 16) != 0) {
            return false;
         }
         this.initState();
      }
      return true;
   }
}
