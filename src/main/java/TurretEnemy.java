import javax.microedition.lcdui.Image;

public final class TurretEnemy extends SpriteObject {
    private boolean shotPending = false;
    private int ammo = 1;

    public TurretEnemy(int x0, int y0, Image img) {
        super(x0, y0, img);
    }

    public final void initState() {
        health = 2;
        flags |= 0x12;
        timer = 0;
        renderer.setSequence(0);
    }

    public final boolean updateState() {
        if ((stateFlags & 1) != 0 && health <= 0 && ((Sprite) target).role == 3) {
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
                if (!shotPending && renderer.currentFrameIndex() == 1) {
                    int px;
                    int py;
                    Monster.spawnDirected(104, this, (px = posX) >> 8, ((py = posY) >> 8) + -4, facing, 8, 16);
                    shotPending = true;
                    ammo--;
                }
                if (renderer.isLastFrame()) {
                    timer = 0;
                    renderer.setSequence(0);
                    shotPending = false;
                }
                break;
        }
        return true;
    }
}
