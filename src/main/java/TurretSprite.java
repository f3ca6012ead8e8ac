/*
 * Moves an enemy that waits off screen, crosses the 240-pixel view horizontally while bobbing up
 * and down, and re-enters from the opposite side after each pass or after being beaten. timer
 * holds the state: 0 counts down waitTicks, 1 flies and bobs, and 2 follows a defeat.
 * GameSave.mode and GameSave.level choose the entry height, speed and delays, and each pass ends
 * with deactivate() and initState() back in state 0. Positions and velocities carry 8 fractional
 * bits, so 2 << 8 is two pixels.
 */
import javax.microedition.lcdui.Image;

public final class TurretSprite extends SpriteObject
{
    private int variant;
    private int dashSpeed;
    /**
     * phaseTicks and stepTicks drive the bob in state 1; waitTicks is the delay in frames before
     * each entry.
     */
    private int phaseTicks = 10;
    private int stepTicks = 2;
    private int waitTicks = 60;

    public TurretSprite(int spriteType, int slot, Image img)
    {
        super(spriteType, slot, img);
        this.flags &= ~0x100;
    }

    /**
     * Resets to the waiting state. In mode 1 it also resets the delay, to 20 frames on level 0 and
     * 1 on other levels; other modes keep the delay that state 0 set at the last entry.
     */
    public final void initState()
    {
        this.timer  = 0;
        this.flags &= ~2;
        this.stateFlags &= ~1;
        this.flags &= ~0x10;
        if (GameSave.mode == 1)
            if (GameSave.level == 0)
                this.waitTicks = 20;
            else
                this.waitTicks = 1;
    }

