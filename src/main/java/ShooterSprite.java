/*
 * With extraFlags 0 the sprite spawns and links a companion and shoots at the player; any other
 * value makes a passive part that gains one health whenever its hit flag is set. Defeat scores
 * 500, spawns an object, sets linkNext's timer to 2 and returns false, as state 2 also does.
 */
import javax.microedition.lcdui.Image;

public final class ShooterSprite extends SpriteObject {
	private int linkedId;

	public ShooterSprite(int type, int slot, Image image) {
		super(type, slot, image);
	}

	public final void initState() {
		flags |= 0x10;
		flags &= -259;
		timer = 0;
		renderer.setSequence(0);
		if (GameSave.level == 1)
			health = 3;
		if (extraFlags == 0) {
			linkedId = spawnObject(2, 41, posX >> 8,
					posY >> 8, facing, 1);
			linkTo(objects[linkedId]);
		} else {
			flags &= -17;
			offsetY = 10;
			hitEffectKind = 2;
		}
	}

	public final boolean updateState() {
		if (!isVisible() && GameWorld.player.posX - posX > 500 << 8)
			return false;
		if (extraFlags == 0) {
			if ((stateFlags & 1) != 0
					&& health <= 0
					&& target.role == 3) {
				GameSave.addScore(500);
				int index = SpriteObject.spawnObject(5, 201, posX >> 8, (posY >> 8) + 8,
						facing, 0);
				objects[index].priority = 1048576;
				linkNext.timer = 2;
				return false;
			}
		} else if ((stateFlags & 1) != 0)
			health++;
		switch (timer) {
		case 0:
			if (extraFlags == 1)
				return true;
			if (posX - GameWorld.player.posX <= 140 << 8
					&& GameWorld.player.posX - posX <= 140 << 8) {
				if (GameWorld.player.posX < posX)
					facing = 8;
				else
					facing = 0;
				if (--counter <= 0 && Monster
						.countOfType(113) < 2) {
					timer = 1;
					renderer.setSequence(1);
				}
			}
			break;

		case 1:
			Monster.spawnDirected(113, this, posX >> 8,
					posY >> 8, facing, 8, 16);
			GameWorld.vibrateLong();
			timer = 0;
			renderer.setSequence(0);
			int roll = GameWorld.random(1);
			// After a shot on level 1, a roll whose low three bits are under 4 refires after 8
			// ticks; otherwise the delay is 24 plus those bits, e.g. 5 waits 29 ticks.
			if ((roll &= 7) < 4 && GameSave.level == 1) {
				counter = 8;
				break;
			}
			counter = 24 + roll;
			break;

		case 2:
			return false;
		}
		return true;
	}
}
