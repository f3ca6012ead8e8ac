import javax.microedition.lcdui.Image;

public final class AmbushTrigger extends SpriteObject {

	public AmbushTrigger(int x, int y, Image img) {
		super(x, y, img);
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
				dx = Math.abs(Game.player.posX - posX) >> 8;
				dy = Math.abs(Game.player.posY - posY) >> 8;
			
				if (dx > (ObjectSpecs.specs[type][5] / 2) ||
					dy > (ObjectSpecs.specs[type][6] + ObjectSpecs.specs[((Character) Game.player).type][6]) / 2)
					break;

				Game.player.timer = 5;
				((Character) Game.player).velX = 0;
				Game.player.velY = 0;

				Game.save.pending = 1;
				counter = 12;

				++timer;
				break;
			default:
				Game.player.posY = ((Character) Game.player).prevY;
				Game.player.posY += 1 << 8;
				if (Game.player.posY > posY - (16 << 8))
					Game.player.posY = posY - (16 << 8);
				
				if (counter == 10) {
					Game.refreshView();
					Game.addEffect(Game.pendingEffect);
				}
				
				if (--counter == 0) {
					Game.player.renderer.looping = false;
					Game.player.stateFlags |= 2;
					Game.player.health = 0;
					((Character) Game.player).velX = 0;
					Game.player.velY = 0;
					Game.player.timer = 1;
				}
				break;
		}						
		return true;
	}
}
