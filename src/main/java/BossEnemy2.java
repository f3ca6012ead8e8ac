/*
 * Runs a boss enemy as a per-tick state machine keyed on timer. State 0 idles facing the player, 1
 * dashes, 2 follows a curved path, 3 and 5 charge sideways, 6 hops, 4 flies off and 7 plays the
 * death animation. Positions and velocities are 8.8 fixed point, so n << 8 means n pixels. counter
 * and countdown carry values between states. updateState returns false only from states 4 and 7,
 * and true otherwise.
 */
import javax.microedition.lcdui.Image;

public final class BossEnemy2 extends SpriteObject {
   /**
    * Phase for the sin and cos velocity curve of state 2; it rises by 2 per tick and is capped at
    * 32.
    */
   private int rampStep;
   /**
    * Ticks left before the idle animation switches to an attack sequence; -1 marks that the attack
    * sequence is playing.
    */
   private int countdown;

   public BossEnemy2(int spriteType, int slot, Image image) {
      super(spriteType, slot, image);
   }

   public final void initState() {
      this.flags &= -3;
      this.offsetY = 5;
      this.spare = 10;
      this.rampStep = 0;
      // Masking with 31 keeps the wait within 0..31 whatever sign random returns; a start of 0
      // decrements straight to -1, so the attack is skipped and the next last frame restarts idle.
      this.countdown = GameWorld.random(1) & 31;
      this.timer = 0;
      this.renderer.setSequence(2);
   }

