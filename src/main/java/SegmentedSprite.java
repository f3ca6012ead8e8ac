/*
 * Builds and runs a hanging chain of linked segments. A type 196 object spawns its type 197
 * segments in initState and links them into a list, which setChained and setChainBounds walk from
 * end to end. The top segment (extraFlags -1) starts moving when the player stands on it, and
 * chained segments travel at speed px per update until they reach stopY. The top segment then
 * writes the player's position and a chained flag into linkPrev. A type 196 object whose own
 * chained is true pulls the player along, holds them and finally defeats them.
 */
import javax.microedition.lcdui.Image;

public final class SegmentedSprite extends SpriteObject {
    private boolean chained;
    private int stopY;
    private int targetX;
    private int targetY;
    private int speed;
    private int phase;
    private int direction;
    private int savedFacing;

    public SegmentedSprite(int spriteType, int slot, Image image) {
        super(spriteType, slot, image);
    }

    public final void initState() {
        this.stateFlags |= 2;
        this.flags &= -3;
        this.velX = 0;
        this.velY = 0;
        this.counter = 0;
        int originalCount;
        int segmentY;
        // Only type 196 builds the chain. originalCount keeps the sign of extraFlags because a
        // negative count selects a faster speed on level 1.
        if (this.type == 196) {
            originalCount = this.extraFlags;
            this.extraFlags = Math.abs(this.extraFlags);
            // frameIndices holds the slot numbers returned by spawnObject, one per segment, with
            // the top piece last.
            this.frameIndices = new int[this.extraFlags];
            segmentY = this.posY >> 8;

            // stack the segments upwards, the last one is the top piece
            for(int i = this.extraFlags - 2; i >= 0; --i) {
                // For 4 segments, indices 2, 1 and 0 spawn at the base row and 24 and 48 px above
                // it, and the top piece (index 3) goes 72 px above the base.
                this.frameIndices[i] = this.spawnObject(12, 197, this.posX >> 8, segmentY, 8, i);
                segmentY -= 24;
            }

            this.frameIndices[this.extraFlags - 1] = this.spawnObject(5, 197, this.posX >> 8, segmentY, 8, -1);

            int i;
            for(i = this.frameIndices.length - 1; i > 0; --i) {
                objects[this.frameIndices[i]].linkTo(objects[this.frameIndices[i - 1]]);
            }

            this.linkTo(objects[this.frameIndices[this.extraFlags - 1]]);
            this.setChained(false);
            // stopY is 8 px past the head's row. speed is 2 px per update for a single segment, 8
            // for a negative count on level 1, and 4 otherwise.
            if (originalCount == 1) {
                this.setChainBounds((this.posY >> 8) + 8, 2);
            } else if (originalCount < 0 && GameSave.level == 1) {
                this.setChainBounds((this.posY >> 8) + 8, 8);
            } else {
                this.setChainBounds((this.posY >> 8) + 8, 4);
            }

            this.timer = 0;
            this.phase = 0;
        }

        if (this.type == 197) {
            // The top piece uses sequence 0; the other segments alternate between sequences 1 and
            // 2 by index parity.
            if (this.extraFlags == -1) {
                this.renderer.setSequence(0);
            } else if (this.extraFlags % 2 == 0) {
                this.renderer.setSequence(1);
            } else {
                this.renderer.setSequence(2);
            }
        }

    }

