/*
 * Moves a platform 4 pixels per tick in the direction given by facing. It ends once its total
 * travel passes 400 or 456 pixels, chosen by extraFlags, and halts while a player flag is set
 * outside attack mode.
 */
import javax.microedition.lcdui.Image;

public final class SwayingPlatform extends SpriteObject {
   private int limits[] = {400, 456}; // 水平移动距离上限
   private int offset; // 总水平位移累计值
   private int savedSpeed; // 初始速度, 恢复移动时使用
   public SwayingPlatform(int type, int slot, Image bitmap) {
      super(type, slot, bitmap);
   }
   public final void initState() {
      timer = 0;
      flags &= ~0x2;
      stateFlags |= 0x2;
      renderer.setFrame(0);
      velX = facing == 8 ? -(4 << 8) : 4 << 8;
      savedSpeed = velX;
      // Four advances move the platform ahead before its first update.
      advance();
      advance();
      advance();
      advance();
   }
   public final boolean updateState() {
      stateFlags &= ~0x1;
      // 累计位移, 超出上限后消失
      offset += velX;
      if (Math.abs(offset) > limits[extraFlags] << 8) return false;
      // 玩家标志位8置位且不在攻击时停止移动
      if ((GameWorld.player.flags2 & 0x8) != 0 && Character.attackMode == 0) {
         velX = 0;
         return true;
      }
      velX = savedSpeed;
      advance();
      return true;
   }
}
