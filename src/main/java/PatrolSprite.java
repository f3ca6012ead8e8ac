/*
 * Waits at its home spot, leaps when the player comes within range, then returns home. timer runs
 * through 0 (watch), 1 (advance until stateFlags bit 8 is set), 2 (advance until it reaches homeY
 * minus the vertical range, then reverse velX) and 3 (advance until posY is at least homeY, then
 * snap home). homeX and homeY come from initState, so initState must run before updateState.
 */
import javax.microedition.lcdui.Image;

public final class PatrolSprite extends SpriteObject {
    private int homeX;
    private int homeY;

    public PatrolSprite(int type, int slot, Image image) {
        super(type, slot, image);
        this.homeX = 0;
        this.homeY = 0;
        this.flags &= -3;
    }

    public final void initState() {
        this.renderer.setFrame(0);
        this.homeX = this.posX;
        this.homeY = this.posY;
    }

    public final boolean updateState() {
        // detection range {x, y} per variant
        int[][] ranges = new int[][]{{216, 36}, {120, 36}};
        int dx;
        int rangeX;
        int rangeY;
        switch(this.timer) {
            case 0:
                dx = GameWorld.player.posX - this.posX;
                int dy = GameWorld.player.posY - this.posY;
                rangeX = ranges[this.extraFlags][0] << 8;
                rangeY = ranges[this.extraFlags][1] << 8;
                if (Math.abs(dx) <= rangeX) {
                    if (Math.abs(dy) < rangeY + (8 << 8)) {
                        // Eases a tenth of the gap per update, toward 8 px above home when the
                        // player is vertically near and toward home otherwise; for example, a 20
                        // px gap moves it 2 px.
                        this.posY += (this.homeY - (8 << 8) - this.posY) * 10 / 100;
                    } else {
                        this.posY += (this.homeY - this.posY) * 10 / 100;
                    }

                    if (Math.abs(dy) <= rangeY) {
                        // Negative dx means the player is to the left. Facing 8 is left and 0 is
                        // right, with a 12 px jump start and 2 px per update sideways.
                        if (dx < 0) {
                            this.velX = -(2 << 8);
                            this.posX -= 12 << 8;
                            this.facing = 8;
                        } else {
                            this.velX = 2 << 8;
                            this.posX += 12 << 8;
                            this.facing = 0;
                        }

                        this.posY -= 12 << 8;
                        this.flags |= 2;
                        this.renderer.setFrame(1);
                        ++this.timer;
                    }
                }
                break;
            case 1:
                this.advance();
                if ((this.stateFlags & 8) != 0) {
                    this.renderer.setFrame(2);
                    ++this.timer;
                }
                break;
            case 2:
                this.advance();
                if (this.posY <= this.homeY - (ranges[this.extraFlags][1] << 8)) {
                    this.velX = -this.velX;
                    ++this.timer;
                }
                break;
            case 3:
                this.advance();
                if (this.posY >= this.homeY) {
                    this.renderer.setFrame(0);
                    this.velY = 0;
                    this.velX = 0;
                    this.posX = this.homeX;
                    this.posY = this.homeY;
                    this.timer = 0;
                }
        }

        return true;
    }
}
