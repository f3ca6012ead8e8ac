/*
 * Drives a patrolling monster as a frame-by-frame state machine keyed on timer. It waits for the
 * camera, then walks between per-stage X bounds taken from ranges. It pauses, and when the player
 * is inside that stage's vertical band it turns to jump at or dash toward them, or spawns attack
 * effects when the player is close by. Bounds come from ranges[group][extraFlags], where group
 * depends on GameSave.mode. Hits are checked before the switch in each frame, and advance() is
 * called after it.
 */
import javax.microedition.lcdui.Image;

public final class Monster2 extends SpriteObject {

  // Per difficulty group and stage: patrol min X, patrol max X, and the vertical band (upper, lower) the player must be in.
  private static final int[][][] ranges = {{
    {2860, 3422, 240, 150},
    {3157, 3478, 120, 70}
  }, {
    {370, 500, 980, 940},
    {390, 570, 920, 880},
    {420, 580, 860, 820},
    {450, 620, 800, 760},
    {670, 840, 850, 810}
  }};
  /**
   * Upward speed of the current jump or hop, in whole units. Each frame subtracts a step, and the
   * climb ends once the value is zero or less. Mode 0 starts at 26 and drops by 8: 26, 18, 10, 2,
   * then -6 ends the climb on the fourth frame.
   */
  private int jumpSpeed;

    public Monster2(int type, int slot, Image image) {
        super(type, slot, image);
    }

    public final void initState() {
        timer = 0;
        spare = 24;
        counter = 0;
        // In mode 4 on level 0 or phase 1, monsters with extraFlags 1, 3 or 4 clear flag bit 16
        // and start in state 8. updateState then returns false once their opening sequence reaches
        // its last frame, unless a hit changes the state first.
        if (GameSave.mode == 4 && (GameSave.level == 0 || GameSave.phase == 1) && (extraFlags == 1 || extraFlags == 3 || extraFlags == 4)) {
            flags &= 0xffffffef;
            timer = 8;
        }
        // Health doubles per level, so level 2 gives four times the base value.
        health <<= GameSave.level;
        renderer.setSequence(1);
    }

