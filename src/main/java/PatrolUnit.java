/*
 * Drives a segmented enemy made of a head (type 47) and a linked chain of type 48 segments. The
 * head counts down, then appears at a random spawn point for its extraFlags group. It then weaves
 * by cos/sin of two angles, pushes each position onto a trail, and copies its frame index and
 * vanish flag to every segment through propagateState. Segments wait for their state bit 256, then
 * either disappear or, after a short delay, spawn an EnemySprite. When no segment is visible, the
 * head hides the chain and restarts its countdown.
 */
import javax.microedition.lcdui.Image;

public final class PatrolUnit extends SpriteObject {
   /**
    * Angles are on a 256-step circle, masked with & 255. angleX feeds cos for velX and angleY
    * feeds sin for velY.
    */
   private int angleX;
   private int angleY;
   /**
    * angleStep is the per-frame turn in state 4. angleEnd is where that turn stops, always 128
    * steps (half a circle) past the start of the driving angle.
    */
   private int angleStep;
   private int angleEnd;
   private int speedX;
   private int speedY;
   /**
    * A value from 0 to 7 that indexes the frame tables; the head copies it to each segment.
    */
   private int frameIndex;
   /**
    * 0 weaves horizontally and 1 vertically. Init picks 1 only when (random & 3) == 0, one value
    * in four.
    */
   private int orientation;
   /**
    * Set to 1 when the chain leaves without being killed. Segments then just vanish instead of
    * spawning an EnemySprite.
    */
   private int vanish;
   /**
    * Spawn points in pixels, one group for each extraFlags value from 0 to 3. The head takes entry
    * random() % group length.
    */
   private static int spawnPoints[][][] = new int[][][]{
		   { {35,1212},{83,1212},{132,1212},{143,1187},{143,1163},{204,1138},{240,1138},{275,1138},{310,1138},{275,1283} },
		   {{792,1127},{792,1091},{792,1068}},
		   {{263,971},{263,947},{263,923},{263,899},{263,852},{263,827},{263,804},{263,780}},
		   {{731,781},{731,781}}};

   public PatrolUnit(int spriteType, int slot, Image image) {
      super(spriteType, slot, image);
   }

   public final void initState() {
	   int[] dirs;
      if(this.type == 47) {
    	  dirs=new int[]{0, 1, 0, 0, 2, 0, 3};
         resetChain();
         this.spawnChain(48, 7,dirs);
         this.flags &= ~(2|16|256);
         this.stateFlags |= 2;
         this.vanish = 0;
         this.orientation = (GameWorld.random(1) & 3) == 0?1:0;
         this.timer = 0;
         // Start delay in frames: 10 to 25 on level 0, 4 to 19 otherwise.
         this.counter = GameSave.level==0?10 + (GameWorld.random(1) & 15):4 + (GameWorld.random(1) & 15);
         if(GameSave.level == 1) {
            this.health = 2;
         }
      } else {
         this.flags &= ~(2|16|256);
         this.stateFlags |= 2;
         this.timer = 0;
      }

   }

