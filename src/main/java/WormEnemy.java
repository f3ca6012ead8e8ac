import javax.microedition.lcdui.Image;

// Segmented worm enemy.
//
// Type 42 spawns six chained segments (type 43) and stays alive while any
// of them exists. Segments wake up when the player comes near, then sway
// around their anchor point.
//

public final class WormEnemy extends SpriteObject {

    public WormEnemy(int x, int y, Image img) {
        super(x, y, img);
    }

    public final void initState() {
        int i;
        if (type != 42) return;

        flags &= ~0x10;
        stateFlags |= 2;
        frameIndices = new int[6];
        for (i = frameIndices.length - 1; i >= 0; i--) {
            frameIndices[i] = spawnObject(2,
                0x2B, posX >> 8, posY >> 8, facing, i);
            objects[frameIndices[i]].health = -1;
            objects[frameIndices[i]].hitEffectKind = 2;
        }
        for (i = frameIndices.length - 1; i >= 0; i--) {
            WormEnemy seg = (WormEnemy)objects[frameIndices[i]];
            if (i > 0) {
                seg.linkTo(objects[frameIndices[i - 1]]);
            }
            seg.priority = priority + i;
            seg.flags &= ~2;
            seg.stateFlags |= 2;
            // Slots: anchor x, anchor y, sway phase, reach offset,
            // reach cycle, cycle tick, wobble phase
            seg.frameIndices = new int[7];
            seg.frameIndices[0] = seg.posX;
            seg.frameIndices[1] = seg.posY;
            seg.frameIndices[2] = 0;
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

        WormEnemy self = this;
        int dx;
        int dy;

        switch (timer) {
        case 0:
            dx = GameWorld.player.posX - self.posX >> 8;
            if (Math.abs(dx) < 96) {
                dy = GameWorld.player.posY - self.posY >> 8;
                if (Math.abs(dy) < 96) {
                    self.stateFlags &= ~2;
                    self.timer = 1;
                    self.renderer.setSequence(1);
                }
            }
            break;
        case 1:
            if (self.renderer.isLastFrame()) {
                if (self.extraFlags == 5) {
                    self.health = 2;
                    self.hitEffectKind = 1;
                    if (GameSave.level == 1) {
                        self.health = 3;
                    }
                }
                self.timer = 3;
                self.renderer.setSequence(3 + self.extraFlags);
                self.spare = directionAngle(GameWorld.player.posX, GameWorld.player.posY,
                    self.posX, self.posY);
                self.counter = self.spare;
            }
            break;
        case 2:
            if (self.renderer.isLastFrame()) {
                self.timer = 3;
                self.renderer.setSequence(3 + self.extraFlags);
            }
        case 3:
            self.frameIndices[5]++;
            if (self.frameIndices[5] > 32) {
                self.frameIndices[5] = 0;
                self.frameIndices[4] = (self.frameIndices[4] + 1) & 3;
            }
            if (self.extraFlags == 5) {
                Sprite head = self;
                while (head.linkNext != null) {
                    head = head.linkNext;
                }
                while (head.linkPrev != null) {
                    head.spare = head.linkPrev.spare;
                    head = head.linkPrev;
                }
                int pa = directionAngle(GameWorld.player.posX, GameWorld.player.posY,
                    self.frameIndices[0], self.frameIndices[1]);
                self.frameIndices[6] = (self.frameIndices[6] + 1) & 0xFF;
                int da = pa + (cos(self.frameIndices[6] & 0xC0) >> 3) - self.spare;
                if (da > 4) da = 4;
                else if (da < -4) da = -4;
                self.frameIndices[2] += 32;
                da += cos(self.frameIndices[2]) >> 6;
                self.spare += da;
                if (GameSave.level == 1 && self.frameIndices[5] == 0
                        && (self.frameIndices[4] & 1) == 1) {
                    self.timer = 2;
                    self.renderer.setSequence(2);
                    Monster.spawnDirected(0x6C, self, self.posX >> 8,
                        self.posY >> 8, self.facing, 6, 16);
                    if (self.isVisible()) {
                        GameWorld.vibrateLong();
                    }
                }
            }
            if (self.extraFlags == 5) {
                if (GameWorld.player.posX < self.posX) {
                    self.facing = 8;
                } else {
                    self.facing = 0;
                }
            }
            dx = self.spare - self.counter;
            if (dx > (self.extraFlags + 1 << 2)) {
                dx = self.extraFlags + 1 << 2;
            } else if (dx < (self.extraFlags + 1) * -4) {
                dx = (self.extraFlags + 1) * -4;
            }
            self.counter += dx;
            if (self.frameIndices[4] >= 2 && self.frameIndices[3] < 24) {
                self.frameIndices[3] += 6;
            } else if (self.frameIndices[4] <= 1 && self.frameIndices[3] > 0) {
                self.frameIndices[3] -= 6;
            }
            dy = Math.max(self.extraFlags * 12 - self.frameIndices[3], 0);
            self.velX = (self.frameIndices[0] + cos(self.counter) * dy) - self.posX;
            self.velY = (self.frameIndices[1] + sin(self.counter) * dy) - self.posY;
            self.advance();
            break;
        }

        if (self.health == 0) {
            if (self.extraFlags == 5) {
                Sprite head = self;
                while (head.linkNext != null) {
                    head = head.linkNext;
                }
                while (head.linkPrev != null) {
                    head.health = 0;
                    head = head.linkPrev;
                }
                GameSave.addScore(200);
            }
            if ((self.extraFlags & 1) == 0) {
                EnemySprite.spawn(9, 0x7B, self.posX >> 8,
                    self.posY >> 8, self.facing, 0, 7340032);
            }
            return false;
        }
        return true;
    }
}