    public final boolean updateState() {
        // A hit from a target whose role is 3: at zero health it scores 500 and starts the death
        // sequence. Otherwise it recoils in state 9, except mid-jump (5) or mid-hop (11), which
        // carry on.
        if ((stateFlags & 1) != 0 && target.role == 3) {
            if (health == 0) {
                GameSave.addScore(500);
                renderer.setSequence(8);
                timer = 8;
            } else if (timer != 5 && timer != 11) {
                renderer.setSequence(7);
                timer = 9;
            }
        }
        // Modes below 4 read the first table set, which has two stages, and mode 4 and above read
        // the second, which has five, so extraFlags must stay within the chosen set.
        final int group = GameSave.mode < 4?0:1;
        switch (timer) {
        default:
            break;

        case 0:
            // Stay idle until posX is below camera X plus 250 and camera Y is under posY plus 40.
            if (toFixed(GameWorld.camera.cameraX + 250) > posX && toFixed(GameWorld.camera.cameraY) < posY + toFixed(40)) {
                renderer.setSequence(0);
                timer = 2;
            }
            break;

        case 1:
            if (GameSave.mode == 0) {
                velX = 0;
            }
            // The pause lasts until counter reaches 5; the state that chose this one zeroed
            // counter.
            if (++counter < 5) {
                break;
            }
            if (GameSave.mode == 0) {
                // Mode 0 attacks when the player is within 25 units horizontally and lower down,
                // and is also on another layer, has flags2 bit 2 set, or this is stage 0 with X
                // between 3040 and 3130.
                if (Math.abs(posX - GameWorld.player.posX) < toFixed(25) && GameWorld.player.posY > posY && (layer != GameWorld.player.layer || (GameWorld.player.flags2 & 2) != 0 || extraFlags == 0 && posX > toFixed(3040) && posX < toFixed(3130))) {
                    counter = 0;
                    renderer.setSequence(3);
                    timer = 7;
                    break;
                }
                if ((GameWorld.random(1) & 1) == 0) {
                  facing = 8;
                } else {
                  facing = 0;
                }
                counter = 0;
                renderer.setSequence(0);
                timer = 2;
                break;
            }
            // Modes other than 0 and 4 stay paused here.
            if (GameSave.mode != 4) {
              break;
            }
            // Mode 4 reads its band from the entry before extraFlags, so stage 0 never attacks
            // from this pause; the player's Y plus 10 must reach the lower value.
            if (extraFlags != 0 && Math.abs(posX - GameWorld.player.posX) < toFixed(25) && GameWorld.player.posY <= toFixed(ranges[group][extraFlags - 1][2]) && GameWorld.player.posY + toFixed(10) >= toFixed(ranges[group][extraFlags - 1][3])) {
                counter = 0;
                renderer.setSequence(3);
                timer = 7;
                break;
            }
            if ((GameWorld.random(1) & 1) == 0)
              facing = 8;
            else
              facing = 0;
            renderer.setSequence(0);
            counter = 0;
            timer = 2;
            break;

        case 2:
            counter++;
            if (facing == 8)
              velX = -toFixed(2);
            else
              velX = toFixed(2);
            // Passing either patrol bound flips facing and walks back in state 10. The counter and
            // band checks below run in the same frame and can replace that state.
            if (posX < toFixed(ranges[group][extraFlags][0])) {
                facing = 0;
                timer = 10;
            } else
            if (posX > toFixed(ranges[group][extraFlags][1])) {
                facing = 8;
                timer = 10;
            }
            // After 20 walking frames the monster stops and pauses in state 1.
            if (counter == 20) {
                renderer.setSequence(GameWorld.random(1) % 2 + 1);
                counter = 0;
                velX = 0;
                timer = 1;
            }
            // From the eighth frame on, react only while the player's Y lies strictly between the
            // two band values; for group 1 stage 0 that is between 940 and 980.
            if (counter < 8 || GameWorld.player.posY >= toFixed(ranges[group][extraFlags][2]) || GameWorld.player.posY <= toFixed(ranges[group][extraFlags][3])) {
                break;
            }
            // && binds tighter than ||, so mode 0 always enters here, while mode 4 needs the
            // player 60 to 220 units away. Every other case faces the player and dashes.
            if (Math.abs(GameWorld.player.posX - posX) < toFixed(220) && Math.abs(GameWorld.player.posX - posX) > toFixed(60) && GameSave.mode == 4 || GameSave.mode == 0) {
                counter = 0;
                if (GameWorld.player.posX < posX) {
                  facing = 8;
                } else {
                  facing = 0;
                }
                if (GameSave.mode == 0) {
                    // A jump needs the player 20 to 220 units away, random % 100 below 60, at
                    // least 60 units of room inside both bounds and the same layer. Otherwise the
                    // monster dashes for 5 plus random % 7 frames. Outside that distance it keeps
                    // walking.
                    if (Math.abs(GameWorld.player.posX - posX) < toFixed(220) && Math.abs(GameWorld.player.posX - posX) > toFixed(20))
                        if (GameWorld.random(1) % 100 < 60 && posX > toFixed(ranges[group][extraFlags][0] + 60) && posX < toFixed(ranges[group][extraFlags][1] - 60) && GameWorld.player.layer == layer) {
                            renderer.setSequence(5);
                            flags &= 0xfffffffd;
                            stateFlags &= 0xfffffff7;
                            jumpSpeed = 26;
                            timer = 5;
                        } else {
                            counter = 5 + GameWorld.random(1) % 7;
                            timer = 6;
                        }
                } else
                if (GameSave.mode == 4) {
                    // Mode 4 jumps from a starting rise of 24 held in spare when there is room and
                    // the layers match, and otherwise dashes.
                    if (GameWorld.random(1) % 100 >= 0 && posX > toFixed(ranges[group][extraFlags][0] + 60) && posX < toFixed(ranges[group][extraFlags][1] - 60) && GameWorld.player.layer == layer) {
                        spare = 24;
                        renderer.setSequence(5);
                        flags &= 0xfffffffd;
                        stateFlags &= 0xfffffff7;
                        timer = 5;
                    } else {
                        counter = 5 + GameWorld.random(1) % 7;
                        timer = 6;
                    }
                }
            } else {
                if (GameWorld.player.posX < posX)
                  facing = 8;
                else
                  facing = 0;
                counter = 5 + GameWorld.random(1) % 7;
                timer = 6;
            }
            break;

        case 3:
            // Move against the facing direction at 4 units per frame until counter reaches 5, then
            // walk again.
            if (facing == 8)
              velX = toFixed(4);
            else
              velX = -toFixed(4);
            if (++counter >= 5)
              timer = 2;
            break;

        case 5:
            // Mode 0 leaps 8 units sideways and mode 4 leaps 6. Mode 4 takes its rise from spare,
            // which drops by 6: 24, 18, 12, 6, so jumpSpeed reaches 0 on the fourth frame.
            if (GameSave.mode == 0) {
                if (facing == 8)
                  velX = -toFixed(8);
                else
                  velX = toFixed(8);
                velY = -toFixed(jumpSpeed);
                jumpSpeed = jumpSpeed - 8;
            } else
            if (GameSave.mode == 4) {
                if (facing == 8)
                  velX = -toFixed(6);
                else
                  velX = toFixed(6);
                velY = -toFixed(spare);
                jumpSpeed = spare -= 6;
            }
            if (jumpSpeed <= 0) {
                renderer.setSequence(6);
                // While falling, with ground 32 pixels below, flag bit 2 is restored and the
                // monster follows the ground. Once stateFlags bit 8 is set, a small hop of 3
                // follows in state 11.
                if (hitsWall(toInt(posX), toInt(posY) + 32)) {
                    flags |= 2;
                    stepAlongGround();
                    if ((stateFlags & 8) != 0) {
                        stateFlags &= 0xfffffff7;
                        flags &= 0xfffffffd;
                        velX = 0;
                        jumpSpeed = 3;
                        timer = 11;
                    }
                }
            }
            break;

        case 6:
            // Dash at 8 units per frame; when counter runs out, continue in state 2 or 3 at
            // random.
            if (facing == 8)
              velX = -toFixed(8);
            else
              velX = toFixed(8);
            if (--counter <= 0) {
                timer = (GameWorld.random(1) & 1) + 2;
                counter = 0;
            }
            // Leaving the patrol range during a dash reverses and stops the monster, and state 10
            // walks it back in.
            if (posX < toFixed(ranges[group][extraFlags][0]) || posX > toFixed(ranges[group][extraFlags][1])) {
                if (facing == 8)
                  facing = 0;
                else
                  facing = 8;
                velX = 0;
                counter = 0;
                timer = 10;
            }
            break;

        case 7:
            // Spawn one effect on each counter value from 6 through 10, five in all, 10 pixels
            // below the monster. Mode 4 uses effect 109 centred, and other modes use 99 offset by
            // facing.
            if (++counter >= 6 && counter <= 10) {
                int offsetX = facing != 0?-1 :2;
                int effectId = 99;
                if (GameSave.mode == 4) {
                    offsetX = 0;
                    effectId = 109;
                }
                Monster.spawn(effectId, this, toInt(posX) + offsetX, toInt(posY) + 10, 8, 0);
            }
            if (renderer.isLastFrame()) {
                if ((GameWorld.random(1) & 1) == 0)
                  facing = 8;
                else
                  facing = 0;
                counter = 0;
                renderer.setSequence(0);
                timer = 2;
            }
            break;

        case 8:
            // updateState returns false once the death sequence finishes, and advance is skipped.
            if (renderer.isLastFrame())
                return false;
            break;

        case 9:
            velX = 0;
            // Recoil holds the monster still until its hit sequence ends.
            if (renderer.isLastFrame()) {
                renderer.setSequence(0);
                timer = 2;
            }
            break;

        case 10:
            if (facing == 8)
              velX = -toFixed(2);
            else
              velX = toFixed(2);
            // Ten frames at 2 units per frame carry the monster 20 units back past its bound.
            if (++counter >= 10) {
                counter = 0;
                timer = 2;
            }
            break;

        case 11:
            if (facing == 8)
              velX = -toFixed(2);
            else
              velX = toFixed(2);
            // A hop starting at 3 turns to falling after one frame (3 minus 4), then waits for
            // stateFlags bit 8 before patrolling.
            velY = -toFixed(jumpSpeed);
            jumpSpeed = jumpSpeed - 4;
            if (jumpSpeed <= 0) {
                flags |= 2;
                if ((stateFlags & 8) != 0) {
                    renderer.setSequence(0);
                    timer = 2;
                }
            }
            break;
        }
        // advance is called once per frame after the state logic, in every state except a finished
        // death.
        advance();
        return true;
    }
}
