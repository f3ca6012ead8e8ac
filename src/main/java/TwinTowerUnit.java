import javax.microedition.lcdui.Image;

public final class TwinTowerUnit extends SpriteObject {
   private int phase;
   private int prevPhase;
   private int strikeType;
   private int timer2;
   private int[] partIndices = new int[2];
   protected static int[] defeated = new int[]{0, 0, 0};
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

   public TwinTowerUnit(int id, int kind, Image image){ super(id, kind, image); }

   public TwinTowerUnit(int id, int kind, Image[] images, int frames) {
      super(id, kind, images, 4);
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
 	       TwinTowerUnit tower = this;
 	       tower.stateFlags |= 2;
 	       tower.flags &= ~2;
 	       tower.timer = 0;
 	       tower.counter = GameWorld.random(1)%phaseTargets.length;
 	       tower.phase = phaseTargets[tower.counter] != 0?0:1;
 	       tower.prevPhase = tower.phase;
 	       defeated[tower.extraFlags] = 0;
 	       if(tower.extraFlags != 0) {
 	          tower.partIndices[1] = spawnObject(2, 75, tower.posX, tower.posY, 8, tower.extraFlags);
 	          tower.partIndices[0] = spawnObject(2, 74, tower.posX, tower.posY, 8, tower.extraFlags);
 	       } else {
 	          tower.partIndices[1] = spawnObject(2, 75, tower.posX, tower.posY, 0, tower.extraFlags);
 	          tower.partIndices[0] = spawnObject(2, 74, tower.posX, tower.posY, 0, tower.extraFlags);
 	       }
 	   }
 return;
       } } }

   public final boolean updateState() {
       int type = this.type;
       if (74 == type) {
           TwinTowerUnit tower = this;
           if((tower.stateFlags & 256) != 0) {
               GameSave.addScore(1000);
               return false;
           } else {
               return true;
           }
       } else if (75 == type) {
           TwinTowerUnit tower = this;
           switch(tower.timer) {
           case 0:
               if(defeated[tower.extraFlags] == 1) {
                   tower.counter = 6;
                   ++tower.timer;
               }
               break;
           case 1:
               if(--tower.counter < 0) {
                   tower.velY = 0;
                   tower.counter = tower.posY;
                   ++tower.timer;
               }

               tower.spawnRandomSpark(127, GameWorld.frameCount);
               break;
           case 2:
               tower.velY += 3 << 8;
               tower.advance();
               if(tower.posY > tower.counter + (100 << 8)) {
                   return false;
               }
               tower.spawnRandomSpark(127, GameWorld.frameCount);
           }
           return true;
       } else if (76 == type) {
           SpriteObject shooter;
           int pose;
           int[][] frameTable;
           TwinTowerUnit owner;
           SpriteObject headPart;
           SpriteObject neckPart;
           int[] offsetsX;
           TwinTowerUnit tower = this;
           headPart = SpriteObject.objects[tower.partIndices[0]];
           neckPart = SpriteObject.objects[tower.partIndices[1]];
           // a part removed out of the view limits (Sprite.isNearCamera) takes the tower with it
           if(headPart == null || neckPart == null) {
               return false;
           }
           tower.prevPhase = tower.phase;
           if((headPart.stateFlags & 1) != 0) {
               tower.timer = 4;
               headPart.takeHit();
               tower.health = headPart.health;
               if(tower.health <= 0) {
                   headPart.stateFlags |= 256;
                   defeated[tower.extraFlags] = 1;
                   return false;
               }
           }
           switch(tower.timer) {
           case 0:
               if(tower.phase == phaseTargets[tower.counter]) {
                   break;
               }

               if(tower.phase < phaseTargets[tower.counter]) {
                   ++tower.phase;
                   if(tower.phase >= phaseTargets[tower.counter]) {
                       tower.phase = phaseTargets[tower.counter];
                       tower.timer = 1;
                   }
                   break;
               }

               --tower.phase;
               if(tower.phase > phaseTargets[tower.counter]) {
                   break;
               }

               tower.phase = phaseTargets[tower.counter];
               tower.timer = 1;
               break;
           case 1:
               tower.timer2 = (GameWorld.random(1) & 1) == 0?5:15;
               tower.timer = 2;
            case 2:
               if(tower.timer2 <= 0) {
                   tower.strikeType = 1;
                   headPart.renderer.setSequence(3 * tower.strikeType + motionTable[tower.phase][1][2]);
                   shooter = headPart;
                   owner = tower;
                   pose = motionTable[tower.phase][1][2];
                   frameTable = new int[][]{{6, 7, 8}, {2, 1, 0}};
                   offsetsX = new int[][]{{8, 8, -8}, {-8, -8, 8}}[tower.extraFlags != 0?0:1];
                   Monster.spawnDirected(117, owner, (shooter.posX >> 8) + offsetsX[pose], (shooter.posY >> 8) + new int[]{12, 12, 7}[pose], 8, 8, frameTable[tower.extraFlags != 0?0:1][pose]);
                   tower.timer = 3;
               } else {
                   --tower.timer2;
               }
               break;
           case 3:
               if(headPart.renderer.isLastFrame()) {
                   tower.strikeType = 0;
                   tower.timer = 0;
                   tower.counter = (tower.counter + 1) % phaseTargets.length;

               }

               --tower.timer2;
               break;
           case 4:
               tower.strikeType = 2;
              headPart.renderer.setSequence(3 * tower.strikeType + motionTable[tower.phase][1][2]);
               tower.timer = 5;
            case 5:
               if(headPart.renderer.isLastFrame()) {
                   tower.strikeType = 0;
                   tower.timer = 0;
                   tower.counter = (tower.counter + 1) % phaseTargets.length;

               }
           }

           if(tower.extraFlags != 0) {
               neckPart.posX = tower.posX + (motionTable[tower.phase][0][0] << 8);
           } else {
               neckPart.posX = tower.posX - (motionTable[tower.phase][0][0] << 8);
           }

           neckPart.posY = tower.posY + (motionTable[tower.phase][0][1] << 8);
           if(tower.phase != tower.prevPhase) {
               neckPart.renderer.setSequence(motionTable[tower.phase][0][2]);
           }

           if(tower.extraFlags != 0) {
               headPart.posX = tower.posX + (motionTable[tower.phase][1][0] << 8);
           } else {
               headPart.posX = tower.posX - (motionTable[tower.phase][1][0] << 8);
           }

           headPart.posY = tower.posY + (motionTable[tower.phase][1][1] << 8);
           if(tower.phase != tower.prevPhase) {
               headPart.renderer.setSequence(3 * tower.strikeType + motionTable[tower.phase][1][2]);
           }
           return true;
       } else {
           return true;
       }
   }

   public static final boolean allDead() {
      if(defeated[0] != 0 && defeated[1] != 0) {
         return true;
      } else {
         return false;
      }
   }
}
