import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extending hazard whose reach grows and shrinks in phases (wait, extend,
 * hold, retract) and which carries actors standing on it. Each attack type
 * is identified by {@code extraFlags} which indexes into parallel lookup
 * arrays for timing, reach, and animation parameters.
 *
 * <p>Extends {@link SpriteObject} directly.</p>
 */
public final class Attacker extends SpriteObject {

    /** Current horizontal reach of the attack in pixels (grows/shrinks during swing). */
    private int reach;

    /** Y offset for the blade segment of the attack (precomputed from reach and sequence). */
    private int swingOffset;

    /** Animation sequence of this attack type; also selects the offset scale. */
    private int sequence;

    /** Animation set offset (0 or 1) for alternating visual states. */
    private int animSet;

    /** Animation sequence for each attack type. */
    private int[] sequenceIds = new int[]{1, 0, 2, 3, 1, 3};

    /** Reach increment/decrement per tick for each attack type. */
    private int[] attackStep = new int[]{4, 4, 6, 4, 4, 4};

    /** Timer duration (frames) for each attack type. */
    private int[] holdFrames = new int[]{30, 1, 30, 30, 30, 30};

    /** Maximum reach (pixels) for each attack type. */
    private int[] reachLimits = new int[]{204, 300, 108, 240, 156, 228};

    /** Scaling factor for swingOffset calculation (multiplied by reach / 24). */
    private int[] offsetScale = new int[]{0, -3, 11, 5};

    /**
     * Constructs an attack object at the given world position.
     *
     * @param spriteType the sprite type
     * @param slot       the object slot
     * @param image      the shared attack graphics sprite set
     */
    public Attacker(int spriteType, int slot, Image image) {
        super(spriteType, slot, image);
    }

    /**
     * Initialises attack parameters based on the current {@link #extraFlags}
     * value (attack type). Sets up the animation sequence, counter and
     * priority. For certain attack types, also spawns a helper object
     * (type 178) linked to this attacker.
     */
    public final void initState() {
        timer = 0;
        counter = holdFrames[extraFlags];
        sequence = sequenceIds[extraFlags];
        renderer.setSequence(sequence);
        priority = 1048575;
        flags &= -3;
        stateFlags &= -33;
        stateFlags |= 2;
        if (extraFlags == 0 || extraFlags == 2 || extraFlags == 3 || extraFlags == 5) {
            int helperSlot = spawnObject(5, 178, posX >> 8, (posY >> 8) + 8, facing, 0);
            linkTo(SpriteObject.objects[helperSlot]);
        }
    }

