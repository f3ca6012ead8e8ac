/*
 * Runs a two-part tower enemy. A type-76 controller spawns a type-74 head and a type-75 neck,
 * steps a pose phase toward targets from phaseTargets, fires projectiles from the head, and places
 * both parts by motionTable, mirrored by extraFlags. Hits on the head are copied into the
 * controller's health. At zero, the head gets state bit 256 and defeated is set for this
 * extraFlags. The head then scores and is removed, while the neck pauses, falls and is removed.
 */
import javax.microedition.lcdui.Image;

public final class TwinTowerUnit extends SpriteObject {
   private int phase;
   private int prevPhase;
   /**
    * 0 idle, 1 firing, 2 hit. The head sequence is 3 * strikeType + pose, giving 0 to 2, 3 to 5 or
    * 6 to 8.
    */
   private int strikeType;
   private int fireDelay;
   private int[] partIndices = new int[2];
   /**
    * Indexed by extraFlags. allDead reads entries 0 and 1 only.
    */
   protected static int[] defeated = new int[]{0, 0, 0};
   /**
    * Target phases, visited in order and wrapping back to the start.
    */
   private static int[] phaseTargets;
   // per phase: {x, y, frame} of the neck part, then of the head part
   private static int[][][] motionTable = new int[][][]{
		   {{-23,-2,0},{-75,-38,0}},
		   {{-23,-2,1},{-60,-32,0}},
		   {{-23,-2,2},{-60,-26,0}},
		   {{-23,2,3},{-52,-26,0}},
		   {{-23,2,4},{-42,-22,1}},
		   {{-23,2,5},{-40,-18,1}}, 
		   {{-23,2,6},{-38,-12,1}},
		   {{-23,2,7},{-38,-8,1}},
		   {{-23,2,8},{-44,0,1}},
		   {{-23,2,9},{-42,2,1}},
		   {{-23,2,10},{-40,10,1}},
		   {{-23,2,11},{-40,12,1}},
		   {{-23,2,12},{-38,24,2}},
		   {{-23,2,13},{-34,28,2}},
		   {{-23,2,14},{-32,30,2}}};

   static {
		   phaseTargets=new int[]{0, 2, 3, 4, 9, 12};
   }

   public TwinTowerUnit(int spriteType, int slot, Image image){ super(spriteType, slot, image); }

   public TwinTowerUnit(int spriteType, int slot, Image[] images, int tileSize) {
      super(spriteType, slot, images, 4);
   }
   
   public final void initState() {
       { int type = this.type;
       if (74 == type) {
           {
               if(GameSave.level == 1) {
                   this.health = 16;
               }

               this.flags &= ~2;
               this.timer = 0;
           }
           return;
       } else if (75 == type) {
           {
               this.stateFlags |= 2;
               this.flags &= ~2;
               this.timer = 0;
           }
           return;
       } else if (76 == type) {
           {
 	       this.stateFlags |= 2;
 	       this.flags &= ~2;
 	       this.timer = 0;
 	       // Starts at a random target, one phase away from it: phase 0, or 1 when the target is
 	       // 0. For example, target 0 begins at phase 1.
 	       this.counter = GameWorld.random(1)%phaseTargets.length;
 	       this.phase = phaseTargets[this.counter] != 0?0:1;
 	       this.prevPhase = this.phase;
 	       defeated[this.extraFlags] = 0;
 	       // A nonzero extraFlags passes 8 instead of 0 when spawning. The returned indices are
 	       // looked up in SpriteObject.objects each frame.
 	       if(this.extraFlags != 0) {
 	          this.partIndices[1] = spawnObject(2, 75, this.posX, this.posY, 8, this.extraFlags);
 	          this.partIndices[0] = spawnObject(2, 74, this.posX, this.posY, 8, this.extraFlags);
 	       } else {
 	          this.partIndices[1] = spawnObject(2, 75, this.posX, this.posY, 0, this.extraFlags);
 	          this.partIndices[0] = spawnObject(2, 74, this.posX, this.posY, 0, this.extraFlags);
 	       }
 	   }
 return;
       } } }

