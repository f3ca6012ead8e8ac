/*
 * Holds a game object's position, velocity, flags and sprite links, and supplies the routines
 * subclasses call each frame: 8.8 fixed-point motion and aiming through GameWorld's sine and angle
 * tables, terrain following and gravity, box tests against the player, SpriteObject.objects and
 * Monster.slots, platform riding, and camera culling and drawing. Per-type sizes, health and draw
 * transform come from the LayoutSpecTable.specs row picked by type. advance saves prevX/prevY and
 * moves the sprite, and the ground and contact routines then read prevX/prevY or posX - velX as
 * the start of this frame's move, so they match only after advance has run. Contact routines
 * record the last sprite touched in target and the supporting sprite in blocker.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {

	/**
	 * Row index into LayoutSpecTable.specs: column 0 gives starting health, 1 and 2 the drawn
	 * size, 3 and 4 the hitbox, 5 and 6 the collision width and height, and 7 the draw transform.
	 */
	protected int type;
	protected int role;
	protected int priority;

	/**
	 * World X position in 8.8 fixed-point.
	 */
	protected int posX;

	/**
	 * World Y position in 8.8 fixed-point.
	 */
	protected int posY;

	/**
	 * Per-call movement in 8.8 fixed point (256 is one pixel), added to posX/posY by advance.
	 */
	protected int velX;
	protected int velY;
	/**
	 * Position before the last advance, used to tell which side a contact came from.
	 */
	protected int prevX;
	protected int prevY;

	/**
	 * Facing direction; 4 and 12 swap the hitbox width and height.
	 */
	protected int facing;

	protected int spare;

	/**
	 * Behavior flags (bitmask).
	 * Bit 1  (0x02): follows the ground when moving
	 * Bit 4  (0x10): drawn
	 * Bit 5  (0x20): drawn from a single image instead of the animation
	 * Bit 6  (0x40): with role 3, hits set the hit object's state to 5
	 * Bit 7  (0x80): check partner collision
	 * Bit 8  (0x100): only active near the camera
	 * Bit 9  (0x200): culled unless on-screen
	 */
	protected int flags;

	/**
	 * Gameplay state flags (set at runtime).
	 * Bit 0 (0x01): attached to a target
	 * Bit 2 (0x04): airborne
	 * Bit 3 (0x08): on ground
	 * Bit 6 (0x40): arrived at target X
	 * Bit 7 (0x80): arrived at target Y
	 * Bit 14(0x4000): ignore terrain collision
	 */
	protected int stateFlags;

	protected int hitEffectKind;

	protected int drawTransform;

	protected int reserved;

	/**
	 * Spawn parameter (spawn-table column 5, EnemySprite.spawn extra, Monster.configure).
	 */
	protected int extraFlags;

	/**
	 * Hitbox horizontal offset.
	 */
	protected int offsetX;

	/**
	 * Hitbox vertical offset.
	 */
	protected int offsetY;

	/**
	 * Hitbox size in whole pixels, from spec columns 3 and 4; overlaps shifts it into fixed point
	 * and swaps it for facing 4 and 12.
	 */
	protected int hitboxX;
	protected int hitboxY;

	protected int state;

	protected int timer;
	protected int counter;

	protected int[] frameIndices;

	/**
	 * Terrain layer used for ground lookups.
	 */
	protected int layer;

	/**
	 * Targets whose health is -1 take no damage in findBlockingEntity; other hits clamp at 0.
	 */
	protected int health;
	/**
	 * Subtracted from the health of the object found by findBlockingEntity.
	 */
	protected int damage;

	/**
	 * References to related sprites.
	 */
	protected Sprite target;
	protected Sprite owner;
	/**
	 * Sprite this one is standing on; while set and not airborne, the rider is moved by the
	 * blocker's velocity.
	 */
	protected Sprite blocker;
	protected Sprite linkPrev;
	protected Sprite linkNext;
	/**
	 * Next sprite in the priority-ordered list built by insertSorted.
	 */
	protected Sprite nextInList;

	/**
	 * Image + animation renderer.
	 */
	protected Image image;
	/**
	 * Copied element by element from the array given to the multi-frame constructor.
	 */
	private Image[] frames;

	protected Animation renderer;

	public Sprite(int role, int type, int x, int y, int width, int height, Image image) {
		this.type = type;
		this.role = role;
		posX = 0;
		posY = 0;
		prevX = posX;
		prevY = posY;
		facing = 0;
		// 3859 is 0xF13: bits 0x01, 0x02, 0x10, 0x100, 0x200, 0x400 and 0x800, so a new sprite
		// follows the ground, is drawn, is culled and counts for the type 93 and 95 tests in
		// findBlockingEntity.
		flags = 3859;
		// 0x20 marks a role-5 object as a platform in interactWithEntities and settleOnGround.
		stateFlags = 32;
		drawTransform = LayoutSpecTable.specs[this.type][7];
		hitboxX = LayoutSpecTable.specs[this.type][3];
		hitboxY = LayoutSpecTable.specs[this.type][4];
		health = LayoutSpecTable.specs[this.type][0];
		this.image = image;
	}

	public Sprite(int role, int type, int x, int y, int width, int height, Image[] images) {
		this.type = type;
		// The role argument is ignored; multi-frame sprites always use role 2.
		this.role = 2;
		posX = 0;
		posY = 0;
		prevX = posX;
		prevY = posY;
		facing = 0;
		flags = 3859;
		stateFlags = 32;
		drawTransform = LayoutSpecTable.specs[this.type][7];
		hitboxX = LayoutSpecTable.specs[this.type][3];
		hitboxY = LayoutSpecTable.specs[this.type][4];
		health = LayoutSpecTable.specs[this.type][0];
		frames = new Image[images.length];
		for (int i = 0; i < images.length; i++) {
			frames[i] = images[i];
		}
	}

	/**
	 * One pixel is 256 units, so toFixed(3) is 768 and toInt(768) is 3; toInt shifts
	 * arithmetically, so negative values round toward minus infinity.
	 */
	protected static final int toFixed(int pixels) {
		return pixels << 8;
	}

	protected static final int toInt(int fixed) {
		return fixed >> 8;
	}

	/**
	 * Angles run 0..255 for a full turn; halving maps them onto the 128-entry sine table, and the
	 * mask wraps out-of-range angles.
	 */
	protected static final int sin(int angle) {
		return GameWorld.sinTable[((angle / 2) & 0x7f)];
	}

	/**
	 * Adding 32 table entries, a quarter of 128, shifts sine by a quarter turn to give cosine.
	 */
	protected static final int cos(int angle) {
		return GameWorld.sinTable[((angle / 2 + 32) & 0x7f)];
	}

	/**
	 * Offsets are from minus to, and both are scaled to a quarter of their pixel size and clamped
	 * to 0..63 to index angleTable; e.g. dx of -40 px is 10240 units, >>2 gives 2560, >>8 gives
	 * column 10. The first-quadrant angle is then mirrored: dx<0, dy>=0 gives 128 - angle, both
	 * negative add 128, and dx>=0, dy<0 gives 256 - angle.
	 */
	protected static final int directionAngle(int fromX, int fromY, int toX, int toY) {
		int dx = fromX - toX;
		int dy = fromY - toY;
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		int ratioX = ax >> 2;
		int ratioY = ay >> 2;
		int col = ratioX >> 8;
		if (col >= 64) col = 63;
		int row = ratioY >> 8;
		if (row >= 64) row = 63;
		int angle = GameWorld.angleTable[row][col];
		if (dx < 0 || dy < 0) {
			if (dx < 0 && dy >= 0) {
				angle = 64 + (64 - angle);
			} else {
				if (dx < 0 && dy < 0) {
					angle += 128;
				} else {
					angle = 192 + (64 - angle);
				}
			}
		}
		return angle;
	}

	/**
	 * directionAngle points from the target toward this sprite, so both components are negated to
	 * aim the velocity at the target; the result is table value times speed.
	 */
	protected final void setVelocity(int targetX, int targetY, int speed) {
		int angle = directionAngle(posX, posY, targetX, targetY);
		velX = -cos(angle) * speed;
		velY = -sin(angle) * speed;
	}

	/**
	 * Sets the camera limits from 8.8 fixed-point world positions: left, right, top, bottom.
	 */
	protected static final void setScrollBounds(int minX, int maxX, int minY, int maxY) {
		// Shifting by 8 turns the fixed-point arguments into the pixel units the camera stores.
		GameWorld.camera.scrollMinX = minX >> 8;
		GameWorld.camera.scrollMaxX = maxX >> 8;
		GameWorld.camera.scrollMinY = minY >> 8;
		GameWorld.camera.scrollMaxY = maxY >> 8;
	}

	/**
	 * Target coordinates are pixels; each axis counts as reached within 10 pixels. The 0x40/0x80
	 * bits latch across calls, so X and Y may arrive on different frames, and both are cleared
	 * once the method returns true.
	 */
	protected final boolean reachedTarget(int targetX, int targetY) {
		if (Math.abs(posX - (targetX << 8)) < (10 << 8)) {
			stateFlags |= 0x40;
		}
		if (Math.abs(posY - (targetY << 8)) < (10 << 8)) {
			stateFlags |= 0x80;
		}
		if ((stateFlags & 0x40) != 0 && (stateFlags & 0x80) != 0) {
			stateFlags &= ~0xc0;
			return true;
		}
		return false;
	}

	protected final void setTarget(Sprite target) {
		this.target = target;
		stateFlags |= 1;
	}

	protected final void clearTarget() {
		target = null;
		stateFlags &= ~1;
	}

	protected final void advance() {
		prevX = posX;
		prevY = posY;
		posX += velX;
		posY += velY;
	}

	/**
	 * Returns 0 when this sprite's box overlaps a living player and -1 otherwise. Because && binds
	 * tighter than ||, the role 6 exemption only lifts the player's 0x02 test; the other three bit
	 * tests always block.
	 */
	public final int checkPlayerHit() {
		if (GameWorld.player == null || GameWorld.player.health == 0) {
			return -1;
		}
		if ((stateFlags & 1) != 0 || (GameWorld.player.stateFlags & 1) != 0 || (stateFlags & 2) != 0
				|| (GameWorld.player.stateFlags & 2) != 0 && role != 6) {
			return -1;
		}
		if (role == 3 && owner != null) {
			return -1;
		}
		if (overlaps(GameWorld.player)) {
			return 0;
		}
		return -1;
	}

	/**
	 * Scans SpriteObject.objects for the first object in state 0, not attached and without 0x02
	 * (unless it has 0x2000 and this sprite has role 3); type 93 also needs the object's 0x400
	 * flag and type 95 its 0x800 flag, and roles 10, 11 and 12 are never hit. The first overlap
	 * takes damage and its index is returned; -1 means nothing was hit.
	 */
	public final int findBlockingEntity() {
		if ((stateFlags & 1) != 0 || (stateFlags & 2) != 0 || role == 4 && owner != null) {
			return -1;
		}
		for (int i = 0; i < SpriteObject.objects.length; i++) {
			if (SpriteObject.objects[i] != null && SpriteObject.objects[i].state == 0
					&& (SpriteObject.objects[i].stateFlags & 1) == 0
					&& (type != 93 || (SpriteObject.objects[i].flags & 0x400) != 0)
					&& ((SpriteObject.objects[i].stateFlags & 2) == 0
					|| (SpriteObject.objects[i].stateFlags & 0x2000) != 0 && role == 3)) {
				if (type == 95 && (SpriteObject.objects[i].flags & 0x800) == 0) {
					continue;
				}
				if (SpriteObject.objects[i].role != 12
						&& SpriteObject.objects[i].role != 10
						&& SpriteObject.objects[i].role != 11
						&& overlaps(SpriteObject.objects[i])) {
					if (SpriteObject.objects[i].health != -1) {
						SpriteObject.objects[i].health -= damage;
						if (SpriteObject.objects[i].health < 0) {
							SpriteObject.objects[i].health = 0;
						}
						if (role == 3 && (flags & 0x40) != 0) {
							SpriteObject.objects[i].state = 5;
						}
					}
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Only sprites with flag 0x80 look for a partner. Slots whose owner field equals this sprite's
	 * owner, both null included, never pair, and the index of the first overlapping slot is
	 * returned.
	 */
	public final int findPartner() {
		if ((stateFlags & 1) != 0 || (stateFlags & 2) != 0 || (flags & 0x80) == 0) {
			return -1;
		}
		for (int i = 0; i < Monster.slots.length; i++) {
			if (Monster.slots[i] != null && owner != Monster.slots[i].owner
					&& (Monster.slots[i].stateFlags & 1) == 0
					&& (Monster.slots[i].stateFlags & 2) == 0) {
				if (overlaps(Monster.slots[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Both boxes are centred on position plus offset. Left and top edges use strict less-than
	 * while right and bottom use greater-or-equal, so boxes whose edges just touch still overlap:
	 * a 16 px box at x=0 spans -8..8 and one at x=16 starts at 8, giving a hit. A hit also sets
	 * target to other.
	 */
	private boolean overlaps(Sprite other) {
		int w1 = hitboxX << 8;
		int h1 = hitboxY << 8;
		int w2 = other.hitboxX << 8;
		int h2 = other.hitboxY << 8;
		if (facing == 12 || facing == 4) {
			int tmp = w1; w1 = h1; h1 = tmp;
		}
		if (other.facing == 12 || other.facing == 4) {
			int tmp = w2; w2 = h2; h2 = tmp;
		}
		int left1 = posX + (offsetX << 8) - w1 / 2;
		int top1 = posY + (offsetY << 8) - h1 / 2;
		int left2 = other.posX + (other.offsetX << 8) - w2 / 2;
		int top2 = other.posY + (other.offsetY << 8) - h2 / 2;
		if (left1 < left2 + w2 && left1 + w1 >= left2 && top1 < top2 + h2 && top1 + h1 >= top2) {
			target = other;
			return true;
		}
		return false;
	}

	/**
	 * Treats this sprite as a solid block for the player: returns 1 when the player lands on top,
	 * -1 when pushed off a side or refused landing, and 0 when there is no player or no contact,
	 * releasing the player's blocker link if it pointed here.
	 */
	public final int interactWithPlayer() {
		if (GameWorld.player == null) {
			return 0;
		}
		// A player riding this sprite is first carried by its velocity; a rider who is airborne
		// (bit 0x04) is released.
		if (GameWorld.player.blocker == this) {
			if ((GameWorld.player.stateFlags & 4) == 0) {
				GameWorld.player.posX += velX;
				GameWorld.player.posY += velY;
			} else {
				GameWorld.player.blocker = null;
			}
		}
		int yOffset;
		int height;
		// A player with no hitbox offset is measured as 4 px lower and 8 px shorter than spec
		// column 6; otherwise its own offset and hitbox height are used.
		if (GameWorld.player.offsetY == 0) {
			yOffset = 4;
			height = LayoutSpecTable.specs[GameWorld.player.type][6] - 8;
		} else {
			yOffset = GameWorld.player.offsetY;
			height = LayoutSpecTable.specs[GameWorld.player.type][4];
		}
		int dx = Math.abs(GameWorld.player.posX - posX);
		int dy = Math.abs(GameWorld.player.posY + (yOffset << 8) - posY);
		int threshX;
		int threshY;
		// Contact distances are half the summed widths and heights; for example widths 16 and 32
		// give (48 << 8) / 2, i.e. 24 px. Facing 4 or 12 swaps this sprite's width and height.
		if (facing == 12 || facing == 4) {
			threshX = (LayoutSpecTable.specs[GameWorld.player.type][5]
					+ LayoutSpecTable.specs[type][6]) << 8;
			threshY = (height + LayoutSpecTable.specs[type][5]) << 8;
		} else {
			threshX = (LayoutSpecTable.specs[GameWorld.player.type][5]
					+ LayoutSpecTable.specs[type][5]) << 8;
			threshY = (height + LayoutSpecTable.specs[type][6]) << 8;
		}
		threshX /= 2;
		threshY /= 2;
		if (dx < threshX && dy <= threshY) {
			// A side push is considered only when the player is more than one pixel (256 units)
			// inside the vertical band and not already riding here.
			if (dy < threshY - 256 && GameWorld.player.blocker != this) {
				// Modes below 3 exempt type 18 unless the player rides a type 174 blocker or was
				// already outside the X band last frame; later modes exempt both 18 and 202 the
				// same way.
				if (GameSave.mode < 3) {
					if (type != 18 || GameWorld.player.blocker != null
							&& GameWorld.player.blocker.type == 174
							|| Math.abs(GameWorld.player.prevX - posX) >= threshX) {
						// The push happens when the player's previous foot point was below this
						// sprite's previous top, or the player is rising; it is then clamped to
						// the nearer side edge.
						if (GameWorld.player.prevY + (yOffset << 8) > prevY - threshY
								|| GameWorld.player.velY < 0) {
							if (GameWorld.player.posX < posX) {
								GameWorld.player.posX = posX - threshX;
							} else {
								GameWorld.player.posX = posX + threshX;
							}
							if ((GameWorld.player.lastFlags & 8) != 0 && (GameWorld.player.stateFlags & 4) == 0) {
								GameWorld.player.posY = GameWorld.player.prevY;
							}
							return -1;
						}
					}
				} else if (type != 18 && type != 202
						|| Math.abs(GameWorld.player.prevX - posX) >= threshX) {
					if (GameWorld.player.prevY + (yOffset << 8) > prevY - threshY
							|| GameWorld.player.velY < 0) {
						if (GameWorld.player.posX < posX) {
							GameWorld.player.posX = posX - threshX;
						} else {
							GameWorld.player.posX = posX + threshX;
						}
						if ((GameWorld.player.lastFlags & 8) != 0 && (GameWorld.player.stateFlags & 4) == 0) {
							GameWorld.player.posY = GameWorld.player.prevY;
						}
						return -1;
					}
				}
			}
			// Type 18 accepts a landing only from a descending player whose flags2 bit 0x02 is
			// clear, or one already riding; other types always accept.
			if (type != 18 || (GameWorld.player.flags2 & 2) == 0
					&& GameWorld.player.posY > GameWorld.player.prevY
					|| GameWorld.player.blocker == this) {
				// Only a player whose previous Y is at or above this sprite's centre lands; it is
				// placed so its foot point meets the top edge, grounded, and moved to this
				// sprite's layer.
				if (GameWorld.player.prevY <= this.posY) {
					GameWorld.player.blocker = this;
					GameWorld.player.posY = this.posY - threshY - (yOffset << 8);
					GameWorld.player.velY = 0;
					GameWorld.player.stateFlags |= 8;
					GameWorld.player.stateFlags &= ~4;
					GameWorld.player.layer = layer;
					return 1;
				}
				return -1;
			}
			return -1;
		}
		if (GameWorld.player.blocker == this) {
			GameWorld.player.blocker = null;
		}
		return 0;
	}

	/**
	 * Runs the player test against the partner by swapping it into GameWorld.player, since
	 * interactWithPlayer reads only that field; the original player is restored before returning.
	 */
	public final int interactWithSecondPlayer() {
		if (GameWorld.partner == null) {
			return 0;
		}
		Character saved = GameWorld.player;
		GameWorld.player = GameWorld.partner;
		int result = interactWithPlayer();
		GameWorld.player = saved;
		return result;
	}

	/**
	 * Resolves this sprite against objects 0..127: types 172 and 171 handle contact themselves,
	 * and the scan stops if they made that object the blocker. Other objects act as solid only
	 * with role 5 and state bit 0x20. Returns 0 on contact, with target set, else -1.
	 */
	public final int interactWithEntities() {
		for (int i = 0; i < 128; i++) {
			if (SpriteObject.objects[i] == null) {
				continue;
			}
			if (SpriteObject.objects[i].type == 172) {
				((Attacker) SpriteObject.objects[i]).resolveContact(this);
				if (blocker == SpriteObject.objects[i]) {
					target = SpriteObject.objects[i];
					return 0;
				}
			}
			if (SpriteObject.objects[i].type == 171) {
				((ChainSprite) SpriteObject.objects[i]).resolveCollision(this);
				if (blocker == SpriteObject.objects[i]) {
					target = SpriteObject.objects[i];
					return 0;
				}
			}
			if (SpriteObject.objects[i].role != 5
					|| (SpriteObject.objects[i].stateFlags & 0x20) == 0) {
				continue;
			}
			// Riding a platform carries this sprite by the platform's velocity unless it is
			// airborne, in which case the ride ends.
			if (blocker == SpriteObject.objects[i]) {
				if ((stateFlags & 4) == 0) {
					posX += SpriteObject.objects[i].velX;
					posY += SpriteObject.objects[i].velY;
				} else {
					blocker = null;
				}
			}
			if (type == 91 && (SpriteObject.objects[i].type == 153
					|| SpriteObject.objects[i].type == 166)) {
				continue;
			}
			int fw, fh;
			if (SpriteObject.objects[i].facing == 12 || SpriteObject.objects[i].facing == 4) {
				fw = LayoutSpecTable.specs[SpriteObject.objects[i].type][6];
				fh = LayoutSpecTable.specs[SpriteObject.objects[i].type][5];
			} else {
				fw = LayoutSpecTable.specs[SpriteObject.objects[i].type][5];
				fh = LayoutSpecTable.specs[SpriteObject.objects[i].type][6];
			}
			int threshX, threshY;
			if (facing == 12 || facing == 4) {
				threshX = (fw + LayoutSpecTable.specs[type][6]) << 8;
				threshY = (fh + LayoutSpecTable.specs[type][5]) << 8;
			} else {
				threshX = (fw + LayoutSpecTable.specs[type][5]) << 8;
				threshY = (fh + LayoutSpecTable.specs[type][6]) << 8;
			}
			threshX /= 2;
			threshY /= 2;
			int dx = Math.abs(SpriteObject.objects[i].posX - posX);
			int dy = SpriteObject.objects[i].posY - posY;
			// Contact also counts when the platform's Y offset changed sign between prevY and posY
			// while the previous X positions overlapped, which catches a sprite passing through in
			// one move.
			if (dx < threshX
					&& (Math.abs(dy) <= threshY
					|| dy * (SpriteObject.objects[i].posY - prevY) < 0
					&& Math.abs(SpriteObject.objects[i].prevX - prevX) < threshX)) {
				// If the sprite was already level with the platform at prevY it is pushed to the
				// nearer side; otherwise it lands on top and the platform becomes its blocker.
				if (Math.abs(SpriteObject.objects[i].posY - prevY) < threshY && blocker != SpriteObject.objects[i]) {
					if (posX < SpriteObject.objects[i].posX) {
						posX = SpriteObject.objects[i].posX - threshX;
					} else {
						posX = SpriteObject.objects[i].posX + threshX;
					}
				} else {
					posY = SpriteObject.objects[i].posY - threshY;
					velY = 0;
					blocker = SpriteObject.objects[i];
					stateFlags |= 8;
				}
				target = SpriteObject.objects[i];
				return 0;
			}
			if (blocker == SpriteObject.objects[i]) {
				blocker = null;
			}
		}
		return -1;
	}

	/**
	 * Forms a two-way link; unlink clears only this sprite's two fields.
	 */
	protected final void linkTo(Sprite partner) {
		linkNext = partner;
		partner.linkPrev = this;
	}

	protected final void unlink() {
		linkPrev = null;
		linkNext = null;
	}

	/**
	 * px and py are pixels. Five points are tested: the current spot, a point half a move behind,
	 * and combinations of that point with the move's far end; with velX of 4 px, the X values are
	 * px-2 and px+2. A point is blocked when groundOffsetAt returns -23..-1.
	 */
	protected final boolean hitsWall(int px, int py) {
		if ((GameWorld.player.stateFlags & 0x200) != 0 && role != 2
				|| (stateFlags & 0x4000) != 0) {
			return false;
		}
		px += offsetX;
		py += offsetY;
		int midX = px - (velX / 2 >> 8);
		int midY = py - (velY / 2 >> 8);
		int endX = midX + (velX >> 8);
		int endY = midY + (velY >> 8);
		int ground;
		if ((ground = GameWorld.groundOffsetAt(px, py, layer)) < 0 && ground > -24) {
			return true;
		}
		if ((ground = GameWorld.groundOffsetAt(midX, midY, layer)) < 0 && ground > -24) {
			return true;
		}
		if ((ground = GameWorld.groundOffsetAt(midX, endY, layer)) < 0 && ground > -24) {
			return true;
		}
		if ((ground = GameWorld.groundOffsetAt(endX, midY, layer)) < 0 && ground > -24) {
			return true;
		}
		if ((ground = GameWorld.groundOffsetAt(endX, endY, layer)) < 0 && ground > -24) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the drawn size (spec columns 1 and 2) centred on the position against a 240 by 168
	 * pixel view from the camera corner.
	 */
	protected final boolean isVisible() {
		int cx = (posX >> 8) - LayoutSpecTable.specs[type][1] / 2;
		int cy = (posY >> 8) - LayoutSpecTable.specs[type][2] / 2;
		if (cx + LayoutSpecTable.specs[type][1] < GameWorld.camera.cameraX
				|| cx > GameWorld.camera.cameraX + 240
				|| cy + LayoutSpecTable.specs[type][2] < GameWorld.camera.cameraY
				|| cy > GameWorld.camera.cameraY + 168) {
			return false;
		}
		return true;
	}

	/**
	 * Same test as isVisible but with width and height passed in: an object may sit up to its full
	 * size left of or above the camera and still count as in view.
	 */
	private static boolean isInView(int posX, int posY, int width, int height) {
		int cx = (posX >> 8) - (width >> 1);
		int cy = (posY >> 8) - (height >> 1);
		if (cx < GameWorld.camera.cameraX - width || cx > GameWorld.camera.cameraX + 240
				|| cy < GameWorld.camera.cameraY - height || cy > GameWorld.camera.cameraY + 168) {
			return false;
		}
		return true;
	}

	/**
	 * Moves one pixel at a time along X, stopping at walls, then snaps onto the ground.
	 */
	protected final void stepAlongGround() {
		// The walk starts from posX - velX, this frame's starting X, and steps one pixel at a time
		// toward the velocity sign for as many whole pixels as velX holds.
		int steps = Math.abs(velX >> 8);
		int x = posX - velX;
		for (int i = 0; i < steps; i++) {
			if (velX >> 8 < 0) {
				x -= 256;
			} else if (velX >> 8 > 0) {
				x += 256;
			}
			int checkLayer = layer;
			// Falling by at least one pixel checks terrain on layer 2 instead of the sprite's own
			// layer.
			if (velY >> 8 > 0) {
				checkLayer = 2;
			}
			int tx = x >> 8;
			int ty = (posY >> 8) + LayoutSpecTable.specs[type][6] / 2;
			int wallX = velX < 0 ? tx - LayoutSpecTable.specs[type][5] / 2 : tx + LayoutSpecTable.specs[type][5] / 2;
			int groundOffsetAhead = GameWorld.groundOffsetAt(wallX, ty, checkLayer);
			int groundTile = GameWorld.tileAt(wallX, ty + groundOffsetAhead);
			int layerAtGround = (groundTile & 0x80) != 0 ? 1 : 0;
			// The leading edge is blocked when the ground there is over 4 px above the foot while
			// standing, or any amount above while moving vertically, on the sprite's layer or
			// while falling; tile bit 0x02 then makes it a wall, so X backs off one pixel and the
			// walk stops there.
			if ((velY == 0 && groundOffsetAhead < -4 || velY != 0 && groundOffsetAhead < 0)
					&& (layerAtGround == layer || velY > 0)) {
				int tiles = groundTile | GameWorld.tileAt(wallX - (velX >> 8), ty);
				tiles |= GameWorld.tileAt(wallX, ty + groundOffsetAhead + 2);
				if ((tiles & 0x02) != 0) {
					if (velX < 0) {
						x += 256;
					} else {
						x -= 256;
					}
					steps = i;
					posX = x;
					break;
				}
			}
		}
		// Settling tries at most steps + 1 X positions, moving one pixel back toward the start
		// after each miss.
		for (int i = 0; i <= steps; i++) {
			int checkLayer = layer;
			if (velY >> 8 > 0) {
				checkLayer = 2;
			}
			int tx = x >> 8;
			int ty = (posY >> 8) + (LayoutSpecTable.specs[type][6] >> 1);
			int leftGround = GameWorld.groundOffsetAt(tx - LayoutSpecTable.specs[type][5] / 2, ty, checkLayer);
			int rightGround = GameWorld.groundOffsetAt(tx + LayoutSpecTable.specs[type][5] / 2, ty, checkLayer);
			int groundOffset;
			int otherGround;
			// When both edges report offsets of -24 or more the smaller one is used, otherwise the
			// larger; tx moves to that edge so its tile sets the layer.
			if (leftGround >= -24 && rightGround >= -24) {
				if (leftGround < rightGround) {
					groundOffset = leftGround;
					otherGround = rightGround;
					tx -= LayoutSpecTable.specs[type][5] / 2;
				} else {
					groundOffset = rightGround;
					otherGround = leftGround;
					tx += LayoutSpecTable.specs[type][5] / 2;
				}
			} else if (leftGround > rightGround) {
				groundOffset = leftGround;
				otherGround = rightGround;
				tx -= LayoutSpecTable.specs[type][5] / 2;
			} else {
				groundOffset = rightGround;
				otherGround = leftGround;
				tx += LayoutSpecTable.specs[type][5] / 2;
			}
			int tileAtTerrain = GameWorld.tileAt(tx, ty + groundOffset);
			checkLayer = (tileAtTerrain & 0x80) != 0 ? 1 : 0;
			// Snapping happens when falling onto ground within 6 px plus the fall speed, or when
			// standing still with ground within -7..5 and a flat enough other edge (above -2 and
			// not 36), or with ground within -4..5.
			if (groundOffset >= -(velY >> 8) - 6 && groundOffset <= 0
					&& velY > 0
					|| groundOffset > -8
					&& otherGround > -2 && otherGround != 36 && velY == 0
					|| groundOffset >= -4 && groundOffset < 6 && velY == 0) {
				int newTerrain = GameWorld.groundOffsetAt(x >> 8, ty, checkLayer);
				if (newTerrain < groundOffset) {
					posY += newTerrain << 8;
				} else {
					posY += groundOffset << 8;
				}
				velY = 0;
				stateFlags |= 8;
				stateFlags &= ~4;
				posX = x;
				layer = checkLayer;
				break;
			}
			stateFlags &= ~8;
			// Ground 6 px or more below the foot means the sprite is in the air at this X, so
			// backing off stops.
			if (groundOffset >= 6) {
				break;
			}
			if (velX < 0) {
				x += 256;
			} else {
				x -= 256;
			}
		}
		// Without ground, gravity adds 8 px per call to velY up to 20 px; posX is only written
		// here when a wall or a snap stopped the search.
		if ((stateFlags & 8) == 0) {
			velY = Math.min(velY + toFixed(8), toFixed(20));
		}
	}

	/**
	 * Sprites without flag 0x02 fall freely and lose their ground bit; others use stepAlongGround,
	 * which applies the same gravity when no ground is found.
	 */
	protected final void applyGravity() {
		if ((flags & 2) == 0) {
			stateFlags &= ~8;
			velY = Math.min(velY + toFixed(8), toFixed(20));
		} else {
			stepAlongGround();
		}
	}

	protected final void settleOnGround() {
		int saveY = posY;
		// Each pass ends in a return except when both foot edges report 36, which moves the sprite
		// down 24 px and retests.
		while (GameWorld.collidesWithTerrain(this)) {
			int halfW = LayoutSpecTable.specs[type][5] >> 1;
			int halfH = LayoutSpecTable.specs[type][6] >> 1;
			int pixelX = posX >> 8;
			int pixelY = posY >> 8;
			int hLeft = GameWorld.groundOffsetAt(pixelX - halfW, pixelY + halfH, layer);
			int hRight = GameWorld.groundOffsetAt(pixelX + halfW, pixelY + halfH, layer);
			if (hLeft == 36 && hRight == 36) {
				posY += toFixed(24);
				continue;
			}
			int depth;
			// The edge with the smaller offset is used, its tile bit 0x80 picks layer 1 or 0, and
			// the sprite moves by that depth with velocity zeroed.
			if (hLeft < hRight) {
				depth = hLeft;
				pixelX -= halfW;
			} else {
				depth = hRight;
				pixelX += halfW;
			}
			int tile = GameWorld.tileAt(pixelX, pixelY + halfH + depth);
			layer = (tile & 0x80) != 0 ? 1 : 0;
			posY += toFixed(depth);
			velY = 0;
			velX = 0;
			stateFlags |= 8;
			stateFlags &= ~4;
			return;
		}
		// Any 24 px moves made in the loop are undone when no terrain is found.
		posY = saveY;
		if ((stateFlags & 8) != 0) {
			return;
		}
		// Objects of type 172 and 171 resolve contact first; once either becomes the blocker,
		// settling ends.
		for (int i = 0; i < 128; i++) {
			if (SpriteObject.objects[i] != null) {
				if (SpriteObject.objects[i].type == 172) {
					((Attacker) SpriteObject.objects[i]).resolveContact(this);
					if (blocker == SpriteObject.objects[i]) {
						return;
					}
				}
				if (SpriteObject.objects[i].type == 171) {
					((ChainSprite) SpriteObject.objects[i]).resolveCollision(this);
					if (blocker == SpriteObject.objects[i]) {
						return;
					}
				}
			}
		}
		for (int i = 0; i < 128; i++) {
			if (SpriteObject.objects[i] == null) {
				continue;
			}
			if (SpriteObject.objects[i].role != 5
					|| (SpriteObject.objects[i].stateFlags & 0x20) == 0) {
				continue;
			}
			int dx = Math.abs(SpriteObject.objects[i].posX - posX);
			int fw, fh;
			if (SpriteObject.objects[i].facing == 12 || SpriteObject.objects[i].facing == 4) {
				fw = LayoutSpecTable.specs[SpriteObject.objects[i].type][6];
				fh = LayoutSpecTable.specs[SpriteObject.objects[i].type][5];
			} else {
				fw = LayoutSpecTable.specs[SpriteObject.objects[i].type][5];
				fh = LayoutSpecTable.specs[SpriteObject.objects[i].type][6];
			}
			int spanX, spanY;
			if (facing == 12 || facing == 4) {
				spanX = (fw + LayoutSpecTable.specs[type][6]) << 8;
				spanY = (fh + LayoutSpecTable.specs[type][5]) << 8;
			} else {
				spanX = (fw + LayoutSpecTable.specs[type][5]) << 8;
				spanY = (fh + LayoutSpecTable.specs[type][6]) << 8;
			}
			// Only horizontal distance is tested and later matches overwrite earlier ones, so the
			// highest-index platform in range is where the sprite ends up.
			if (dx <= spanX / 2) {
				blocker = SpriteObject.objects[i];
				stateFlags |= 8;
				stateFlags &= ~4;
				posY = SpriteObject.objects[i].posY - spanY / 2;
			}
		}
	}

	/**
	 * Refused while already airborne. The layer is refreshed from the tile under the foot on layer
	 * 2, unless groundOffsetAt returns 36, before the new velocity is set and the airborne bit
	 * raised.
	 */
	protected final boolean launch(int vx, int vy) {
		if ((stateFlags & 4) != 0) {
			return false;
		}
		int ground = GameWorld.groundOffsetAt(posX >> 8, (posY >> 8) + (LayoutSpecTable.specs[type][6] >> 1), 2);
		if (ground != 36) {
			int tile = GameWorld.tileAt(posX >> 8, (posY >> 8) + (LayoutSpecTable.specs[type][6] >> 1) + ground);
			layer = (tile & 0x80) != 0 ? 1 : 0;
		}
		velX = vx;
		velY = vy;
		stateFlags |= 4;
		return true;
	}

	/**
	 * Sprites without flag 0x100 always count as near. Otherwise the larger of drawn and hitbox
	 * size is halved per axis and swapped for facing 4 and 12.
	 */
	protected final boolean isNearCamera() {
		if ((flags & 256) == 0) {
			return true;
		}
		int w = LayoutSpecTable.specs[type][1] >= LayoutSpecTable.specs[type][3]
				? LayoutSpecTable.specs[type][1] : LayoutSpecTable.specs[type][3];
		int h = LayoutSpecTable.specs[type][2] >= LayoutSpecTable.specs[type][4]
				? LayoutSpecTable.specs[type][2] : LayoutSpecTable.specs[type][4];
		w /= 2;
		h /= 2;
		if (facing == 12 || facing == 4) {
			int tmp = w;
			w = h;
			h = tmp;
		}
		int left = (posX >> 8) - w;
		int right = (posX >> 8) + w;
		// An axis fails only if neither edge lies strictly inside the scroll range widened by the
		// 240 or 168 view size and the spawnTable column for the current mode (2 for X, 3 for Y)
		// is 0.
		if (!(GameWorld.camera.scrollMinX < left && left < GameWorld.camera.scrollMaxX + 240)
				&& !(GameWorld.camera.scrollMinX < right && right < GameWorld.camera.scrollMaxX + 240)
				&& LevelData.spawnTable[GameSave.mode][2] == 0) {
			return false;
		}
		int top = (posY >> 8) - h;
		int bottom = (posY >> 8) + h;
		if (!(GameWorld.camera.scrollMinY < top && top < GameWorld.camera.scrollMaxY + 168)
				&& !(GameWorld.camera.scrollMinY < bottom && bottom < GameWorld.camera.scrollMaxY + 168)
				&& LevelData.spawnTable[GameSave.mode][3] == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Inserts into a list ordered by ascending priority and returns the head; sorted must be
	 * non-null. Equal priorities go after existing ones, so priorities 1, 3, 3, 5 plus a new 3
	 * place it after the second 3.
	 */
	protected final Sprite insertSorted(Sprite sorted) {
		if (sorted.priority > priority) {
			nextInList = sorted;
			return this;
		}
		Sprite iter = sorted;
		while (iter.nextInList != null && iter.nextInList.priority <= priority) {
			iter = iter.nextInList;
		}
		nextInList = iter.nextInList;
		iter.nextInList = this;
		return sorted;
	}

	public void paint(Graphics g) {
		paintAt(g, posX, posY, facing);
	}

	/**
	 * Drops the references to frame indices, related sprites, the image and the renderer.
	 */
	public void releaseResources() {
		frameIndices = null;
		target = null;
		owner = null;
		linkPrev = null;
		linkNext = null;
		image = null;
		renderer = null;
	}

	/**
	 * Sprites without flag 0x10 are neither drawn nor animated. Facing values map to MIDP Sprite
	 * transform numbers, the ones drawFrame passes to drawRegion (12 to ROT90, 8 to NONE, 4 to
	 * MIRROR_ROT90, 0 to MIRROR, 255 to MIRROR_ROT180, 254 to ROT180); any other facing draws
	 * untransformed.
	 */
	protected final void paintAt(Graphics g, int x, int y, int facing) {
		if ((flags & 0x10) == 0) {
			return;
		}
		int transform = 0;
		switch (facing) {
		case 12:
			transform = 5;
			break;
		case 8:
			transform = 0;
			break;
		case 4:
			transform = 7;
			break;
		case 0:
			transform = 2;
			break;
		case 255:
			transform = 1;
			break;
		case 254:
			transform = 3;
			break;
		}
		if ((flags & 0x20) == 0) {
			// With flag 0x200 the frame is drawn only when in view, with its drawn size centred on
			// the position and shifted down 41 pixels.
			if ((this.flags & 0x200) == 0 || isInView(x, y, LayoutSpecTable.specs[type][1], LayoutSpecTable.specs[type][2])) {
				renderer.draw(g,
						(x >> 8) - (LayoutSpecTable.specs[type][1] >> 1) - GameWorld.camera.cameraX,
						(y >> 8) - (LayoutSpecTable.specs[type][2] >> 1) - GameWorld.camera.cameraY + 41,
						transform);
			}
			// The animation steps even when culled, but for sprites other than the player only
			// while the player's flags2 bit 0x800 is clear.
			if (this == GameWorld.player || (GameWorld.player.flags2 & 0x800) == 0) {
				renderer.advance();
			}
		} else if ((this.flags & 0x200) == 0 || isInView(x, y, LayoutSpecTable.specs[type][1], LayoutSpecTable.specs[type][2])) {
			drawFrame(g, image,
					(x >> 8) - (LayoutSpecTable.specs[type][1] >> 1),
					(y >> 8) - (LayoutSpecTable.specs[type][2] >> 1),
					0, 0,
					LayoutSpecTable.specs[type][1],
					LayoutSpecTable.specs[type][2],
					transform);
		}
	}

	/**
	 * The clip limits drawing to the srcW by srcH destination box. With flip 0 the whole image is
	 * drawn shifted by -srcX, -srcY so the clip shows just the region; otherwise drawRegion
	 * applies the transform. Anchor 20 is TOP|LEFT, and the clip is reset to the full screen
	 * afterwards.
	 */
	protected static final void drawFrame(Graphics g, Image img, int x, int y, int srcX, int srcY, int srcW, int srcH, int flip) {
		g.setClip(x - GameWorld.camera.cameraX, y - GameWorld.camera.cameraY + 41, srcW, srcH);
		if (flip == 0) {
			g.drawImage(img, x - GameWorld.camera.cameraX - srcX, y - GameWorld.camera.cameraY + 41 - srcY, 20);
		} else {
			g.drawRegion(img, srcX, srcY, srcW, srcH, flip, x - GameWorld.camera.cameraX, y - GameWorld.camera.cameraY + 41, 20);
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

}
