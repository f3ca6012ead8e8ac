import javax.microedition.lcdui.Image;

public final class PatrolUnit extends SpriteObject {
   private int animX;
   private int animY;
   private int animStep;
   private int animEnd;
   private int frameScaleX;
   private int frameScaleY;
   private int frameIndex;
   private int orientation;
   private int hitFlag;
   private static int spawnPoints[][][] = new int[][][]{
		   { {35,1212},{83,1212},{132,1212},{143,1187},{143,1163},{204,1138},{240,1138},{275,1138},{310,1138},{275,1283} },
		   {{792,1127},{792,1091},{792,1068}},
		   {{263,971},{263,947},{263,923},{263,899},{263,852},{263,827},{263,804},{263,780}},
		   {{731,781},{731,781}}};

   public PatrolUnit(int id, int kind, Image image) {
      super(id, kind, image);
   }

   public final void initState() {
	   int[] dirs;
		PatrolUnit unit;
      if(this.type == 47) {
    	  unit = this;
    	  dirs=new int[]{0, 1, 0, 0, 2, 0, 3};
         resetChain();
         unit.spawnChain(48, 7,dirs);
         unit.flags &= ~(2|16|256);
         unit.stateFlags |= 2;
         unit.hitFlag = 0;
         unit.orientation = (GameWorld.random(1) & 3) == 0?1:0;
         unit.timer = 0;
         unit.counter = GameSave.level==0?10 + (GameWorld.random(1) & 15):4 + (GameWorld.random(1) & 15);
         if(GameSave.level == 1) {
            unit.health = 2;
         }
      } else {
         unit = this;
         unit.flags &= ~(2|16|256);
         unit.stateFlags |= 2;
         unit.timer = 0;
      }

   }