   public final boolean updateState() {
      boolean result = true;

      // The head segment moves and drives the rest of the chain
      if(this.type == 47) {
         update: {
            if(this.timer != 0) {
               int noneVisible;
               // On level 0, a group-2 head leaves as soon as it has appeared (timer no longer 0).
               if(GameSave.level==0 && this.extraFlags==2) {
                  this.vanish = 1;
                  this.propagateState();
                  this.setChainFlags(1, 1, 256);
                  result = false;
                  break update;
               }
               // Walks the chain from the head. noneVisible ends as 1 only if no segment is
               // visible.
               PatrolUnit segment = this;
               while(true){
                   if(segment.isVisible()) {
                      noneVisible = 0;
                      break;
                   }
       			if(segment.linkNext == null){
       			   noneVisible = 1;
       			   break;
       			}
       			segment = (PatrolUnit)segment.linkNext;
       		}
               if(noneVisible == 1) {
                  // With state bit 16 set, an off-screen chain ends for good. Otherwise every
                  // segment is hidden and the head goes back to the state 0 countdown with a new
                  // delay.
                  if((this.stateFlags & 16) != 0) {
                     this.vanish = 1;
                     this.propagateState();
                     this.setChainFlags(1, 1, 256);
                     result = false;
                     break update;
                  }
                  this.flags &= -17;
                  this.setChainFlags(0, 0, 16);
                  this.counter = GameSave.level==0?10 + (GameWorld.random(1) & 15):4 + (GameWorld.random(1) & 15);
                  this.stateFlags |= 2;
                  this.setChainFlags(1, 1, 2);
                  this.timer = 0;
               }

               // Killed: vanish stays 0, so segments with extraFlags 1 or 2 later spawn their
               // EnemySprite. A new type-47 object with the same extraFlags is spawned at this
               // pixel position.
               if((this.stateFlags & 1) != 0 && this.health <= 0) {
                  this.vanish = 0;
                  this.propagateState();
                  GameSave.addScore(200);
                  this.setChainFlags(1, 1, 256);
                  spawnObject(2, 47, this.posX >> 8, this.posY >> 8, 8, this.extraFlags);
                  result = false;
                  break update;
               }
            }
            switch(this.timer) {
            case 0:
               // State 0 counts down. At zero it picks a spawn point, starts the trail there and
               // shows the head. break update skips movement this frame.
               if(--this.counter < 0) {
                  int pointCount = spawnPoints[this.extraFlags].length;
                  int roll = GameWorld.random(1);
                  this.posX = spawnPoints[this.extraFlags][roll % pointCount][0] << 8;
                  this.posY = spawnPoints[this.extraFlags][roll % pointCount][1] << 8;
                  if(this.isVisible()) {
                     ;
                  }

                  this.initTrail(14, this.posX, this.posY, this.facing);
                  this.advanceTrail(2);
                  this.stateFlags &= ~2;
                  this.setChainFlags(1, 0, 2);
                  this.flags |= 16;
                  this.setChainFlags(0, 1, 16);
                  ++this.timer;
               }
               break update;
            case 1:
               // horizontal: 128 when the head is at or right of the player, else 0. Vertical: 192
               // or 64 by the same test on y. Both angles start equal.
               this.angleX = this.orientation == 0?(this.posX >= GameWorld.player.posX?8 << 4:0):(this.posY >= GameWorld.player.posY?12 << 4:4 << 4);
               this.angleY = this.angleX;
               ++this.timer;
            // Reached by fall-through from state 1, and again each time state 4 sets timer to 2,
            // which draws a new run of 4 to 35 frames.
            case 2:
               ++this.timer;
               this.counter = 4 + (GameWorld.random(1) & 31);
            case 3:
               if(this.orientation == 0) {
                  this.frameIndex = (this.angleX & 255) >> 5;
                  this.facing = this.velX > 0?0:8;
                  this.speedX = 4;
                  this.speedY = 3;
                  // The cross-axis angle gains 32 per frame, so the sideways wobble and frameIndex
                  // repeat every 8 frames.
                  this.angleY += 32;
               } else {
                  this.frameIndex = (this.angleY & 255) >> 5;
                  this.speedX = 3;
                  this.speedY = 4;
                  this.angleX += 32;
               }

               // When the run ends, the cross-axis angle is set to 0 or 128 (or 64 or 192) by the
               // player's side on even frames and by random on odd frames. The driving angle then
               // aims half a turn further.
               if(--this.counter < 0) {
                  if(this.orientation == 0) {
                     if((GameWorld.frameCount & 1) == 0) {
                        this.angleY = this.posY < GameWorld.player.posY?0:128;
                        this.angleEnd = this.angleX + 128;
                     } else {
                        this.angleY = (GameWorld.random(1) & 1) == 0?0:128;
                     }

                     this.angleEnd = this.angleX + 128;
                  } else {
                     if((GameWorld.frameCount & 1) == 0) {
                        this.angleX = this.posX < GameWorld.player.posX?64:192;
                     } else {
                        this.angleX = (GameWorld.random(1) & 1) == 0?64:192;
                     }

                     this.angleEnd = this.angleY + 128;
                  }

                  // Three times in four it makes a quick turn at step 16 and speed 4 (128 / 16 = 8
                  // frames). Otherwise it makes a slow turn at step 6 and speed 5 (22 frames, the
                  // last step clamped at angleEnd).
                  if((GameWorld.random(1) & 3) != 0) {
                     this.speedX = 4;
                     this.speedY = 4;
                     this.angleStep = 16;
                  } else {
                     this.speedX = 5;
                     this.speedY = 5;
                     this.angleStep = 6;
                  }

                  ++this.timer;
               }
               break;
            case 4:
               int reached = 0;
               this.angleX += this.angleStep;
               this.angleY += this.angleStep;
               if(this.orientation == 0) {
                  this.frameIndex = (this.angleY & 255) >> 5;
                  this.facing = this.velX > 0?0:8;
                  if(this.angleX >= this.angleEnd) {
                     this.angleX = this.angleEnd;
                     reached = 1;
                  }
               } else {
                  this.frameIndex = (this.angleX & 255) >> 5;
                  this.facing = this.velX > 0?0:8;
                  if(this.angleY >= this.angleEnd) {
                     this.angleY = this.angleEnd;
                     reached = 1;
                  }
               }

               // After the half turn, both angles wrap to 0 to 255 and the cycle restarts at state
               // 2.
               if(reached == 1) {
                  this.angleX &= 255;
                  this.angleY &= 255;
                  this.timer = 2;
               }
            }

            // Only states 1 to 4 reach here. Each frame moves the head, shares frameIndex and
            // vanish, and records the new position on the trail.
            this.velX = this.cos(this.angleX&255) * this.speedX;
            this.velY = this.sin(this.angleY&255) * this.speedY;
            this.advance();
            this.propagateState();
            this.pushTrail(this.posX, this.posY, this.facing);
            this.advanceTrail(2);
         }
      } else {
         switch(this.timer) {
         case 0:
            if((this.stateFlags & 256) != 0) {
               if(this.vanish == 1) {
                  result = false;
               } else {
                  // After bit 256, a vanish of 1 removes the segment at once. Otherwise extraFlags
                  // 1 or 2 hide it and spawn an EnemySprite after 3 or 5 frames of state 1, and
                  // any other extraFlags removes it immediately.
                  if(this.extraFlags == 1) {
                	  this.counter = 2;
                  } else {
                     if(this.extraFlags != 2) {
                        result = false;
                        break;
                     }

                     this.counter = 4;
                  }

                  this.flags &= -17;
                  ++this.timer;
               }
            }
            break;
         case 1:
            if(--this.counter < 0) {
               EnemySprite.spawn(9, 123, this.posX >> 8, this.posY >> 8, 8, 0, 7340032);
               result = false;
            }
         }
      }
      // Visible segments pick their frame from the shared frame index
      int[] headFrames = new int[]{0, 1, 2, 1, 0, 3, 4, 3};
      int[] bodyFrames = new int[]{1, 0, 3, 0, 1, 2, 3, 2};
      int[] tailFrames = new int[]{10, 11, 12, 11, 10, 9, 8, 9};
      // Only objects with flags bit 16 set change their sequence.
      if((this.flags & 16) != 0) {
         switch(this.type) {
         case 47:
            this.renderer.setSequence(headFrames[this.frameIndex]);
            return result;
         case 48:
            if(this.extraFlags == 0) {
               // extraFlags 0 uses body frames plus 4, and 1 and 2 use them unshifted. Any other
               // value uses tail frames, with facing taken from the direction to the previous
               // segment.
               this.renderer.setSequence(4 + bodyFrames[this.frameIndex]);
            } else {
               if(this.extraFlags != 1 && this.extraFlags != 2) {
                  int angle = this.directionAngle(this.posX, this.posY, this.linkPrev.posX, this.linkPrev.posY);
                  // Adding 15 and testing for 64 to 191 gives facing 0 or 8. For example, angle 60
                  // becomes 75, so facing is 0.
                  this.facing = angle + 15 & 255;
                  this.facing = this.facing >= 64 && this.facing < 192?0:8;
                  this.renderer.setSequence(tailFrames[this.frameIndex]);
                  break;
               }

               this.renderer.setSequence(bodyFrames[this.frameIndex]);
            }
         }
      }

      return result;
   }

   /**
    * Expects at least one linked segment, since the first is used before any null check. Every
    * segment down the list receives the head's frameIndex and vanish.
    */
   private void propagateState() {
      PatrolUnit segment = (PatrolUnit)this.linkNext;

      while(true) {
         segment.frameIndex = this.frameIndex;
         segment.vanish = this.vanish;
         if(segment.linkNext == null) {
            return;
         }

         segment = (PatrolUnit)segment.linkNext;
      }
   }
}
