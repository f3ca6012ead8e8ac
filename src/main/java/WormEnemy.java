/*
 * Type 42 acts as an invisible controller. It spawns six chained segments and stays alive while
 * any of their slots is non-null. Each segment waits until the player is within 96 units. It then
 * plays a wake animation and orbits its anchor on an angle (`counter`) that eases toward a target
 * angle (`spare`). The segment whose `extraFlags` is 5 steers `spare` toward the player, may fire
 * on level 1, and passes its angle down the chain one link per tick. When that segment dies, it
 * zeroes the health of the rest of the chain.
 */
import javax.microedition.lcdui.Image;

// Segmented worm enemy.
//
// Type 42 spawns six chained segments (type 43) and stays alive while any
// of them exists. Segments wake up when the player comes near, then sway
// around their anchor point.
//

public final class WormEnemy extends SpriteObject {

    public WormEnemy(int spriteType, int slot, Image img) {
        super(spriteType, slot, img);
    }

    public final void initState() {
        int i;
        // Segments skip this method because the controller loop below sets up their state.
        if (type != 42) return;

        flags &= ~0x10;
        stateFlags |= 2;
        frameIndices = new int[6];
        for (i = frameIndices.length - 1; i >= 0; i--) {
            frameIndices[i] = spawnObject(2,
                0x2B, posX >> 8, posY >> 8, facing, i);
            // A health of -1 keeps the `health == 0` removal check from firing. Segments other
            // than the `extraFlags` 5 one reach 0 only through its death walk.
            objects[frameIndices[i]].health = -1;
            objects[frameIndices[i]].hitEffectKind = 2;
        }
        for (i = frameIndices.length - 1; i >= 0; i--) {
            WormEnemy seg = (WormEnemy)objects[frameIndices[i]];
            if (i > 0) {
                // Each segment except index 0 links to the one below it, forming a single chain.
                seg.linkTo(objects[frameIndices[i - 1]]);
            }
            seg.priority = priority + i;
            seg.flags &= ~2;
            seg.stateFlags |= 2;
            // Slots: anchor x, anchor y, sway phase, reach offset,
            // reach cycle, cycle tick, wobble phase
            seg.frameIndices = new int[7];
            // The anchor keeps the unshifted spawn position, in the same units as `posX` and
            // `posY`.
            seg.frameIndices[0] = seg.posX;
            seg.frameIndices[1] = seg.posY;
            seg.frameIndices[2] = 0;
            // The orbit radius is max(`extraFlags`*12 - offset, 0). The initial offset of 60 gives
            // radius 0 for every `extraFlags` up to 5, so segments start folded onto their
            // anchors.
            seg.frameIndices[3] = 60;
            seg.frameIndices[4] = 0;
            seg.frameIndices[5] = 0;
            seg.frameIndices[6] = 0;
            seg.timer = 0;
            seg.renderer.setSequence(0);
        }
    }

