/*
 * Type-46 enemies create a partner object 20 units to one side at spawn and link to it. On level 1
 * they also play an attack animation on a random countdown, firing object 111 at its last frame.
 * Objects of any other type that use this class do nothing until their timer is zeroed. They then
 * spawn an effect and are removed. A type-46 enemy zeroes its `linkNext` timer whenever it
 * despawns or is defeated.
 */
import javax.microedition.lcdui.Image;

// Enemy (type 46) with a linked partner object spawned beside it.
// On level 1 it periodically spawns object 111. Other types using this
// class spawn an effect and vanish once their timer is reset.
//

public final class SwoopEnemy extends SpriteObject {

    private int partnerIndex;

    public SwoopEnemy(int type, int slot, Image img) {
        super(type, slot, img);
    }

    public final void initState() {
        if (type == 46) {
            health = 2;
            flags |= 0x10;
            flags &= ~2;
            timer = 0;
            renderer.setSequence(0);
            if (facing == 8) {
                // Facing 8 places the partner 20 units toward larger x, and other facings 20 units
                // toward smaller x.
                partnerIndex = spawnObject(11,
                    0x49, (posX >> 8) + 20, posY >> 8, facing, 0);
            } else {
                partnerIndex = spawnObject(11,
                    0x49, (posX >> 8) - 20, posY >> 8, facing, 0);
            }
            objects[partnerIndex].flags |= 0x10;
            objects[partnerIndex].flags &= ~2;
            objects[partnerIndex].stateFlags |= 2;
            // A nonzero timer keeps a non-46 object alive until this enemy clears it.
            objects[partnerIndex].timer = 1;
            linkTo(objects[partnerIndex]);
            counter = GameWorld.random(1) & 0x3F;
        }
        // This runs for every type, not only type 46.
        flags &= ~0x100;
    }

    public final boolean updateState() {
        if (type != 46) {
            if (timer == 0) {
                EnemySprite.spawn(9, 0x7B, posX >> 8, posY >> 8,
                    facing, 0, 9437184);
                return false;
            }
            return true;
        }

        // Despawn when off-screen and above the player
        if (!isVisible() && posY < GameWorld.player.posY) {
            linkNext.timer = 0;
            return false;
        }

        if ((stateFlags & 1) != 0
                && health <= 0
                && target.role == 3) {
            // Defeat is routed through state 2 in the same tick, so the switch below awards the
            // score and releases the linked object.
            timer = 2;
        }

        switch (timer) {
        case 0: // IDLE
            if (GameSave.level == 1) {
                // The random roll is tested first and the live-count cap second. `counter` only
                // decrements on ticks that pass both, so the delay counts qualifying ticks, not
                // frames.
                if (GameWorld.random(1) % 3 == 0
                        && Monster.countOfTypeOwnedBy(this, 111) <= 2
                        && --counter <= 0) {
                    timer = 1;
                    renderer.setSequence(1);
                }
            }
            break;

        case 1: // ATTACKING
            // The projectile leaves at the end of the attack animation, not at its start.
            if (renderer.isLastFrame()) {
                Monster.spawnDirected(111, this,
                    posX >> 8, posY >> 8, facing, 8, 16);
                GameWorld.vibrateLong();
                timer = 0;
                renderer.setSequence(0);
                // Later attack delays fall in 16..47 qualifying ticks.
                counter = (GameWorld.random(1) & 0x1F) + 16;
            }
            break;

        case 2: // DEFEATED
            GameSave.addScore(500);
            linkNext.timer = 0;
            return false;
        }
        return true;
    }
}
