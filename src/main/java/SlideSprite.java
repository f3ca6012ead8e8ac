/*
 * Animates a horizontal strip that grows out of the object, holds, and shrinks back. Each cycle
 * starts when the linked object's frameIndices entry at extraFlags becomes nonzero. updateState
 * steps through timer phases 0–4, writes the width into this type's shared layout spec, sets the
 * offset and may spawn a spark. paint draws that width of the image according to facing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlideSprite extends SpriteObject {

	private int visibleWidth;

	public SlideSprite(final int type, final int slot, final Image image) {
		super(type, slot, image);
		// Clears flag bits 0x2 and 0x10.
		this.flags &= 0xFffffffd;
		this.flags &= 0xFfffffef;
	}

	public final void initState() {
		this.timer = 0;
		this.flags |= 0x20;
		this.renderer.setSequence(0);
	}

	public final boolean updateState() {
		if ((this.stateFlags & 0x10) != 0x0) {
			return false;
		}
		switch (this.timer) {
		case 0: {
			this.stateFlags |= 0x2;
			// The nonzero entry is reset to 0, so one trigger starts one cycle.
			if (this.linkPrev.frameIndices[this.extraFlags] != 0) {
				if (this.isVisible()) {
					GameWorld.vibrateLong();
				}
				this.linkPrev.frameIndices[this.extraFlags] = 0;
				this.stateFlags &= 0xFffffffd;
				this.visibleWidth = 12;
				this.counter = 4;
				++this.timer;
				break;
			}
			break;
		}
		case 1: {
			// After four ticks this case falls through, so the strip starts growing on the same
			// tick.
			if (--this.counter != 0) {
				break;
			}
			++this.timer;
		}
		// 等待结束的同一帧即开始展开
		case 2:
			// Grows 12 px per tick: 12 becomes 24 on the fall-through tick, then 36 … 72, where it
			// holds for 6 ticks.
			this.visibleWidth += 12;
			if (this.visibleWidth >= 72) {
				this.visibleWidth = 72;
				this.counter = 6;
				++this.timer;
				break;
			}
			break;
		case 3: {
			if (--this.counter == 0) {
				++this.timer;
				break;
			}
			break;
		}
		case 4:
			this.visibleWidth -= 12;
			// Shrinks to 60, 48, 36, 24, 12; at 12 it snaps to 0 and goes back to waiting.
			if (this.visibleWidth <= 12) {
				this.visibleWidth = 0;
				this.timer = 0;
				break;
			}
			break;
		}
		// The width goes into LayoutSpecTable, which every object of this type shares.
		LayoutSpecTable.specs[this.type][1] = this.visibleWidth;
		this.hitboxX = 12;
		if (this.facing == 0) {
			this.offsetX = this.visibleWidth - 6;
		} else {
			this.offsetX = -this.visibleWidth + 6;
		}
		if ((this.stateFlags & 0x1) != 0x0) {
			this.dirY = -1;
			if (this.facing == 0) {
				// Positions are 8-bit fixed point, so 1536 is 6 px below posY.
				this.spawnSpark(this.posX + (this.offsetX << 8) - 4, this.posY + 1536,
						this.target.facing);
			} else {
				this.spawnSpark(this.posX + (this.offsetX << 8) + 4, this.posY + 1536,
						this.target.facing);
			}
			this.stateFlags &= 0xFffffffe;
		}
		this.dirY = 1;
		return true;
	}

	public final void paint(final Graphics g) {
		if (this.timer == 0) {
			return;
		}
		this.flags |= 0x30;
		if (this.facing == 0) {
			// Facing 0 draws with transform 2 (mirror) starting at posX; otherwise the strip is
			// drawn so it ends at posX.
			this.drawTransform = 2;
			g.drawRegion(this.image, 0, 0, this.visibleWidth, 12, this.drawTransform,
					(this.posX >> 8) - GameWorld.camera.cameraX,
					(this.posY >> 8) - 6 - GameWorld.camera.cameraY + 41, 20);
		} else {
			this.drawTransform = 0;
			g.drawRegion(this.image, 0, 0, this.visibleWidth, 12, this.drawTransform,
					(this.posX >> 8) - this.visibleWidth - GameWorld.camera.cameraX,
					(this.posY >> 8) - 6 - GameWorld.camera.cameraY + 41, 20);
		}
	}
}
