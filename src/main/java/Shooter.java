/*
 * Projectile launched along an angle from extraFlags. It moves for two frames, pauses seven, then
 * moves on. A fatal hit by a role-3 target spawns an effect and returns false next frame through
 * state 5.
 */
import javax.microedition.lcdui.Image;

public final class Shooter extends SpriteObject {

	public Shooter(int type, int slot, Image img) {
		super(type, slot, img);
	}

	public final void initState() {
		health = 1;
		flags |= 0x10;
		flags &= ~2;
		timer = 0;
		renderer.setFrame(0);

		if (GameWorld.player.posX < posX)
			facing = 8;
		else
			facing = 0;

		counter = 1;
			
		hitEffectKind = 1;
	}

	public final boolean updateState() {
		if ((stateFlags & 1) != 0 &&
			health <= 0 &&
			target.role == 3) {
			target = null;
			stateFlags &= ~1;
			EnemySprite.spawn(9, 121, posX >> 8, posY >> 8, facing, 0, 9437184);
			timer = 5;
		}

		switch (timer) {
			case 0:
				// extraFlags times 16 is the angle for cos and sin; velocity is 12 times their
				// result.
				final int ang = extraFlags << 4;

				velX = cos(ang) * 12;
				velY = sin(ang) * 12;				
				advance();
				timer = 1;
				break;
			case 1:
				advance();
				if (--counter <= 0) {
					counter = 7;
					timer = 2;
				}
				break;
			case 2:
				if (--counter <= 0)
					timer = 3;
				break;
			case 3:
				advance();
				break;
			case 4:
				timer++;
				break;
			case 5:
				return false;
		}
		return true;
	}
}