   public final boolean updateState() {
      boolean result = true;
      PatrolUnit unit;

      // The head segment moves and drives the rest of the chain
      if(this.type == 47) {
         unit = this;
         update: {
            if(this.timer != 0) {
               int noneVisible;
               if(GameSave.level==0 && unit.extraFlags==2) {
                  unit.hitFlag = 1;
                  unit.propagateState();
                  unit.setChainFlags(1, 1, 256);
                  result = false;
                  break update;
               }
               PatrolUnit segment = unit;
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
                  if((unit.stateFlags & 16) != 0) {
                     unit.hitFlag = 1;
                     unit.propagateState();
                     unit.setChainFlags(1, 1, 256);
                     result = false;
                     break update;
                  }
                  unit.flags &= -17;
                  unit.setChainFlags(0, 0, 16);
                  unit.counter = GameSave.level==0?10 + (GameWorld.random(1) & 15):4 + (GameWorld.random(1) & 15);
                  unit.stateFlags |= 2;
                  unit.setChainFlags(1, 1, 2);
                  unit.timer = 0;
               }

               if((unit.stateFlags & 1) != 0 && unit.health <= 0) {
                  unit.hitFlag = 0;
                  unit.propagateState();
                  GameSave.addScore(200);
                  PatrolUnit source = unit;
                  unit.setChainFlags(1, 1, 256);
                  spawnObject(2, 47, source.posX >> 8, source.posY >> 8, 8, source.extraFlags);
                  result = false;
                  break update;
               }
            }
            switch(unit.timer) {
            case 0:
               if(--unit.counter < 0) {
                  int pointCount = spawnPoints[unit.extraFlags].length;
                  int roll = GameWorld.random(1);
                  unit.posX = spawnPoints[unit.extraFlags][roll % pointCount][0] << 8;
                  unit.posY = spawnPoints[unit.extraFlags][roll % pointCount][1] << 8;
                  if(unit.isVisible()) {
                     ;
                  }

                  unit.initTrail(14, unit.posX, unit.posY, unit.facing);
                  unit.advanceTrail(2);
                  unit.stateFlags &= ~2;
                  unit.setChainFlags(1, 0, 2);
                  unit.flags |= 16;
                  unit.setChainFlags(0, 1, 16);
                  ++unit.timer;
               }
               break update;
            case 1:
               unit.animX = unit.orientation == 0?(unit.posX >= GameWorld.player.posX?8 << 4:0):(unit.posY >= GameWorld.player.posY?12 << 4:4 << 4);
               unit.animY = unit.animX;
               ++unit.timer;
            case 2:
               ++unit.timer;
               unit.counter = 4 + (GameWorld.random(1) & 31);
            case 3:
               if(unit.orientation == 0) {
                  unit.frameIndex = (unit.animX & 255) >> 5;
                  unit.facing = unit.velX > 0?0:8;
                  unit.frameScaleX = 4;
                  unit.frameScaleY = 3;
                  unit.animY += 32;
               } else {
                  unit.frameIndex = (unit.animY & 255) >> 5;
                  unit.frameScaleX = 3;
                  unit.frameScaleY = 4;
                  unit.animX += 32;
               }

               if(--unit.counter < 0) {
                  if(unit.orientation == 0) {
                     if((GameWorld.frameCount & 1) == 0) {
                        unit.animY = unit.posY < GameWorld.player.posY?0:128;
                        unit.animEnd = unit.animX + 128;
                     } else {
                        unit.animY = (GameWorld.random(1) & 1) == 0?0:128;
                     }

                     unit.animEnd = unit.animX + 128;
                  } else {
                     if((GameWorld.frameCount & 1) == 0) {
                        unit.animX = unit.posX < GameWorld.player.posX?64:192;
                     } else {
                        unit.animX = (GameWorld.random(1) & 1) == 0?64:192;
                     }

                     unit.animEnd = unit.animY + 128;
                  }

                  if((GameWorld.random(1) & 3) != 0) {
                     unit.frameScaleX = 4;
                     unit.frameScaleY = 4;
                     unit.animStep = 16;
                  } else {
                     unit.frameScaleX = 5;
                     unit.frameScaleY = 5;
                     unit.animStep = 6;
                  }

                  ++unit.timer;
               }
               break;
            case 4:
               int reached = 0;
               unit.animX += unit.animStep;
               unit.animY += unit.animStep;
               if(unit.orientation == 0) {
                  unit.frameIndex = (unit.animY & 255) >> 5;
                  unit.facing = unit.velX > 0?0:8;
                  if(unit.animX >= unit.animEnd) {
                     unit.animX = unit.animEnd;
                     reached = 1;
                  }
               } else {
                  unit.frameIndex = (unit.animX & 255) >> 5;
                  unit.facing = unit.velX > 0?0:8;
                  if(unit.animY >= unit.animEnd) {
                     unit.animY = unit.animEnd;
                     reached = 1;
                  }
               }

               if(reached == 1) {
                  unit.animX &= 255;
                  unit.animY &= 255;
                  unit.timer = 2;
               }
            }

            unit.velX = unit.cos(unit.animX&255) * unit.frameScaleX;
            unit.velY = unit.sin(unit.animY&255) * unit.frameScaleY;
            unit.advance();
            unit.propagateState();
            unit.pushTrail(unit.posX, unit.posY, unit.facing);
            unit.advanceTrail(2);
         }
      } else {
         unit = this;
         switch(this.timer) {
         case 0:
            if((this.stateFlags & 256) != 0) {
               if(unit.hitFlag == 1) {
                  result = false;
               } else {
                  if(unit.extraFlags == 1) {
                	  unit.counter = 2;
                  } else {
                     if(unit.extraFlags != 2) {
                        result = false;
                        break;
                     }

                     unit.counter = 4;
                  }

                  unit.flags &= -17;
                  ++unit.timer;
               }
            }
            break;
         case 1:
            if(--unit.counter < 0) {
               EnemySprite.spawn(9, 123, unit.posX >> 8, unit.posY >> 8, 8, 0, 7340032);
               result = false;
            }
         }
      }
      // Visible segments pick their frame from the shared frame index
      PatrolUnit sprite = this;
      int[] headFrames = new int[]{0, 1, 2, 1, 0, 3, 4, 3};
      int[] bodyFrames = new int[]{1, 0, 3, 0, 1, 2, 3, 2};
      int[] tailFrames = new int[]{10, 11, 12, 11, 10, 9, 8, 9};
      if((sprite.flags & 16) != 0) {
         switch(sprite.type) {
         case 47:
            sprite.renderer.setSequence(headFrames[sprite.frameIndex]);
            return result;
         case 48:
            if(sprite.extraFlags == 0) {
               sprite.renderer.setSequence(4 + bodyFrames[sprite.frameIndex]);
            } else {
               if(sprite.extraFlags != 1 && sprite.extraFlags != 2) {
                  int angle = sprite.directionAngle(sprite.posX, sprite.posY, sprite.linkPrev.posX, sprite.linkPrev.posY);
                  sprite.facing = angle + 15 & 255;
                  sprite.facing = sprite.facing >= 64 && sprite.facing < 192?0:8;
                  sprite.renderer.setSequence(tailFrames[sprite.frameIndex]);
                  break;
               }

               sprite.renderer.setSequence(bodyFrames[sprite.frameIndex]);
            }
         }
      }

      return result;
   }

   private void propagateState() {
      PatrolUnit segment = (PatrolUnit)this.linkNext;

      while(true) {
         segment.frameIndex = this.frameIndex;
         segment.hitFlag = this.hitFlag;
         if(segment.linkNext == null) {
            return;
         }

         segment = (PatrolUnit)segment.linkNext;
      }
   }
}
