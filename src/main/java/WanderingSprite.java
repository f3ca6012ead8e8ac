/*
 * Cycles through timer 1 (intro sequence), timer 2 (countdown, optionally pacing between minX and
 * maxX) and timer 3 (spawns three type 98 Monster objects when its sequence ends, then returns to
 * timer 1). Objects with nonzero extraFlags start and rest in timer 0 and reappear at home.
 * Objects with extraFlags 0 return false when defeated.
 */
import javax.microedition.lcdui.Image;

public final class WanderingSprite extends SpriteObject {
    private int homeX;
    private int homeY;
    private int minX;
    private int maxX;

    public WanderingSprite(int type, int slot, Image image) {
        super(type, slot, image);
    }

    public final void initState() {
        this.counter = 0;
        this.health = 2;
        this.flags |= 16;
        this.stateFlags &= -3;
        this.timer = 1;
        this.renderer.setSequence(0);
        this.clearTarget();
        this.homeX = this.posX;
        this.homeY = this.posY;
        // extraFlags is the pacing half-width in pixels; a value of 20 gives bounds 20 px on
        // either side of home.
        this.minX = this.posX - (this.extraFlags << 8);
        this.maxX = this.posX + (this.extraFlags << 8);
        // Pacing objects start dormant with counter 0, so they appear as soon as the player comes
        // near.
        if (this.extraFlags != 0) {
            this.timer = 0;
            this.flags &= -17;
            this.stateFlags |= 2;
        }

        if ((GameWorld.random(1) & 1) == 0) {
            this.facing = 8;
        } else {
            this.facing = 0;
        }

    }

    public final boolean updateState() {
        if ((this.stateFlags & 1) != 0 && this.health <= 0 && this.target.role == 3) {
            GameSave.addScore(100);
            // Pacing objects stay alive and go dormant for 200 updates on level 0, or 150
            // elsewhere.
            if (this.extraFlags == 0) {
                return false;
            }

            this.timer = 0;
            this.counter = GameSave.level == 0 ? 200 : 150;
            this.flags &= -17;
            this.stateFlags |= 2;
        }

        switch(this.timer) {
            case 0:
                // respawn at home once the player comes close again
                --this.counter;
                // Resets to home and calls initState, then forces timer 1 and flag 16, because
                // initState would otherwise put a pacing object back into timer 0. The case then
                // falls through to default and breaks.
                if (this.counter <= 0 && Math.abs((GameWorld.player.posX - this.posX) >> 8) < 80 && Math.abs((GameWorld.player.posY - this.posY) >> 8) < 40) {
                    this.posX = this.homeX;
                    this.posY = this.homeY;
                    this.initState();
                    this.flags |= 16;
                    this.timer = 1;
                    this.renderer.setSequence(0);
                }
            default:
                break;
            case 1:
                ++this.counter;
                // stateFlags bit 2 is set for the first 6 updates of the intro while counter
                // counts up from 0. After timer 3, counter starts at 140, so the bit stays clear.
                if (this.counter < 6) {
                    this.stateFlags |= 2;
                } else {
                    this.stateFlags &= -3;
                }

                if (this.renderer.isLastFrame()) {
                    if (this.extraFlags == 0) {
                        this.renderer.setSequence(1);
                    } else {
                        this.renderer.setSequence(2);
                    }

                    this.timer = 2;
                    this.stateFlags = 0;
                    // Sets the countdown before the next attack check: 100 updates on level 0, 60
                    // elsewhere.
                    this.counter = GameSave.level == 0 ? 100 : 60;
                }
                break;
            case 2:
                this.stateFlags = 0;
                --this.counter;
                if (this.counter <= 0) {
                    // On level 0 the attack waits until player.posY is at least posY minus 32 px;
                    // otherwise another 140-update countdown begins.
                    this.counter = 140;
                    if (GameSave.level == 0) {
                        if (this.posY - (32 << 8) <= GameWorld.player.posY) {
                            this.renderer.setSequence(3);
                            this.timer = 3;
                        }
                    } else {
                        this.renderer.setSequence(3);
                        this.timer = 3;
                    }
                } else {
                    if (this.extraFlags != 0) {
                        // facing 8 moves left and facing 0 moves right, at 2 px per update. Bit 8
                        // of facing is flipped whenever posX is outside the bounds.
                        if (this.posX < this.minX || this.posX > this.maxX) {
                            this.facing ^= 8;
                        }

                        if (this.facing == 8) {
                            this.velX = -(2 << 8);
                        } else {
                            this.velX = 2 << 8;
                        }
                    }

                    this.advance();
                }
                break;
            case 3:
                if (this.renderer.isLastFrame()) {
                    // The three type 98 spawns use directions 12, 8 and 0, each with this object
                    // passed as the second argument.
                    Monster.spawn(98, this, this.posX >> 8, this.posY >> 8, 12, 0);
                    Monster.spawn(98, this, this.posX >> 8, this.posY >> 8, 8, 0);
                    Monster.spawn(98, this, this.posX >> 8, this.posY >> 8, 0, 0);
                    this.renderer.setSequence(1);
                    this.timer = 1;
                }
        }

        return true;
    }
}
