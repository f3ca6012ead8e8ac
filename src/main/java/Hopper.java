/*
 * Handles a hidden creature. After a random wait it reappears at one of a few preset points for
 * its variant, plays an emerge effect and spawns a chain of linked segments. It then walks along
 * the ground with a sine bob and turns back at steep slopes, while the segments follow a recorded
 * position trail. Objects whose extraFlags high byte is nonzero only pick a frame and otherwise
 * idle. A hit on any segment is passed to the chain head, which removes the chain, spawns a vanish
 * effect, adds score and goes back to waiting.
 */
import javax.microedition.lcdui.Image;

public final class Hopper extends SpriteObject {
   // 按变种索引: {{x,y},{x,y}...}
   private int jumpTargets[][][] = {
      {{2232, 180}, {2106, 210}},
      {{2252, 294}, {2340, 300}, {2400, 330}},
      {{2268, 408}, {2340, 372}, {2388, 374}},
      {{2244, 728}, {2316, 710}, {2376, 696}, {2424, 684}},
      {{2220, 804}, {2292, 840}},
   };
   private int startX, startY; // 当前位置(定点数)
   private int variant; // 解析后的变种索引
   private int phase; // 正弦相位
   private int effectSlot = -1; // 特效精灵槽位
   public Hopper(int type, int slot, Image bitmap) {
      super(type, slot, bitmap);
      stateFlags |= 0x2;
      flags &= ~0x112;
   }
   public final void initState() {
      timer = 0;
      counter = (10 + (GameWorld.random(1) % 20));
      startX = posX;
      startY = posY;
      offsetY = -4;
      variant = extraFlags & 0xff; // 解析变种
      // High byte 0 marks the moving head, which gets a 24-entry trail. High byte 1 selects frame
      // 1 and any other value selects frame 2; both return at the check below.
      if ((extraFlags & 0xff00) == 0) {
         renderer.setFrame(0);
         initTrail(24, posX, posY, facing);
      } else if ((extraFlags & 0xff00) == 1 << 8) {
         renderer.setFrame(1);
      } else {
         renderer.setFrame(2);
      }
   }
   public final boolean updateState() {
      // 将命中标志传递到链表头部
      if ((stateFlags & 0x1) != 0) {
         // Walks linkPrev to the first object so that only the head handles the hit.
         Sprite head = this;
         while (head.linkPrev != null) {
            head = head.linkPrev;
         }
         head.stateFlags |= 0x1;
      }
      if ((stateFlags & 0x100) != 0) return false;
      if ((extraFlags & 0xff00) != 0) {
         return true;
      }
      // 超出舞台界限时移除
      if (GameWorld.camera.scrollMinY > posY >> 8) {
         if (linkNext != null) setChainFlags(1, 0x1, 0x100);
         return false;
      }
      // Forgets the effect slot once that sprite has left the array, so it is not released later.
      if (effectSlot != -1 && EnemySprite.sprites[effectSlot] == null) {
         effectSlot = -1;
      }
      // 被击中时: 移除特效, 生成消失效果, 重新等待并加分
      if (timer != 0 && (stateFlags & 1) != 0) {
         // 结束特效
         if (effectSlot != -1) {
            EnemySprite.sprites[effectSlot].releaseResources();
            EnemySprite.sprites[effectSlot] = null;
            effectSlot = -1;
         }
         EnemySprite.spawn(9, 123, posX >> 8, (posY >> 8) - 4, facing, 0, 7 << 20);
         GameWorld.onHit();
         flags &= ~0x10;
         stateFlags |= 0x2;
         stateFlags &= ~0x2000;
         if (linkNext != null) setChainFlags(1, 0x1, 0x100);
         linkNext = null;
         timer = 0;
         // On level 0 the wait is 20 plus random(1)%20 ticks; on other levels it is 10 plus
         // random(1)%20.
         counter = (GameSave.level == 0 ? 20 + GameWorld.random(1) % 20 : 10 + GameWorld.random(1) % 20);
         health = 1;
         GameWorld.onHit();
         GameSave.addScore(200);
      }
      switch (timer) {
         case 0: // wait
            if (--counter <= 0) { // 隐形时间结束
               // 随机挑选默认的跳入位置
               int pick = GameWorld.random(1) % jumpTargets[variant].length;
               startX = jumpTargets[variant][pick][0] << 8;
               startY = jumpTargets[variant][pick][1] << 8;
               // 直接下探到坚固位置
               startY += GameWorld.groundOffsetAt(startX >> 8, startY >> 8, 2) << 8;
               posX = startX;
               posY = startY;
               // 若位置不可见则等待
               if (!isVisible()) {
                  counter = (10 + (GameWorld.random(1) % 20));
                  break;
               }
               // 显示冒头动画
               effectSlot = EnemySprite.spawn(9, 135, startX >> 8, (startY >> 8) - 4, 8, 0, 9 << 20);
               // 初始化尾迹
               for (int i = 0; i < 24; i++) {
                  pushTrail(startX, startY, facing);
               }
               int delays[] = {1 << 8, 1 << 8, 1 << 8, 1 << 8, 1 << 8, 1 << 8, 2 << 8};
               resetChain();
               spawnChain(15 * 3, 7, delays);
               // 发起跳入
               setChainFlags(0x0, 0x0, 16);
               setChainFlags(0x1, 0x1, 2);
               stateFlags |= 0x2000;
               offsetY = 0;
               // The jump-in state lasts 16 ticks.
               counter = 16;
               timer++;
            }
            break;
         case 1: // 跳入
            if (--counter <= 0) {
               // These calls reverse the flag settings made when the jump began.
               setChainFlags(0x0, 0x1, 16);
               setChainFlags(0x1, 0x0, 2);
               stateFlags &= ~0x2002;
               flags |= 0x10;
               facing = 8;
               offsetY = -4;
               // velX of -256 moves one pixel left per tick, matching facing 8.
               velX = -256;
               timer++;
            }
            break;
         case 2:
            startX += velX;
            startY += GameWorld.groundOffsetAt(startX >> 8, startY >> 8, 2) << 8;
            // 前方坡度过大时折返
            int slope = GameWorld.groundOffsetAt((startX + velX * 3 * 2) >> 8, startY >> 8, 2);
            if (slope < -16 || slope > 16) timer++;
            posX = startX;
            // The bob is -8 plus 4*sin(phase)/0xff pixels, and phase advances by 16 each tick.
            posY = startY + ((-2 * 4 + (1 * 4 * sin(phase) / 0xff)) << 8);
            phase += 2 * 8;
            break;
         // Flips facing and speed, then returns to walking on the next tick.
         case 3: // 碰壁折返
            if (facing == 8) {
               facing = 0x0;
            } else {
               facing = 0x8;
            }
            velX = -velX;
            timer = 2;
            break;
      }
      // Only an object with segments records and advances the trail.
      if (linkNext != null) {
         pushTrail(posX, posY, facing);
         advanceTrail(3);
      }
      return true;
   }
}