    public final boolean updateState() {
        switch(this.type) {
            case 196:
                switch(this.timer) {
                    case 0:
                        // Waits while a linked next object exists and has not reached timer 3.
                        if (this.linkNext != null && this.linkNext.timer != 3) {
                            break;
                        }

                        this.timer = 1;
                        break;
                    case 1:
                        // chained is written by the top piece in its timer 3; until then this
                        // replays sequence 1 on every update.
                        if (this.chained) {
                            this.timer = 4;
                        } else {
                            this.renderer.setSequence(1);
                        }
                        break;
                    case 2:
                        // Holds the player on the head for 20 updates, looping sequence 2 once the
                        // current sequence ends, then defeats them.
                        GameWorld.player.timer = 5;
                        GameWorld.player.posX = this.posX;
                        GameWorld.player.posY = this.posY;
                        GameWorld.player.stateFlags &= -5;
                        if (this.renderer.isLastFrame()) {
                            this.renderer.setSequence(2);
                        }

                        ++this.counter;
                        if (this.counter >= 20) {
                            GameWorld.player.onDefeat();
                            this.timer = 3;
                            this.renderer.setSequence(3);
                        }
                        break;
                    case 3:
                        this.linkNext.timer = 4;
                        break;
                    case 4:
                        switch(this.phase) {
                            case 0:
                                // direction points from the recorded player position toward the
                                // head; a target 100 px to the right gives direction -1 and
                                // counter 25.
                                if (this.targetX > this.posX) {
                                    this.direction = -1;
                                } else {
                                    this.direction = 1;
                                }

                                this.savedFacing = GameWorld.player.facing;
                                // Phase 0 also runs the pull below, so with counter 25 the player
                                // moves 26 times at 4 px each before timer 2 puts them on the
                                // head.
                                this.counter = Math.abs((this.targetX - this.posX) >> 8) / 4;
                                ++this.phase;
                                break;
                            case 1:
                                GameWorld.cameraLock = 0;
                                GameWorld.catchUpCamera();
                                GameWorld.player.stateFlags &= -5;
                                --this.counter;
                                if (this.counter <= 0) {
                                    this.timer = 2;
                                    this.renderer.setSequence(3);
                                    this.counter = 0;
                                    this.phase = 0;
                                }
                                break;
                            default:
                                break;
                        }

                        // pull the player along
                        GameWorld.player.posX += this.direction * (4 << 8);
                        // Each update fixes the player's y and facing to the values saved at the
                        // start of the pull, whatever the phase.
                        GameWorld.player.posY = this.targetY;
                        GameWorld.player.facing = this.savedFacing;
                        GameWorld.player.renderer.setSequence(0);
                        break;
                    default:
                        break;
                }
                break;
            case 197:
                if (this.extraFlags == -1) {
                    switch(this.timer) {
                        case 0:
                            // Starts moving once, when the player stands on the unchained top
                            // piece. setChained marks every object in the linked list, so the
                            // other segments start advancing too.
                            if (!this.chained && GameWorld.player.blocker == this) {
                                this.setChained(true);
                                this.timer = 1;
                                GameWorld.holdCamera();
                            }
                            break;
                        case 1:
                            // The stop check comes before the move, so the piece steps once more
                            // past stopY before timer 2 begins.
                            if (this.posY >> 8 >= this.stopY) {
                                this.flags &= -17;
                                this.timer = 2;
                            }

                            this.velY = this.speed << 8;
                            this.advance();
                            this.snapPlayer();
                            break;
                        case 2:
                            ++this.counter;
                            // Adds about 16 px more travel whatever the speed: 4 extra updates at
                            // 4 px, 8 at 2 px, or 2 at 8 px. This relies on counter being 0 from
                            // initState.
                            if (this.counter > 16 / this.speed) {
                                this.velY = 0;
                                this.timer = 3;
                            } else {
                                this.velY = this.speed << 8;
                                this.advance();
                                this.snapPlayer();
                            }
                            break;
                        case 3:
                            // Re-evaluated on every update, so stepping off the piece clears
                            // chained on linkPrev again.
                            if (GameWorld.player.blocker == this) {
                                ((SegmentedSprite)this.linkPrev).targetX = GameWorld.player.posX;
                                ((SegmentedSprite)this.linkPrev).targetY = GameWorld.player.posY;
                                ((SegmentedSprite)this.linkPrev).chained = true;
                            } else {
                                ((SegmentedSprite)this.linkPrev).chained = false;
                            }
                            break;
                        case 4:
                            return false;
                    }
                } else {
                    // Ordinary segments move only while chained, stop at stopY, and return false
                    // once linkPrev is within 16 px of stopY.
                    if (this.chained) {
                        if (this.posY >> 8 >= this.stopY) {
                            this.velY = 0;
                            if (this.linkPrev.posY >> 8 >= this.stopY - 16) {
                                return false;
                            }
                        } else {
                            this.velY = this.speed << 8;
                            this.advance();
                        }
                    }
                }
        }

        return true;
    }

    private void snapPlayer() {
        if (GameWorld.player.blocker == this) {
            GameWorld.player.posY = this.posY - ((LayoutSpecTable.specs[this.type][6] + LayoutSpecTable.specs[GameWorld.player.type][6]) << 8) / 2;
        }

    }

    /**
     * Rewinds to the object with no linkPrev, then sets value on it and on each object reached
     * through linkNext. Every object in that list must be a SegmentedSprite for the casts to hold.
     */
    private void setChained(boolean value) {
        SegmentedSprite segment;
        // walk back to the first segment of the chain
        for(segment = this; segment.linkPrev != null; segment = (SegmentedSprite)segment.linkPrev) {
        }

        do {
            segment.chained = value;
        } while((segment = (SegmentedSprite)segment.linkNext) != null);

    }

    /**
     * Uses the same walk as setChained to give the whole list one stopY in pixels and one speed in
     * pixels per update.
     */
    private void setChainBounds(int stop, int step) {
        SegmentedSprite segment;
        for(segment = this; segment.linkPrev != null; segment = (SegmentedSprite)segment.linkPrev) {
        }

        do {
            segment.stopY = stop;
            segment.speed = step;
        } while((segment = (SegmentedSprite)segment.linkNext) != null);

    }
}
