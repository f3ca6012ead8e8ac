/*
 * Enemy that waits in place, grabs the player when they stand close in front of it, and pins them
 * for a short time. On level 1 it also fires a spawned object on a random countdown. Each update
 * first checks for defeat, which awards 300 points and returns false to remove the enemy.
 * Otherwise `timer` selects the state. In WAITING, `counter` holds the spawn countdown. In
 * HOLDING, `counter` counts hold ticks. The three saved fields carry the player's pose from the
 * grab tick into every HOLDING tick.
 */
import javax.microedition.lcdui.Image;

// Enemy that grabs the player when they come close in front of it and
// pins them at the grab position. On level 1 it also periodically
// spawns object 112.
//

public final class StalkerEnemy extends SpriteObject {

    private int savedPlayerX;
    private int savedPlayerY;
    private int savedPlayerDir;

    public StalkerEnemy(int type, int slot, Image img) {
        super(type, slot, img);
    }

    public final void initState() {
        health = 2;
        flags |= 0x10;
        flags &= ~0x106;
        timer = 0;
        renderer.setSequence(0);
        // The mask keeps the first spawn countdown in 0..63 ticks, so enemies placed together do
        // not fire in step.
        counter = GameWorld.random(1) & 0x3F;
    }

    public final boolean updateState() {
        // Defeated
        if ((stateFlags & 1) != 0
                && health <= 0
                && target.role == 3) {
            GameSave.addScore(300);
            return false;
        }

        if (GameWorld.player.target == this) {
            GameWorld.player.stateFlags &= ~1;
        }

        boolean inReach;
        switch (timer) {
        case 0: // WAITING
            // Short-circuit means `counter` only decrements on level 1, so on other levels this
            // branch is never taken.
            if (GameSave.level == 1 && --counter <= 0) {
                timer = 1;
                renderer.setSequence(0);
                break;
            }
            // Check if player is in front and close
            inReach = false;
            if ((GameWorld.player.stateFlags & 2) == 0) {
                // Facing 8 accepts only a player at or left of the enemy, and other facings only a
                // player at or right. For example, an enemy at x 100 facing 8 grabs a player at 85
                // (dx 15) but ignores one at 105.
                if (facing == 8) {
                    if (posX + (0 << 8) >= GameWorld.player.posX) {
                        // Subtraction binds tighter than the shift, so the gap is converted to
                        // whole units before the 20-unit test.
                        int dx = posX - GameWorld.player.posX >> 8;
                        if (Math.abs(dx) < 20) {
                            int dy = posY - GameWorld.player.posY >> 8;
                            if (Math.abs(dy) < 20) {
                                inReach = true;
                            }
                        }
                    }
                } else {
                    if (posX + (0 << 8) <= GameWorld.player.posX) {
                        int dx = posX - GameWorld.player.posX >> 8;
                        if (Math.abs(dx) < 20) {
                            int dy = posY - GameWorld.player.posY >> 8;
                            if (Math.abs(dy) < 20) {
                                inReach = true;
                            }
                        }
                    }
                }
            }
            if (inReach) {
                savedPlayerX = GameWorld.player.posX;
                savedPlayerY = GameWorld.player.posY;
                savedPlayerDir = GameWorld.player.facing;
                timer = 2;
                renderer.setSequence(1);
                stateFlags |= 2;
                // `counter` is reused here to count HOLDING ticks from zero.
                counter = 0;
            }
            break;

        case 1: // SPAWNING
            Monster.spawnDirected(112, this,
                posX >> 8, posY >> 8, facing, 8, 16);
            timer = 0;
            renderer.setSequence(0);
            // Later spawn delays fall in 32..63 ticks.
            counter = (GameWorld.random(1) & 0x1F) + 32;
            break;

        case 2: // HOLDING (keep player at the grab position)
            // Rewriting the pose every tick undoes any player movement made since the grab.
            GameWorld.player.posX = savedPlayerX;
            GameWorld.player.posY = savedPlayerY;
            GameWorld.player.facing = savedPlayerDir;
            GameWorld.player.renderer.setSequence(0);
            GameWorld.player.timer = 5;
            counter++;
            // `counter` reaches 8 on the eighth HOLDING tick. State 3 matches no case, so after
            // release only the defeat check runs.
            if (counter >= 8) {
                GameWorld.player.resetFrames();
                timer = 3;
                renderer.setSequence(0);
            }
            break;
        }
        return true;
    }
}