    public final boolean updateState()
    {
        if (GameSave.mode == 2) {
            // In mode 2 nothing happens until the camera reaches x 1536.
            if (GameWorld.camera.cameraX < 1536) return true;
        } else if (GameSave.mode == 4) {
            if (GameWorld.camera.cameraY > 900) this.posY = 960 << 8;
        
        }
        // A defeat while bit 1 of stateFlags is set and the target's role is 3 scores 100, stops
        // all motion and switches to state 2.
        if ((this.stateFlags & 1) != 0 && this.health <= 0 && this.target.role == 3) {
            GameSave.addScore(100);
            this.target = null;
            this.stateFlags &= ~1;
            this.stateFlags |= 2;
            this.velX = 0;
            this.velY = 0;
            this.timer = 2;
        }
        switch (this.timer) {
        case 0:
            // Wait off screen until the delay runs out
            if (--this.waitTicks != 0)
            {
                // Shift binds after addition, so this is (cameraY + 540) << 8.
                this.posX = GameWorld.camera.cameraY + 240 + 300 << 8;
                this.posY = GameWorld.camera.cameraY + 200 << 8;
                return true;
            }
            this.flags |= 0x10;
            this.stateFlags &= ~2;
            // Facing 8 enters at cameraX + 268, just past the right edge, heading left; facing 0
            // enters 30 pixels left of the view, heading right.
            if (this.facing == 8)
                this.posX = GameWorld.camera.cameraX + 168 + 100 << 8;
            else
            if (this.facing == 0)
                this.posX = GameWorld.camera.cameraX - 30 << 8;
            // If random(1) is divisible by 3, dashSpeed is 8, otherwise 5; mode 2 then forces 7.
            this.variant = GameWorld.random(1) % 3;
            if (this.variant != 0)
                this.dashSpeed = 5;
            else
                this.dashSpeed = 8;
            if (GameSave.mode == 1)
                this.posY = 170 << 8;
            if (GameSave.mode == 2)
            {
                this.posY = GameWorld.player.posY - (15 << 8);
                this.dashSpeed = 7;
                if (this.facing == 0)
                    spawnEffect(this.posX + (5 << 8), this.posY + (10 << 8), 0);
                else
                    spawnEffect(this.posX - (5 << 8), this.posY + (10 << 8), 0);
            }
            if (GameSave.mode == 4)
            {
                this.posY = GameWorld.player.posY;
                if (this.facing == 0)
                    spawnEffect(this.posX + (5 << 8), this.posY + (10 << 8), 0);
                else
                    spawnEffect(this.posX - (5 << 8), this.posY + (10 << 8), 0);
            }
            this.timer = 1;
            // Sets the next delay: mode 1 uses 20 or 1, mode 4 uses 60 or 50, other modes 60 or
            // 30, with the first of each pair on level 0. A delay of 1 ends the wait on its first
            // frame, because the pre-decrement reaches zero at once.
            if (GameSave.mode == 1)
            {
                if (GameSave.level == 0)
                    this.waitTicks = 20;
                else
                    this.waitTicks = 1;
            } else
            if (GameSave.mode == 4)
            {
                if (GameSave.level == 0)
                    this.waitTicks = 60;
                else
                    this.waitTicks = 50;
            } else
            if (GameSave.level == 0)
                this.waitTicks = 60;
            else
                this.waitTicks = 30;
            break;

        case 1:
            // The bob steps every second frame. phaseTicks values 10 to 6, read before the
            // decrement, set velY to -2 pixels; values 5 to 1 set +2 pixels; at 0 it restarts at
            // 10. So the enemy climbs for 10 frames and then sinks for 10.
            if (--this.stepTicks == 0)
            {
                if (this.phaseTicks-- >= 6)
                {  this.velY = -(2 << 8);
                } else
                if (this.phaseTicks <= 5)
                {
                    this.velY = 2 << 8;
                }
                if (this.phaseTicks == 0)
                    this.phaseTicks = 10;
                // stepTicks is always 0 at this point, so it restarts at 2.
                if (this.stepTicks == 0)
                    this.stepTicks = 2;
            }
            if (this.facing == 8)
            {
                this.velX = -(this.dashSpeed << 8);
                // Fully past the left edge: false is returned once the camera passes the mode's
                // limit (x + 240 beyond 1945 in mode 1, y under 900 with x over 600 in mode 4, x +
                // 240 beyond 2736 otherwise). If not, the enemy turns round and waits.
                if (this.posX >> 8 < GameWorld.camera.cameraX)
                {
                    if (GameSave.mode == 1)
                    {
                        if (GameWorld.camera.cameraX + 240 > 1945) return false;
                    } else
                    if (GameSave.mode == 4)
                    {
                        if (GameWorld.camera.cameraY < 900 && GameWorld.camera.cameraX > 600) return false;
                    } else
                    if (GameWorld.camera.cameraX + 240 > 2736)
                        return false;
                    this.timer = 0;
                    this.facing = 0;
                    deactivate();
                    initState();
                }
            } else
            if (this.facing == 0)
            {
                this.velX = this.dashSpeed << 8;
                if (this.posX >> 8 > GameWorld.camera.cameraX + 240)
                {
                    if (GameSave.mode == 1)
                    {
                        if (GameWorld.camera.cameraX + 240 > 1945) return false;
                    } else
                    if (GameSave.mode == 4)
                    {
                        if (GameWorld.camera.cameraY < 900 && GameWorld.camera.cameraX > 600) return false;
                    } else
                    if (GameWorld.camera.cameraX + 240 > 2736)
                        return false;
                    this.timer = 0;
                    this.facing = 8;
                    deactivate();
                    initState();
                }
            }
            // advance() runs after this frame's velocities are set.
            advance();
            break;

        // State 2 after a defeat applies the same camera limits, then calls advance() once, keeps
        // the velocities at zero and turns round before waiting again.
        case 2:
            if (GameSave.mode == 1)
            {
                if (GameWorld.camera.cameraX + 240 > 1945) return false;
            } else
            if (GameSave.mode == 4)
            {
                if (GameWorld.camera.cameraY < 900 && GameWorld.camera.cameraX > 600) return false;
            } else
            if (GameWorld.camera.cameraX + 240 > 2736) return false;
            advance();
            this.velX = 0;
            this.velY = 0;
            if (this.facing == 0)
                this.facing = 8;
            else
                this.facing = 0;
            deactivate();
            initState();
        }
        return true;
    }
}