   public final boolean updateState() {
       int type = this.type;
       if (74 == type) {
           // Bit 256 is set by the controller when its health reaches zero.
           if((this.stateFlags & 256) != 0) {
               GameSave.addScore(1000);
               return false;
           } else {
               return true;
           }
       } else if (75 == type) {
           switch(this.timer) {
           case 0:
               // Waits for its tower's defeat, pauses 6 frames, then falls with velY growing by 3
               // << 8 per frame. It sparks each frame and is removed once 100 pixels below its
               // start, which is kept in counter.
               if(defeated[this.extraFlags] == 1) {
                   this.counter = 6;
                   ++this.timer;
               }
               break;
           case 1:
               if(--this.counter < 0) {
                   this.velY = 0;
                   this.counter = this.posY;
                   ++this.timer;
               }

               this.spawnRandomSpark(127, GameWorld.frameCount);
               break;
           case 2:
               this.velY += 3 << 8;
               this.advance();
               if(this.posY > this.counter + (100 << 8)) {
                   return false;
               }
               this.spawnRandomSpark(127, GameWorld.frameCount);
           }
           return true;
       } else if (76 == type) {
           int pose;
           int[][] frameTable;
           SpriteObject headPart;
           SpriteObject neckPart;
           int[] offsetsX;
           headPart = SpriteObject.objects[this.partIndices[0]];
           neckPart = SpriteObject.objects[this.partIndices[1]];
           // a part removed out of the view limits (Sprite.isNearCamera) takes the tower with it
           if(headPart == null || neckPart == null) {
               return false;
           }
           // Kept so part sequences restart only when the phase changes.
           this.prevPhase = this.phase;
           // A hit on the head overrides any state with the hit reaction of states 4 and 5.
           if((headPart.stateFlags & 1) != 0) {
               this.timer = 4;
               headPart.takeHit();
               this.health = headPart.health;
               if(this.health <= 0) {
                   headPart.stateFlags |= 256;
                   defeated[this.extraFlags] = 1;
                   return false;
               }
           }
           switch(this.timer) {
           case 0:
               // Phase moves by one per frame toward the target. For example, going from 4 to
               // target 9 takes 5 frames, then state 1.
               if(this.phase == phaseTargets[this.counter]) {
                   break;
               }

               if(this.phase < phaseTargets[this.counter]) {
                   ++this.phase;
                   if(this.phase >= phaseTargets[this.counter]) {
                       this.phase = phaseTargets[this.counter];
                       this.timer = 1;
                   }
                   break;
               }

               --this.phase;
               if(this.phase > phaseTargets[this.counter]) {
                   break;
               }

               this.phase = phaseTargets[this.counter];
               this.timer = 1;
               break;
           case 1:
               // Waits 5 or 15 frames before striking.
               this.fireDelay = (GameWorld.random(1) & 1) == 0?5:15;
               this.timer = 2;
            case 2:
               if(this.fireDelay <= 0) {
                   this.strikeType = 1;
                   headPart.renderer.setSequence(3 * this.strikeType + motionTable[this.phase][1][2]);
                   // pose (0 to 2) picks the projectile's offset: x of 8 or -8, sign flipped by
                   // extraFlags, and y of 12, 12 or 7 pixels. It also picks the projectile's
                   // frame.
                   pose = motionTable[this.phase][1][2];
                   frameTable = new int[][]{{6, 7, 8}, {2, 1, 0}};
                   offsetsX = new int[][]{{8, 8, -8}, {-8, -8, 8}}[this.extraFlags != 0?0:1];
                   Monster.spawnDirected(117, this, (headPart.posX >> 8) + offsetsX[pose], (headPart.posY >> 8) + new int[]{12, 12, 7}[pose], 8, 8, frameTable[this.extraFlags != 0?0:1][pose]);
                   this.timer = 3;
               } else {
                   --this.fireDelay;
               }
               break;
           case 3:
               // When the strike or hit animation ends, return to state 0 and aim at the next
               // target, wrapping from 12 back to 0.
               if(headPart.renderer.isLastFrame()) {
                   this.strikeType = 0;
                   this.timer = 0;
                   this.counter = (this.counter + 1) % phaseTargets.length;

               }

               --this.fireDelay;
               break;
           case 4:
               this.strikeType = 2;
              headPart.renderer.setSequence(3 * this.strikeType + motionTable[this.phase][1][2]);
               this.timer = 5;
            case 5:
               if(headPart.renderer.isLastFrame()) {
                   this.strikeType = 0;
                   this.timer = 0;
                   this.counter = (this.counter + 1) % phaseTargets.length;

               }
           }

           // Parts sit at the controller position plus a pixel offset, with x negated when
           // extraFlags is 0. For example, phase 4 with extraFlags 0 puts the neck at x + 23, y +
           // 2 and the head at x + 42, y - 22.
           if(this.extraFlags != 0) {
               neckPart.posX = this.posX + (motionTable[this.phase][0][0] << 8);
           } else {
               neckPart.posX = this.posX - (motionTable[this.phase][0][0] << 8);
           }

           neckPart.posY = this.posY + (motionTable[this.phase][0][1] << 8);
           if(this.phase != this.prevPhase) {
               neckPart.renderer.setSequence(motionTable[this.phase][0][2]);
           }

           if(this.extraFlags != 0) {
               headPart.posX = this.posX + (motionTable[this.phase][1][0] << 8);
           } else {
               headPart.posX = this.posX - (motionTable[this.phase][1][0] << 8);
           }

           headPart.posY = this.posY + (motionTable[this.phase][1][1] << 8);
           if(this.phase != this.prevPhase) {
               headPart.renderer.setSequence(3 * this.strikeType + motionTable[this.phase][1][2]);
           }
           return true;
       } else {
           return true;
       }
   }

   /**
    * True only when towers 0 and 1 have both been defeated.
    */
   public static final boolean allDead() {
      if(defeated[0] != 0 && defeated[1] != 0) {
         return true;
      } else {
         return false;
      }
   }
}
