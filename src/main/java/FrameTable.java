/*
 * Animation frames of every object type, by the type ids of LayoutSpecTable: row 0 is the sheet
 * rectangle {x, y, w, h} (empty for the whole image), each next row a sequence {ticks per frame,
 * cell, cell, ...}.
 */
public final class FrameTable {
   private static final int[] S = {0, 0};
   private static final int[] A2 = {2, 0, 1};
   private static final int[] A4 = {2, 0, 1, 2, 3};
   private static final int[] W4 = {1, 0, 1, 2, 3};
   private static final int[] A6 = {2, 0, 1, 2, 3, 4, 5};
   private static final int[] F6 = {0, 0, 1, 2, 3, 4, 5};
   private static final int[] F8 = {0, 0, 1, 2, 3, 4, 5, 6, 7};
   private static final int[] F10 = {0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
   private static final int[] F12 = {0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
   // the player forms: 0 idle, 1 idle pushed, 2 falling, 3 walk, 4-7 jump, 8-9 crouch, 10 climb,
   // 11-15 shoot, 16 victory, 17 burst or hurt, 18 death or change of form
   private static final int[][] FORM = {{},
         {2, 0, 1, 2}, A2, {1, 0}, W4, {1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0},
         F6, {1, 0, 1}, {1, 0, 1}, {1, 0, 1}, {1, 0, 1}, {1, 0, 1}, {3, 0, 1, 2, 3}, A4, A6};

   protected static int[][][] frames = new int[][][]{
      FORM, // 0 Character forms (1 also the partner)
      FORM, // 1
      FORM, // 2
      FORM, // 3
      FORM, // 4
      {{}, A4, A4, W4, A4, A4}, // 5 Swooper
      {{}, A4, W4, A4, A4, A4, A4, {1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13}}, // 6 BossEnemy2
      {{}, A4, A4, A4, A4}, // 7 WanderingSprite
      {{}, W4, W4, A4, A4, A4, A4, A4}, // 8 ShooterSprite2
      {{}, S}, // 9 Hopper2 body links (drawn from a 15 x 3 cell sheet)
      {{}, A4, A4, A4, A4, A4, A4, A4, A4, A4}, // 10 Monster2
      {{}, A4, A4, A4, A4, A4, A4, A4, A4, A4}, // 11 ScriptedWalker
      {{}, W4}, // 12 TurretSprite
      {{}, {0, 0, 1, 2}, {0, 1}, {0, 2}}, // 13 PatrolSprite
      {{}, A4, A4, A4, A4, A4, A4, A4, A4, A4}, // 14 Enemy
      {{}, A4, A4}, // 15 BossEnemy
      {{}, W4, A4}, // 16 TurretEnemy
      {{}, S, {0, 1}}, // 17 ShooterEnemy
      {{}, S, {0, 1}, A4}, // 18 SpriteObject: treasure box
      {{}, A4, A4, A4, A4, A4}, // 19 SpriteObject: curse monster
      {{}, A4, A4, A4, A4, A4, A4, A4, A4, A4}, // 20 BossSprite4 body
      {{}, S, {0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5}, {0, 6}, {0, 7}, {0, 8}, {0, 9}, {0, 10}, {0, 11}, {0, 12}, {0, 13}, {0, 14}, {0, 15}}, // 21 BossSprite4 arm, four sheets of 4 cells
      {{}, A6, A6}, // 22 BossSprite4
      {{}, A4, A6, A6}, // 23 BossSprite4 legs (stand, walk left, walk right; cells 0-5: bob offsets)
      {{}, A4}, // 24
      {{}, S}, // 25 BossSprite4 controller
      {{}, A4, A4, A4, A4, A4, A4, A4, A4}, // 26 BossEnemy
      {{}, A4, A4, A4}, // 27 BossSprite2 wheel
      {{}, A4, A4, A4, A4, A4}, // 28 BossSprite2 drive
      {{}, A4, A4, A4}, // 29 BossSprite2 segments (replay the wheel sequences)
      {{}, S}, // 30 BossSprite2 controller
      {{}, W4}, // 31 Shooter
      {{}, S}, // 32 EnemyUnit spawner
      {{}, A4, A4, A4, A4}, // 33 EnemyUnit core
      {{}, A4, A4}, // 34 EnemyUnit shards
      {{}, {0, 0, 1, 2}, {0, 1}, {0, 2}}, // 35 SpawnerSprite
      {{}, {0, 0, 1, 2}, {0, 1}, {0, 2}}, // 36
      {{}, A4, A4, A4, A4, A6}, // 37 BossSprite3
      {{}, A4, A4}, // 38 OrbitSprite
      {{}, A4, A4, A4}, // 39 Hopper2 head
      {{}, A4, A4, A4, A4, A6}, // 40 BossSprite3
      {{}, A4, A4}, // 41 ShooterSprite
      {{}, A4, A4, A4, A4, A4, A4, A4, A4, A4}, // 42 WormEnemy
      {{}, A4, A4, A4, A4, A4, A4, A4, A4, A4}, // 43
      {{}, A4, A4}, // 44 StalkerEnemy
      {{}, {0, 0, 1, 2}, {0, 1}, {0, 2}}, // 45 Hopper
      {{}, A4, A4}, // 46 SwoopEnemy
      {{}, S, {0, 1}, {0, 2}, {0, 3}, {0, 4}}, // 47 PatrolUnit head
      {{}, S, {0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5}, {0, 6}, {0, 7}, {0, 8}, {0, 9}, {0, 10}, {0, 11}, {0, 12}}, // 48 PatrolUnit body
      {{}, A4, A4}, // 49 BossSprite
      {{}, A4, A4}, // 50 BossSprite tornado
      {{}, A4, A4, A4, A4, A4}, // 51 BossSprite
      {{}, A4, A4, A4, A4, A4}, // 52
      {{}, W4}, // 53
      {{}, A4, A4, W4, A4, A4}, // 54 Swooper
      {{}, A4, S, A4, A4, A4, A4, A4, A4, A4}, // 55 Monster2 (seq 1 a still: the patrollers held back in loop 1 leave at once)
      {{}, W4}, // 56 TurretSprite
      {{}, A4, A4, A4, A4, A4, A4, A4, A4, A4}, // 57 Enemy
      {{}, W4}, // 58 Shooter
      {{}, S}, // 59 EnemyUnit spawner
      {{}, A4, A4, A4, A4}, // 60 EnemyUnit core
      {{}, A4, A4}, // 61 EnemyUnit shards
      {{}, S}, // 62 ChainWorm controller
      {{}, A4}, // 63 ChainWorm head
      {{}, A4, A4, A4}, // 64 ChainWorm segments
      {{}, A4, A4, A4, A4}, // 65 ChainWorm marker
      {{}, A4, A4, A4, A4}, // 66 BulletSprite
      {{}, F8, {0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5}, {0, 6}, {0, 7}}, // 67
      {{}, A4, A4, A4, A4, A4, A4, A4, A4, A4, A4}, // 68
      {{}, {0, 0, 1, 2, 3, 4}, {0, 1}, {0, 2}, {0, 3}, {0, 4}}, // 69
      {{}, {0, 0, 1}, {0, 1}}, // 70
      {{}, S}, // 71
      {{}, S}, // 72
      {{}, A4, A4}, // 73 SwoopEnemy
      {{}, A4, A4, A4, A4, A4, A4, A4, A4, A4}, // 74 TwinTowerUnit head
      {{}, S, {0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5}, {0, 6}, {0, 7}, {0, 8}, {0, 9}, {0, 10}, {0, 11}, {0, 12}, {0, 13}, {0, 14}}, // 75 TwinTowerUnit neck, four sheets of 4 cells
      {{}, S}, // 76 TwinTowerUnit tower, four sheets of 4 cells
      {{}, A4}, // 77 SerpentBoss
      {{}, A4}, // 78 SerpentBoss body
      {{}, A4}, // 79 SerpentBoss
      {{}, A4, A4}, // 80
      {{}, A4}, // 81
      {{}, A4}, // 82
      {{}, A4, A4}, // 83
      {{}, W4}, // 84 Monster: player shots
      {{}, W4}, // 85
      {{}, W4, W4}, // 86 Monster
      {{}, W4, A4}, // 87
      {{}, W4}, // 88
      {{}, {1, 0, 1}, {1, 0, 1}, {1, 0, 1}}, // 89
      {{}, {1, 0, 1, 2, 3, 4, 5}}, // 90
      {{}, A4}, // 91 Monster: flames
      {{}, A4, A4}, // 92 Monster: bursts
      {{}, A4, A4, A4, A4, A4}, // 93 Monster
      {{}, W4, F8}, // 94
      {{}, A6}, // 95
      {{}, F8, F8, F8, F8}, // 96
      {{}, A6}, // 97
      {{}, W4}, // 98 Monster: enemy shots
      {{}, A4, A4}, // 99
      {{}, W4}, // 100
      {{}, W4}, // 101
      {{}, W4}, // 102
      {{}, W4}, // 103
      {{}, W4}, // 104
      {{}, W4}, // 105
      {{}, W4}, // 106
      {{}, W4}, // 107
      {{}, W4}, // 108
      {{}, A4, A4}, // 109
      {{}, W4}, // 110
      {{}, W4}, // 111
      {{}, W4}, // 112
      {{}, W4}, // 113
      {{}, W4}, // 114
      {{}, W4, W4, W4, W4, W4, W4, W4, W4, W4}, // 115
      {{}, A4, A4}, // 116
      {{}, W4}, // 117
      {{}, W4}, // 118
      {{}, W4}, // 119
      {{}, W4}, // 120 EnemySprite: effects
      {{}, W4}, // 121
      {{}, W4}, // 122
      {{}, W4}, // 123
      {{}, W4}, // 124
      {{}, W4}, // 125
      {{}, S, {0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5}, {0, 6}, {0, 7}, {0, 8}, {0, 9}, {0, 10}, {0, 11}}, // 126 EnemySprite: armour pieces
      {{}, W4}, // 127 EnemySprite: effects
      {{}, W4}, // 128
      {{}, W4}, // 129
      {{}, W4}, // 130
      {{}, {1, 0, 1, 2, 3, 4, 5, 6, 7}}, // 131 EnemySprite: form-1 overlay
      {{}, W4}, // 132 EnemySprite: effects
      {{}, W4}, // 133
      {{}, W4}, // 134
      {{}, W4}, // 135
      {{}, W4}, // 136
      {{}, A2, A4}, // 137 EnemySprite: items
      {{}, A2, A4}, // 138
      {{}, A2, A4}, // 139
      {{}, W4}, // 140 EnemySprite: goal
      {{}, W4}, // 141 EnemySprite: drop carrier
      {{}, A2}, // 142 EnemySprite: weapons
      {{}, A2}, // 143
      {{}, A2}, // 144
      {{}, A2}, // 145
      {{}, A2}, // 146
      {{}, A2}, // 147
      {{}, A2, A4}, // 148 EnemySprite: special weapon
      {{}, A2}, // 149 EnemySprite: armour
      {{}, A2}, // 150
      {{}, A4, A4}, // 151 IntroScene
      {{}, S}, // 152 ColumnDropper
      {{}, S, {0, 1}}, // 153 SpriteObject
      {{}, S, A4}, // 154 Trigger: doors
      {{}, S}, // 155 SpriteObject
      {{}, S}, // 156
      {{}, S}, // 157
      {{}, S}, // 158
      {{}, S, A4}, // 159 BreakerSprite
      {{}, {0, 0, 1, 2}, A4}, // 160 TileGrabber
      {{}, S, {0, 1}}, // 161 SpriteObject
      {{}, S, {0, 1}}, // 162
      {{}, S}, // 163
      {{}, S, {0, 1}, {0, 2}}, // 164 PatrolSprite2
      {{}, S, {0, 1}}, // 165 SpriteObject
      {{}, S}, // 166
      {{}, S, {0, 1}}, // 167
      {{}, F10, F10, F10, {0, 0, 1, 2, 3}, {0, 0, 1, 2, 3}}, // 168 Conveyor (frame widths 12, 48 and 96)
      {{}, S, A4}, // 169 Trigger: doors
      {{}, S}, // 170 SpriteObject
      {{}, S}, // 171 ChainSprite
      {{}, F6, F6, F6, F6}, // 172 Attacker
      {{}, S}, // 173 Blinker
      {{}, S}, // 174 SwayingPlatform
      {{}, S}, // 175 ChaserSprite
      {{}, S}, // 176 Pickup
      {{}, S}, // 177 Sensor
      {{}, A4, A4}, // 178 Chaser
      {{}, S, A4}, // 179 Trigger: doors
      {{}, S}, // 180 SpriteObject
      {{}, S, {0, 1}}, // 181
      {{}, S}, // 182
      {{}, S}, // 183 AmbushTrigger
      {{}, S}, // 184 WormSprite (draws the frameK..frameR sheets)
      {{}, S}, // 185 Sensor
      {{}, S}, // 186 SpriteObject
      {{}, S}, // 187
      {{}, S}, // 188
      {{}, S}, // 189
      {{}, F12, F12, F12, F12, F12, F12}, // 190 BurstEffect (12 wall tiles)
      {{}, S}, // 191 CarrierSprite
      {{}, S}, // 192 SlideSprite
      {{}, S}, // 193 BarrierSprite
      {{}, S}, // 194
      {{}, S}, // 195
      {{}, S, {0, 1}, {0, 2}, A4}, // 196 SegmentedSprite
      {{}, S, {0, 1}, {0, 2}, A4}, // 197
      {{}, S, A4}, // 198 Trigger: doors
      {{}, S, A4}, // 199
      {{}, A6}, // 200 Fader
      {{}, S}, // 201 SpriteObject
      {{}, S} // 202
   };
}
