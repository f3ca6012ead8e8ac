/*
 * Circles a point 10 px left of where the sprite was placed, after a wait of random(1) % 50 ticks.
 * It turns 30 degrees per tick in a randomly chosen direction. A non-fatal hit plays sequence 1 in
 * state 2 until its last frame and then resumes orbiting. A fatal hit scores 100 and returns false
 * within the same call.
 */
import javax.microedition.lcdui.Image;

public final class OrbitSprite extends SpriteObject {
	private int baseX = 0;
	private int baseY = 0;
	private int orbitAngle = 180;
	private int direction = 0;

	public OrbitSprite(int type, int slot, Image image) {
		super(type, slot, image);
		flags &= -275;
		flags |= 0x10;
	}

	public final void initState() {
		// On level 1 any extraFlags other than 8 indexes the eight spawn points, so only values 0
		// to 7 are valid there.
		if (GameSave.level == 1 && extraFlags != 8) {
			int spawnPoints[][] = { { 580, 370 }, { 680, 380 }, { 730, 400 }, { 750, 350 }, { 770, 370 },
					{ 1184, 230 }, { 1254, 210 }, { 1274, 165 } };
			spawnObject(2, 38, spawnPoints[extraFlags][0],
					spawnPoints[extraFlags][1], 8, 8);
		}
		timer = 0;
		baseX = posX - (10 << 8);
		baseY = posY;
		posX = baseX + cos(180);
		counter = GameWorld.random(1) % 50;
		direction = GameWorld.random(1) & 1;
	}

	public final boolean updateState() {
		if ((stateFlags & 1) != 0
				&& target.role == 3)
			if (health <= 0) {
				timer = 3;
				GameSave.addScore(100);
			} else {
				renderer.setSequence(1);
				timer = 2;
			}
		switch (timer) {
		case 0:
			if (--counter <= 0)
				timer++;
			break;

		case 1:
			if (direction == 0) {
				orbitAngle -= 30;
				posX = baseX + cos(orbitAngle) * 5;
				posY = baseY + sin(orbitAngle) * 5;
			} else {
				orbitAngle += 30;
				posX = baseX + cos(orbitAngle) * 5;
				posY = baseY + sin(orbitAngle) * 5;
			}
			advance();
			break;

		case 2:
			if (renderer.isLastFrame()) {
				timer = 1;
				stateFlags &= -2;
				renderer.setSequence(0);
			}
			break;

		case 3:
			stateFlags &= -2;
			return false;
		}
		return true;
	}
}