   public final boolean updateState() {
      // Death check when stateFlags bit 0 is set
      if ((this.stateFlags & 1) != 0 && this.health == 0) {
         GameSave.addScore(200);
         this.renderer.setSequence(6);
         this.timer = 7;
      }
      // Checked after the death test, so when both hold the boss goes to state 4 rather than 7.
      if (this.target != null && this.target.role == 1) {
         this.renderer.setSequence(1);
         this.timer = 4;
      }
      switch (this.timer) {
         case 0:
            // Face player
            if (GameWorld.player.posX < this.posX) {
               this.facing = 8;
            } else {
               this.facing = 0;
            }
            // Wind-up countdown for attack frame
            if (this.countdown != -1) {
               // Example: countdown 3 reaches 0 on the third idle tick; random % 100 below 40
               // picks sequence 3, otherwise sequence 4.
               if (--this.countdown == 0) {
                  if (GameWorld.random(1) % 100 < 40) {
                     this.renderer.setSequence(3);
                  } else {
                     this.renderer.setSequence(4);
                  }
                  this.countdown = -1;
               }
            }
            // Return to idle after attack animation completes
            if (this.renderer.isLastFrame() && this.countdown == -1) {
               this.renderer.setSequence(2);
               this.countdown = GameWorld.random(1) & 31;
            }
            // Player inside the zone x 694-845, y <= 320
            if (this.extraFlags == 1
               && GameWorld.player.posX >= (694 << 8)
               && GameWorld.player.posX <= (845 << 8)
               && GameWorld.player.posY <= (320 << 8)) {
               this.renderer.setSequence(5);
               this.timer = 5;
            }
            // Passing 845 px to the right clears extraFlags, so the zone trigger above stops
            // firing from then on.
            if (this.extraFlags == 1 && GameWorld.player.posX > (845 << 8)) {
               this.extraFlags = 0;
            }
            // Player more than 35 pixels to the right
            if (GameWorld.player.posX - this.posX > (35 << 8) && this.extraFlags != 3) {
               this.renderer.setSequence(1);
               this.timer = 1;
               this.counter = 2;
            }
            // With extraFlags 4, counter rises on each tick the player is no more than 35 px to
            // the left; at 20 the dash starts.
            if (this.extraFlags == 4
               && this.posX - (35 << 8) < GameWorld.player.posX
               && ++this.counter >= 20) {
               this.renderer.setSequence(1);
               this.timer = 1;
               this.counter = 2;
            }
            break;
         case 1: {
            // Dashes right at a constant 9 px per tick; counter starts at 2, so the third test (2,
            // 1, then 0) ends the dash, going to state 5 when extraFlags is 1 or 2, else to state
            // 2.
            this.velX = 9 << 8;
            this.velY = sin(200) * 7;
            if (this.counter-- <= 0) {
               this.counter = 0;
               if (this.extraFlags != 2 && this.extraFlags != 1) {
                  this.timer = 2;
               } else {
                  this.renderer.setSequence(5);
                  this.timer = 5;
               }
            }
            this.advance();
            break;
         }
         case 2:
            // Face player
            if (GameWorld.player.posX < this.posX) {
               this.facing = 8;
            } else {
               this.facing = 0;
            }
            // rampStep goes 0, 2, ... 32 over 16 ticks and then holds, so both curve terms settle
            // at their values for step 32.
            this.velX = cos(40 + this.rampStep) * 10;
            this.velY = sin(this.rampStep) * 12;
            this.rampStep += 2;
            if (this.rampStep >= 32) {
               this.rampStep = 32;
            }
            this.advance();
            // Below y 350 px the boss is also moved along the ground; stateFlags value 8 switches
            // it to the ground charge of state 3.
            if (this.posY > (350 << 8)) {
               this.stepAlongGround();
            }
            if ((this.stateFlags & 8) != 0) {
               this.timer = 3;
               this.renderer.setSequence(0);
            }
            break;
         case 3:
            // Ground charge at 6 px per tick in the facing direction; velY is zero while
            // stateFlags has 8, else 2 px per tick.
            this.hitboxY = 10;
            this.offsetY = 8;
            if (this.facing == 8) {
               this.velX = -(6 << 8);
            } else {
               this.velX = (6 << 8);
            }
            if ((this.stateFlags & 8) != 0) {
               this.velY = 0;
            } else {
               this.velY = (2 << 8);
            }
            this.advance();
            this.stepAlongGround();
            // No horizontal change from prevX this tick sends the boss to the hop of state 6 and
            // clears flag bit 1.
            if (this.prevX == this.posX) {
               this.flags &= -3;
               this.renderer.setSequence(1);
               this.timer = 6;
            }
            // counter keeps whatever value earlier states left in it; only the tick where it
            // equals 60 moves to state 4.
            if (++this.counter == 60) {
               this.timer = 4;
               this.renderer.setSequence(1);
            }
            break;
         case 4:
            this.hitboxY = 20;
            if (this.facing == 8) {
               this.velX = -(7 << 8);
            } else {
               this.velX = (7 << 8);
            }
            this.velY = sin(180) * 7;
            // Once posY is above 50 px (a smaller value) the update returns false instead of
            // moving.
            if (50 << 8 > this.posY) {
               return false;
            }
            this.advance();
            break;
         case 5:
            this.hitboxY = 10;
            this.offsetY = 8;
            this.velY = 0;
            if (this.facing == 8) {
               this.velX = -(8 << 8);
            } else {
               this.velX = (8 << 8);
            }
            // Charges at 8 px per tick; before counter reaches 30 it leaves early only past x 2300
            // px, and at 30 it moves to state 4.
            if (++this.counter < 30) {
               if (this.posX > (2300 << 8)) {
                  this.timer = 4;
                  this.renderer.setSequence(1);
               }
            } else {
               this.timer = 4;
               this.renderer.setSequence(1);
            }
            this.advance();
            break;
         case 6:
            this.hitboxY = 20;
            this.offsetY = 5;
            this.renderer.setSequence(1);
            if (this.facing == 8) {
               this.velX = -(6 << 8);
            } else {
               this.velX = (6 << 8);
            }
            // spare was set to 10 in initState, so velY runs -10, -8, -6 ... px per tick and then
            // turns positive; stateFlags 8 ends the hop in state 3 and sets flag bit 1.
            this.velY = -(this.spare << 8);
            this.spare -= 2;
            this.advance();
            this.stepAlongGround();
            if ((this.stateFlags & 8) != 0) {
               this.flags |= 2;
               this.renderer.setSequence(0);
               this.timer = 3;
            }
            break;
         case 7:
            this.stateFlags |= 2;
            this.velX = 0;
            this.velY = 0;
            // Held in place until frame 10 has passed, then sinks 2 px per tick; the last frame
            // returns false.
            if (this.renderer.currentFrameIndex() > 10) {
               this.velY = (2 << 8);
            }
            if (this.renderer.isLastFrame()) {
               return false;
            }
            this.advance();
      }
      return true;
   }
}