    public final boolean updateState() {
        int fi;

        if (type == 42) {
            for (fi = 0; fi < frameIndices.length; fi++) {
                if (objects[frameIndices[fi]] != null) {
                    return true;
                }
            }
            return false;
        }

        int dx;
        int dy;

        switch (timer) {
        case 0:
            // Subtraction happens before the shift, giving a whole-unit distance for the 96-unit
            // wake range.
            dx = GameWorld.player.posX - posX >> 8;
            if (Math.abs(dx) < 96) {
                dy = GameWorld.player.posY - posY >> 8;
                if (Math.abs(dy) < 96) {
                    stateFlags &= ~2;
                    timer = 1;
                    renderer.setSequence(1);
                }
            }
            break;
        case 1:
            if (renderer.isLastFrame()) {
                if (extraFlags == 5) {
                    health = 2;
                    hitEffectKind = 1;
                    if (GameSave.level == 1) {
                        health = 3;
                    }
                }
                timer = 3;
                // `extraFlags` selects the sway sequence, e.g. sequence 8 for `extraFlags` 5.
                renderer.setSequence(3 + extraFlags);
                // Setting `counter` equal to `spare` stops the segment from swinging on its first
                // sway tick.
                spare = directionAngle(GameWorld.player.posX, GameWorld.player.posY,
                    posX, posY);
                counter = spare;
            }
            break;
        // State 2 falls through into state 3, so the sway keeps running while the firing animation
        // plays.
        case 2:
            if (renderer.isLastFrame()) {
                timer = 3;
                renderer.setSequence(3 + extraFlags);
            }
        case 3:
            // The tick wraps after 33 updates, and the reach cycle then steps through 0..3.
            frameIndices[5]++;
            if (frameIndices[5] > 32) {
                frameIndices[5] = 0;
                frameIndices[4] = (frameIndices[4] + 1) & 3;
            }
            if (extraFlags == 5) {
                Sprite head = this;
                while (head.linkNext != null) {
                    head = head.linkNext;
                }
                // Walking back from the `linkNext` end, each node takes its `linkPrev` neighbour's
                // old `spare`. Angles therefore shift one link per tick, and the node without
                // `linkPrev` keeps its own.
                while (head.linkPrev != null) {
                    head.spare = head.linkPrev.spare;
                    head = head.linkPrev;
                }
                int playerAngle = directionAngle(GameWorld.player.posX, GameWorld.player.posY,
                    frameIndices[0], frameIndices[1]);
                frameIndices[6] = (frameIndices[6] + 1) & 0xFF;
                // The turn is the anchor-to-player angle plus a slow wobble, minus the current
                // `spare`, clamped to ±4 per tick. Masking with 0xC0 leaves only four wobble
                // phases, changing every 64 ticks.
                int turn = playerAngle + (cos(frameIndices[6] & 0xC0) >> 3) - spare;
                if (turn > 4) turn = 4;
                else if (turn < -4) turn = -4;
                frameIndices[2] += 32;
                turn += cos(frameIndices[2]) >> 6;
                spare += turn;
                // Firing happens when the tick wraps to 0 while the reach cycle is 1 or 3, i.e.
                // twice per full 0..3 cycle.
                if (GameSave.level == 1 && frameIndices[5] == 0
                        && (frameIndices[4] & 1) == 1) {
                    timer = 2;
                    renderer.setSequence(2);
                    Monster.spawnDirected(0x6C, this, posX >> 8,
                        posY >> 8, facing, 6, 16);
                    if (isVisible()) {
                        GameWorld.vibrateLong();
                    }
                }
            }
            if (extraFlags == 5) {
                if (GameWorld.player.posX < posX) {
                    facing = 8;
                } else {
                    facing = 0;
                }
            }
            // `counter` chases `spare` by at most (`extraFlags`+1)*4 per tick. That is 4 for
            // `extraFlags` 0 and 24 for `extraFlags` 5, so outer segments turn faster.
            dx = spare - counter;
            if (dx > (extraFlags + 1 << 2)) {
                dx = extraFlags + 1 << 2;
            } else if (dx < (extraFlags + 1) * -4) {
                dx = (extraFlags + 1) * -4;
            }
            counter += dx;
            // Cycles 2 and 3 raise the offset toward 24, shrinking the orbit. Cycles 0 and 1 lower
            // it toward 0 in steps of 6. From the initial 60 this takes ten ticks.
            if (frameIndices[4] >= 2 && frameIndices[3] < 24) {
                frameIndices[3] += 6;
            } else if (frameIndices[4] <= 1 && frameIndices[3] > 0) {
                frameIndices[3] -= 6;
            }
            dy = Math.max(extraFlags * 12 - frameIndices[3], 0);
            // The velocity is the exact gap between the current position and the target point on
            // the orbit.
            velX = (frameIndices[0] + cos(counter) * dy) - posX;
            velY = (frameIndices[1] + sin(counter) * dy) - posY;
            advance();
            break;
        }

        if (health == 0) {
            if (extraFlags == 5) {
                // Every node that has a `linkPrev` gets health 0 and is removed on its own next
                // update.
                Sprite head = this;
                while (head.linkNext != null) {
                    head = head.linkNext;
                }
                while (head.linkPrev != null) {
                    head.health = 0;
                    head = head.linkPrev;
                }
                GameSave.addScore(200);
            }
            // Only segments with even `extraFlags` leave a visual effect when removed.
            if ((extraFlags & 1) == 0) {
                EnemySprite.spawn(9, 0x7B, posX >> 8,
                    posY >> 8, facing, 0, 7340032);
            }
            return false;
        }
        return true;
    }
}
