/*
 * Runs a scripted scene in three steps. It first waits for the player's x to reach 2168 pixels
 * (positions are 8.8 fixed point, so the value is shifted left by 8) and then advances the world
 * phase. Next, each frame, it sets the pending x push on the player and partner until the player
 * reaches 2616. It paints one sprite at three fixed spots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScene extends SpriteObject {
   public IntroScene(int type, int slot, Image image){
      super(type, slot, image);
      this.flags &= -3;
   }

   public final void initState(){ this.timer = 0; this.renderer.setSequence(0); }

   public final boolean updateState() {
    int timer = this.timer;
    if (0 == timer) {
        if(GameWorld.player.posX >= 2168 << 8) {
            this.renderer.setSequence(1);
            GameWorld.advancePhase();
        } else {
            return true;
        }
    } else if (1 == timer) {
        GameWorld.player.flags2 |= 64;
        // The player gets -800 unless it has state bit 8 with zero velX or has a blocker. The
        // partner gets -600 while its bit 8 is clear, and -800 only while it is moving and
        // unblocked.
        if((GameWorld.player.stateFlags & 8) != 0 && GameWorld.player.velX == 0 || GameWorld.player.blocker != null) {
            ;
        } else {
            GameWorld.player.pendingDx = -800;
        }

        if(GameWorld.partner != null) {
            if((GameWorld.partner.stateFlags & 8) == 0) {
                GameWorld.partner.pendingDx = -600;
            } else if(GameWorld.partner.velX != 0 && GameWorld.partner.blocker == null) {
                GameWorld.partner.pendingDx = -800;
            }
        }

        if(GameWorld.player.posX >= 2616 << 8) {
            this.renderer.setSequence(0);
        } else {
            return true;
        }
    } else if (2 != timer) {
        return true;
    }
    ++this.timer;
    return true;
}
   public final void paint(Graphics g){
       paintAt(g, 2238 << 8, 348 << 8, this.facing);
       paintAt(g, 2490 << 8, 336 << 8, this.facing);
       paintAt(g, 2670 << 8, 348 << 8, this.facing);
   }

   public final void releaseResources(){}
}
