/*
 * Enemy that waits, emerges near its spot, charges horizontally, then vanishes and respawns at
 * home or 144 pixels beside the player. timer states: 0 waits a random delay, 1 emerges, 2
 * charges, 3 vanishes, 4 is knock-back after a fatal hit, falling into 3.
 */
import javax.microedition.lcdui.Image;

public final class Swooper extends SpriteObject {

	public Swooper(int type, int slot, Image img) {
		super(type, slot, img);
	}

	private int lastX = 0;				
	private int homeX = 0;									
	private int homeY = 0;

	public final void initState() {
		if (layer == 0)
			renderer.setSequence(0);
		else
			renderer.setSequence(1);
			
		if (GameSave.level == 1)
			extraFlags |= 0x04;
		// spare is the charge speed in pixels per frame: 4 with bit 0x04, forced on level 1,
		// otherwise 2.
		if ((extraFlags & 0x04) != 0)
			spare = 4;
		else
			spare = 2;

		
		if (GameWorld.player.posX < posX)
			facing = 8;
		else
			facing = 0;

		target = null;
		stateFlags &= ~1;
		flags &= ~0x10;
		health = 1;
		counter = GameWorld.random(1) % 40;
		timer = 0;

		lastX = 0;
		homeX = posX;
		homeY = posY;
		offsetY = 3;
	}

	public final boolean updateState() {
		if ((stateFlags & 1) != 0 &&
			health <= 0 &&
			target.role == 3) {
			GameWorld.vibrateLong();
			GameSave.addScore(100);
			if (target.facing == 8)
				facing = 0;
			else
				facing = 8;
			target = null;
			stateFlags &= ~1;
			renderer.setSequence(4);
			timer = 4;
			stateFlags |= 2;
			stateFlags &= ~0x2000;
		}
			
		switch (timer) {
			case 0:
				stateFlags |= 2;

				velX = 0;
				advance();

				if (--counter < 0 &&
					(stateFlags & 8) != 0) {
					initState();
					if (facing == 8)
						spawnEffect(posX + (12 << 8), posY, 0);
					else
						spawnEffect(posX - (12 << 8), posY, 0);
					if (isVisible())
						GameWorld.vibrateLong();
					timer = 1;
					flags |= 0x10;
					counter = 0;
				}
				break;
			case 1:
				if (++counter < 12)
					stateFlags |= 2;
				else
					stateFlags |= 0x2000;
				if (renderer.isLastFrame()) {
					stateFlags &= ~0x2002;
					renderer.setSequence(2);
					timer = 2;
					stateFlags &= ~0x2002;
					counter = 0;
				}
				break;
			case 2:
				if (facing == 8)
					velX = -(spare << 8);
				else
					velX = spare << 8;
				if (((GameWorld.player.posX > posX) &&
						facing == 8) ||
					(GameWorld.player.posX < posX &&
						facing == 0)) {
					// Once past the player, counter jumps to 60, so the charge ends within about
					// 21 more frames.
					if (counter < 60)
						counter = 60;
				}
				// An unchanged x means it is blocked: it jumps when bit 0x08 is set, otherwise
				// counter 80 ends the charge next frame.
				if (lastX == posX) {
					if ((extraFlags & 0x08) != 0) {
						launch(velX, - 24 << 8);
					} else {
						counter = 80;
					}
				}
				lastX = posX;
				advance();

				if ((posX < 0 || ++counter > 80) &&
					(stateFlags & 8) != 0) {
					renderer.setSequence(3);
					timer = 3;
					velX = 0;
				}
				break;
			case 4:
				if (facing == 8)
					velX = 4 << 8;
				else
					velX = -(4 << 8);
				advance();
			case 3:
				velX = 0;
				velY = 0;
				deactivate();
				stateFlags |= 2;
				renderer.loop = false;
				if (renderer.isLastFrame()) {
					if ((stateFlags & 0x10) != 0)
						return false;

					flags &= ~0x10;
					if ((extraFlags & 1) != 0) {
						posX = homeX;
						posY = homeY;
					} else {
						// When random(1) % 100 is below 75 it reappears 144 pixels right of the
						// player, else left. A negative x falls back to right, always 88 pixels
						// less in y.
						if ((GameWorld.random(1) % 100) < 75)
							posX = GameWorld.player.posX + (144 << 8);
						else
							posX = GameWorld.player.posX - (144 << 8);
						if (posX >> 8 < 0)
							posX = GameWorld.player.posX + (144 << 8);
						posY = GameWorld.player.posY - (88 << 8);
					}
					timer = 0;
					// Next wait is 0 to 15 frames plus 20 >> level, e.g. level 1 adds 10.
					counter = GameWorld.random(1) & ((1 << 4) - 1);
					counter += 20 >> GameSave.level;
				}
			default:
				break;
		}
		return true;
	}
}
