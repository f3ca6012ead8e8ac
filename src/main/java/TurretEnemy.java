/*
 * Controls a turret that always faces the player and fires type 104 projectiles, but only on level
 * 1; timer 0 is idle and timer 1 plays the firing sequence once. A hit that leaves health at or
 * below 0 from a role-3 target adds 500 points and ends the turret.
 */
import javax.microedition.lcdui.Image;

public final class TurretEnemy extends SpriteObject {
    /**
     * Limits each play of sequence 1 to one shot, even if frame 1 lasts several updates.
     */
    private boolean shotFired = false;
    private int ammo = 1;

    public TurretEnemy(int type, int slot, Image img) {
        super(type, slot, img);
    }

    public final void initState() {
        health = 2;
        flags |= 0x12;
        timer = 0;
        renderer.setSequence(0);
    }

    public final boolean updateState() {
        if ((stateFlags & 1) != 0 && health <= 0 && target.role == 3) {
            GameSave.addScore(500);
            return false;
        }
        switch (timer) {
            case 0:
                if (GameWorld.player.posX < posX) {
                    facing = 8;
                } else {
                    facing = 0;
                }
                // Each update has a 1 in 8 chance to try firing. Empty ammo is refilled to 1, or
                // to 2 on a further 1 in 8 chance. Firing starts only while fewer than ammo
                // projectiles exist.
                if (GameSave.level == 1 && GameWorld.random(1) % 8 == 0) {
                    if (ammo <= 0) {
                        ammo = 1;
                        if ((GameWorld.random(1) & 7) == 0) {
                            ammo = 2;
                        }
                    }
                    if (Monster.countOfTypeOwnedBy(this, 104) < ammo) {
                        timer = 1;
                        renderer.setSequence(1);
                    }
                }
                break;

            case 1:
                if (!shotFired && renderer.currentFrameIndex() == 1) {
                    Monster.spawnDirected(104, this, posX >> 8, (posY >> 8) + -4, facing, 8, 16);
                    shotFired = true;
                    ammo--;
                }
                if (renderer.isLastFrame()) {
                    timer = 0;
                    renderer.setSequence(0);
                    shotFired = false;
                }
                break;
        }
        return true;
    }
}