    /**
     * Per-frame logic for the attack. Checks for player overlap and updates
     * the reach animation (wait, extend, hold, retract).
     *
     * @return {@code true} to continue the attack; {@code false} to signal completion
     */
    public final boolean updateState() {
        if (linkNext == null || linkNext.frameIndices[0] == 0) {
            resolveContact(GameWorld.player);
            if (GameWorld.partner != null) {
                resolveContact(GameWorld.partner);
            }
            if ((GameWorld.player.flags2 & 8) != 0 && Character.attackMode == 0) {
                velX = 0;
                return true;
            }
            animSet ^= 1;
            switch (timer) {
                case 0: 
                    switch (extraFlags) {
                        default: 
                            break;
                        case 0: 
                            if (GameWorld.player.posX > posX) {
                                timer = 2;
                            }
                            break;
                        case 1: 
                            reach = reachLimits[extraFlags];
                            swingOffset = offsetScale[sequence] * reach / 24;
                            animSet = 0;
                            if (GameWorld.player.blocker == this) {
                                timer = 3;
                            }
                            break;
                        case 2: 
                            timer++;
                            break;
                        case 3: 
                            reach = reachLimits[extraFlags];
                            swingOffset = offsetScale[sequence] * reach / 24;
                            if (GameWorld.player.blocker == this) {
                                timer = 3;
                            }
                            break;
                        case 4: 
                            reach = reachLimits[extraFlags] / 3;
                            swingOffset = offsetScale[sequence] * reach / 24;
                            if (GameWorld.player.blocker == this) {
                                timer = 2;
                            }
                            break;
                        case 5:
                            reach = reachLimits[extraFlags];
                            swingOffset = offsetScale[sequence] * reach / 24;
                            if (GameWorld.player.blocker == this) {
                                timer = 3;
                            }
                            break;
                    }
                    break;
                case 1:
                    velX = 0;
                    if (--counter == 0 && 
                            (linkNext == null || (linkNext.timer = 2) != 0)) {
                        if (isVisible()) {
                            GameWorld.vibrateLong();
                        }
                        timer++;
                    }
                    break;
                case 2: 
                    reach += attackStep[extraFlags];
                    swingOffset = offsetScale[sequence] * reach / 24;
                    if (facing == 8) {
                        velX = (-attackStep[extraFlags] << 8);
                    } else {
                        velX = (attackStep[extraFlags] << 8);
                    }
                    if (reach >= reachLimits[extraFlags]) {
                        reach = reachLimits[extraFlags];
                        counter = holdFrames[extraFlags];
                        timer++;
                    }
                    break;
                case 3: 
                    velX = 0;
                    if (--counter == 0) {
                        timer++;
                    }
                    break;
                case 4: 
                    reach -= attackStep[extraFlags];
                    swingOffset = offsetScale[sequence] * reach / 24;
                    if (facing == 8) {
                        velX = (attackStep[extraFlags] << 8);
                    } else {
                        velX = (-attackStep[extraFlags] << 8);
                    }
                    if (extraFlags == 1) {
                        if (GameWorld.player.posX > 1594 << 8 && 
                                GameWorld.player.posX < 1624 << 8) {
                            GameWorld.player.flags2 |= 256;
                        } else {
                            GameWorld.player.flags2 &= -257;
                        }
                    }
                    if (reach <= 0) {
                        reach = 0;
                        counter = holdFrames[extraFlags];
                        timer = 1;
                        if (linkNext != null) {
                            linkNext.timer = 3;
                        }
                        if (extraFlags == 0 || extraFlags == 1 || extraFlags == 4) {
                            return false;
                        }
                    }
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Tests and resolves overlap between this attack and an actor.
     * When the actor is horizontally over the blade and close enough
     * vertically, it is carried: its Y position is snapped onto the
     * blade and its vertical velocity is zeroed.
     *
     * @param obj another actor to check against the attack hitbox
     */
    public void resolveContact(Sprite obj) {
        boolean blocking = false;
        int yOffset = 0;
        int halfHeight = LayoutSpecTable.specs[obj.type][6] / 2;
        if (obj.velY >= 0) {
            int r = reach;
            if (obj.blocker == this) {
                obj.posX += velX;
            } else if (obj.role == 1 && (obj.stateFlags & 12) == 0) {
                r -= attackStep[extraFlags] << 1;
            }
            if (facing == 0) {
                if (posX - (6 << 8) < obj.posX && obj.posX < posX + (r << 8)) {
                    blocking = true;
                    int offsetX = obj.posX - posX;
                    yOffset = (offsetScale[sequence] * (offsetX >> 8)) / 24;
                }
            } else if (posX - (6 << 8) - (r << 8) < obj.posX && obj.posX < posX) {
                blocking = true;
                int offsetX = posX - obj.posX;
                yOffset = (offsetScale[sequence] * (offsetX >> 8)) / 24;
            }
            if (blocking) {
                int attackBottom = posY + (yOffset + 4 << 8);
                int distY = Math.abs(attackBottom - obj.posY);
                if (distY > halfHeight << 8 && 
                        (obj.posY < attackBottom || obj.prevY >= attackBottom) && 
                        obj.blocker != this) {
                    blocking = false;
                } else {
                    obj.blocker = this;
                    obj.posY = attackBottom - (halfHeight - 5 << 8);
                    obj.velY = 0;
                    obj.stateFlags |= 8;
                    obj.stateFlags &= -5;
                }
            }
        }
        if (!blocking && obj.blocker == this) {
            obj.blocker = null;
        }
    }

    public final void paint(Graphics g) {
        if (reach <= 0) {
            return;
        }
        int segmentCount = reach / 12 - 1;
        renderer.setFrame(animSet * 3);
        int startX = facing == 8 ? posX - (reach - 6 << 8) : posX + (reach - 6 << 8);
        int startY = posY + (swingOffset << 8) + (7 << 8);
        paintAt(g, startX, startY, facing);
        int curY = startY + (offsetScale[sequence] << 8);
        for (int iter = 0; iter < segmentCount; ++iter) {
            if ((iter & 1) == 0) {
                curY -= offsetScale[sequence] << 8;
            }
            renderer.setFrame(animSet * 3 + (iter & 1) + 1);
            if (facing == 8) {
                startX += 12 << 8;
            } else {
                startX -= 12 << 8;
            }
            // Skip segments outside the visible camera range
            if (GameWorld.camera.cameraX > (startX >> 8) + 12 || 
                    GameWorld.camera.cameraX < (startX >> 8) - 240) continue;
            paintAt(g, startX, curY, facing);
        }
    }
}
