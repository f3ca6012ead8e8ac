/*
 * Trap that freezes the player once they come inside a box around it, raises the save pending flag
 * and kills them after a countdown. While timer is 0 it checks the distance each frame. Any other
 * value holds the player just above the trap and counts down.
 */
import javax.microedition.lcdui.Image;

public final class AmbushTrigger extends SpriteObject {

	public AmbushTrigger(int type, int slot, Image img) {
		super(type, slot, img);
		stateFlags &= ~0x20;
		flags &= ~0x102;
	}

	public final void initState() {
		timer = 0;
	}

	public final boolean updateState() {
		final int dx;
		final int dy;

		stateFlags &= ~1;
			
		switch (timer) {
			case 0:
				// Positions carry 8 fractional bits, so >>8 gives pixels. The box is half this
				// trap's spec width across and half the two spec heights summed down.
				dx = Math.abs(GameWorld.player.posX - posX) >> 8;
				dy = Math.abs(GameWorld.player.posY - posY) >> 8;
			
				if (dx > (LayoutSpecTable.specs[type][5] / 2) ||
					dy > (LayoutSpecTable.specs[type][6] + LayoutSpecTable.specs[GameWorld.player.type][6]) / 2)
					break;

				GameWorld.player.timer = 5;
				GameWorld.player.velX = 0;
				GameWorld.player.velY = 0;

				GameWorld.save.pending = 1;
				counter = 12;

				++timer;
				break;
			default:
				GameWorld.player.posY = GameWorld.player.prevY;
				GameWorld.player.posY += 1 << 8;
				if (GameWorld.player.posY > posY - (16 << 8))
					GameWorld.player.posY = posY - (16 << 8);
				
				if (counter == 10) {
					GameWorld.stopAudio();
					GameWorld.playSound(GameWorld.soundDeath);
				}
				
				if (--counter == 0) {
					GameWorld.player.renderer.loop = false;
					GameWorld.player.stateFlags |= 2;
					GameWorld.player.health = 0;
					GameWorld.player.velX = 0;
					GameWorld.player.velY = 0;
					GameWorld.player.timer = 1;
				}
				break;
		}						
		return true;
	}
}
