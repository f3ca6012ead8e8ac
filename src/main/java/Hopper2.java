/*
 * Drives a creature made of one head sprite (type 39) and a chain of type 9 segments linked
 * through linkPrev and linkNext. The head picks a spot beside the player and waits. It then runs
 * an extend, hold and retract cycle, copying each phase into every segment's timer through
 * propagateState. Each segment places itself at _radius from its predecessor along _angle.
 * Segments extend tail-first and retract head-first, while the head sweeps its angle in pulse.
 * Hits on vulnerable segments are charged to the sprite at the front of the chain.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hopper2 extends SpriteObject
{
	/**
	 * Direction in units where 65536 is a full turn; only the top four bits reach the position,
	 * giving 16 directions.
	 */
	private int _angle;
	private int _targetAngle;
	/**
	 * Frames pulse waits before its next angle step, reloaded to 0..3 after each step.
	 */
	private int _pauseTimer;
	/**
	 * Distance from the previous link: 0 when retracted and 6 when fully extended. It scales the
	 * cos/sin offset.
	 */
	private int _radius;
	/**
	 * Sweep direction for pulse: 0 raises _angle, 1 lowers it.
	 */
	private int _direction;
	/**
	 * 1 makes a link ease its angle and take part in extension. 0 makes it snap to its
	 * predecessor's angle and keep radius 0.
	 */
	private int _smoothing;
	/**
	 * Its low bit picks whether the head appears right (0) or left (1) of the player.
	 */
	private int _side;

	/**
	 * Count of heads that built a chain. From the third head on, the head starts in phase 6, where
	 * updateState returns false.
	 */
	protected static int _attempts = 0;

	/**
	 * Graphics.TOP | Graphics.LEFT, matching the top-left corner passed to drawRegion.
	 */
	private static int _anchor = 20;

	public Hopper2(int spriteType, int slot, Image image)
	{
		super(spriteType, slot, image);
	}

	public final void initState()
	{
		switch (type)
		{
			case 9:
				timer = 0;
				flags &= ~0x112;
				stateFlags |= 2;
				_angle = 0;
				_radius = 0;
				// extraFlags 3 to 8 make a segment hittable with a 20x20 box. Other values set
				// health to -1, which makes updateState skip damage handling.
				switch (extraFlags)
				{
					default:
						hitEffectKind = 10;
						health = -1;
						break;

					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
						hitEffectKind = 9;
						health = 65535;
						hitboxX = 20;
						hitboxY = 20;
						break;
				}
				break;

			case 39:
				int extras[] = {
						1, 1, 6, 3, 5, 1, 1, 8, 4, 7, 2, 2, 9
				};
				stateFlags |= 2;
				flags &= ~0x10;
				flags &= ~0x100;
				if (_attempts >= 2)
					timer = 6;
				else
				{
					resetChain();
					spawnChain(9, 13, extras);
					timer = 0;
					propagateState(0);
					stateFlags |= 2;
					_attempts++;
					_side = extraFlags;
				}
				break;
		}
	}

	public final boolean updateState()
	{
label0:
		{
			boolean nextExtended = false;
			boolean prevRetracted = false;
			Hopper2 linked = null;
			Sprite head = null;
			switch (type)
			{
				default:
					break label0;

				case 9:
					// A struck segment resets its own health and subtracts the attacker's damage
					// from the front sprite. That health is clamped at 0 so the head's health <= 0
					// check fires.
					if ((stateFlags & 1) != 0 && health != -1)
					{
						health = 255;
						linked = this;
						head = this;
						// walk back to the head of the chain
						do
						{
							if (head.linkPrev == null)
							{
								break;
							}
							head = head.linkPrev;
						} while (true);
						int headHealth = head.health;
						int remaining = head.health = headHealth - linked.target.damage;
						if (remaining < 0)
						{
							head.health = 0;
						}
						clearTarget();
					}
					// Bit 0x100 is the one the head passes as 256 to setChainFlags when its health
					// runs out. Each segment then hides, zeroes its geometry and waits in phase 7.
					if ((stateFlags & 0x100) != 0)
					{
						if (extraFlags == 3 || extraFlags == 4)
						{
							EnemySprite.spawn(9, 133, posX >> 8, posY >> 8, 8, 0, 0x700000);
						}
						stateFlags &= 0xfffffeff;
						stateFlags |= 2;
						flags &= ~0x10;
						timer = 7;
						_angle = 0;
						_radius = 0;
					}
					// Segment phases follow the head: 0-2 only trail, 3 extends, 4 holds while
					// easing angles, and 5 retracts.
					switch (timer)
					{
						case 0:
						case 1:
						case 2:
							updatePosition();
							break;

						case 3:
							// Extension runs from the tail forward. A link grows only when it is
							// last or its next link is already at 6. It grows by 5 and is then
							// clamped, so 0 goes to 5 and then 6.
							if (linkNext == null)
							{
								nextExtended = true;
							}
							else if (((Hopper2) linkNext)._radius == 6)
							{
								nextExtended = true;
							}
							if (nextExtended && _smoothing == 1)
							{
								_radius += 5;
								if (_radius >= 6)
								{
									_radius = 6;
								}
							}
							if (_radius != 0)
							{
								flags |= 0x10;
							}
							updatePosition();
							break;

						case 4:
							smoothAngle();
							updatePosition();
							break;

						case 5:
							// Retraction mirrors phase 3 from the head backward: a link shrinks
							// only once its predecessor is back at 0, e.g. 6 to 1 to 0.
							if (linkPrev == null)
							{
								prevRetracted = true;
							}
							else if (((Hopper2) linkPrev)._radius == 0)
							{
								prevRetracted = true;
							}
							if (prevRetracted)
							{
								_radius -= 5;
								if (_radius <= 0)
								{
									_radius = 0;
								}
							}
							if (_radius == 0)
							{
								flags &= ~0x10;
							}
							smoothAngle();
							updatePosition();
							break;
					}
					break;

				case 39:
					// On death the head scores, marks the chain and spawns an effect 20 px above
					// itself. Phase 7 then resets everything to phase 0 for another appearance.
					if (health <= 0)
					{
						GameSave.addScore(200);
						setChainFlags(1, 1, 256);
						EnemySprite.spawn(9, 133, posX >> 8, (posY >> 8) - 20, 8, 0, 0x700000);
						timer = 7;
						stateFlags |= 2;
						flags &= ~0x10;
						health = GameSave.level == 0 ? LayoutSpecTable.specs[type][0] : 3;
					}
					switch (timer)
					{
						case 6:
							return false;

						default:
							break label0;

						case 7:
							timer = 0;
							propagateState(0);
							break label0;

						case 0:
							health = LayoutSpecTable.specs[type][0] + GameSave.level;
							extraFlags = (GameWorld.random(1) & 1) == 0 ? 0 : 1;

							int smoothLinks;
							int toSmooth;
							int offset;
							// walk to the tail of the chain
							for (linked = ((Hopper2) linkNext); linked.linkNext != null; linked = ((Hopper2) linked.linkNext))
							{
							}
							smoothLinks = extraFlags == 0 ? 7 : 13;
							toSmooth = smoothLinks;
							// the last smoothLinks links follow smoothly, the rest snap
							do
							{
								if (toSmooth > 0)
								{
									linked._smoothing = 1;
								}
								else
								{
									linked._smoothing = 0;
								}
								toSmooth--;
								if (linked.linkPrev == null)
								{
									break;
								}
								linked = ((Hopper2) linked.linkPrev);
							} while (true);

							flags |= 2;
							flags &= ~0x10;
							// Wait before moving on: 15..30 frames on level 0, otherwise 0..15.
							counter = GameSave.level == 0 ? 15 + (GameWorld.random(1) & 0xf) : GameWorld.random(1) & 0xf;
							// Positions carry 8 fraction bits, so the 32..63 px offset is shifted
							// by 8, and 7680 is 30 px above the player.
							offset = 32 + (GameWorld.random(1) & 0x1f);
							if ((_side & 1) == 0)
							{
								posX = GameWorld.player.posX + (offset << 8);
							}
							else
							{
								posX = GameWorld.player.posX - (offset << 8);
							}
							posY = GameWorld.player.posY - 7680;
							layer = GameWorld.random(1) & 1;
							// If the x position is outside 2750..3440 px or y is above 150 px, the
							// head stays in phase 0 and rolls again next frame.
							if (posX < (2750 << 8) || posX > (3440 << 8) || posY < 38400)
							{
								break label0;
							}
							timer = 1;
							propagateState(1);
							int angleSteps[] = {
									3072, 3072, 3072, 3072, 3072, 3072, 3072, -3072, -3072, -3072,
									3072, 3072, -3072
							};
							// The head points at 57344 (facing 14) toward a player on its right,
							// else at 40960 (facing 10). Each link then bends 3072 from its
							// predecessor, e.g. the first link gets 57344 - 3072 = 54272.
							_angle = GameWorld.player.posX >= posX ? 57344 : 40960;
							facing = ((_angle >> 8) & 0xff) >> 4;
							_direction = GameWorld.player.posX >= posX ? 1 : 0;
							int step = 0;
							Hopper2 link = (Hopper2) linkNext;
							do
							{
								if (GameWorld.player.posX >= posX)
								{
									link._angle = ((Hopper2) (link.linkPrev))._angle - angleSteps[step];
								}
								else
								{
									link._angle = ((Hopper2) (link.linkPrev))._angle + angleSteps[step];
								}
								link._targetAngle = link._angle;
								link.facing = ((link._angle >> 8) & 0xff) >> 4;
								step++;
								if (link.linkNext == null)
								{
									break;
								}
								link = (Hopper2) link.linkNext;
							} while (true);
							break label0;

						case 1:
							counter--;
							if (counter < 0)
							{
								counter = -1;
								advance();
								// Once stateFlags bit 8 is set, the head shows itself, moves 6 px
								// down and enters phase 2. Passing y 430 px (0x1ae00) without that
								// bit restarts phase 0.
								if ((stateFlags & 8) != 0)
								{
									_pauseTimer = 0;
									flags &= ~2;
									flags |= 0x10;
									posY += 1536;
									renderer.setSequence(0);
									timer = 2;
									propagateState(2);
									break label0;
								}
								if (posY >= 0x1ae00)
								{
									timer = 0;
									propagateState(0);
								}
							}
							break label0;

						case 2:
							if (renderer.isLastFrame())
							{
								renderer.setSequence(1);
								timer = 3;
								propagateState(3);
								setChainFlags(1, 0, 2);
							}
							break label0;

						case 3:
							// Phase 3 holds until every smoothing link reaches radius 6. Phase 4
							// then lasts 25 updates as counter runs 23 down to -1.
							if (linksAtRadius(6))
							{
								timer = 4;
								propagateState(4);
								counter = 24;
							}
							pulse();
							break label0;

						case 4:
							counter--;
							if (counter < 0)
							{
								renderer.setSequence(2);
								timer = 5;
								propagateState(5);
							}
							pulse();
							break label0;

						case 5:
							if (linksAtRadius(0))
							{
								setChainFlags(1, 1, 2);
								timer = 0;
								propagateState(0);
							}
							pulse();
							break label0;
					}
			}
		}
		return true;
	}

	private void pulse()
	{
		// From 57344 going down, the angle runs 49152, 40960, 32768, then 24576 clamps to 32768
		// and flips direction. Each end value is therefore held for one extra step.
		if (_pauseTimer > 0)
		{
			_pauseTimer--;
			return;
		}
		if (_direction == 0)
		{
			_angle += 8192;
			if (_angle > 65536)
			{
				_angle = 65536;
				_direction = 1;
			}
		}
		else
		if (_direction == 1)
		{
			_angle -= 8192;
			if (_angle < 32768)
			{
				_angle = 32768;
				_direction = 0;
			}
		}
		_pauseTimer = GameWorld.random(1) & 3;
	}

	private void smoothAngle()
	{
		// The target is refreshed only on even frames, so each link lags the one before it and the
		// chain bends as the head sweeps.
		if ((GameWorld.frameCount & 1) == 0)
		{
			_targetAngle = ((Hopper2) linkPrev)._angle;
		}
		if (_smoothing == 0)
		{
			_angle = _targetAngle;
			return;
		}
		// Smoothing links close half the gap per call: 40960 toward 49152 becomes 45056, then
		// 47104.
		if (_angle > _targetAngle)
		{
			_angle -= Math.abs((_angle - _targetAngle) / 2);
			if (_angle <= _targetAngle)
			{
				_angle = _targetAngle;
			}
		}
		else
		if (_angle < _targetAngle)
		{
			_angle += Math.abs((_angle - _targetAngle) / 2);
			if (_angle >= _targetAngle)
			{
				_angle = _targetAngle;
			}
		}
	}

	private void updatePosition()
	{
		// Example: 57344 gives facing 14, and >> 12 << 4 gives cos/sin index 224 out of a 256-step
		// circle.
		facing = ((_angle >> 8) & 0xff) >> 4;
		int dir = _angle >> 12 << 4;
		posX = linkPrev.posX + cos(dir & 0xff) * _radius;
		posY = linkPrev.posY + sin(dir & 0xff) * _radius;
	}

	// Applies the state to every link that follows this one.
	private void propagateState(int phase)
	{
		// Expects at least one following link, since linkNext is used without a null check.
		Sprite link = linkNext;
		do
		{
			link.timer = phase;
			if (link.linkNext == null)
			{
				break;
			}
			link = link.linkNext;
		} while (true);
	}

	public final void paint(Graphics g)
	{
		if (type == 39)
		{
			paintAt(g, posX, posY, facing);
			return;
		}
		// Segments draw only while flag 0x10 is set, which phases 3 and 5 tie to a non-zero
		// radius.
		if ((flags & 0x10) != 0)
		{
			int facingFrames[] = { 4, 3, 2, 1, 0, 1, 2, 3, 4, 3, 2, 1, 0, 1, 2, 3 };
			int cells[] = { 0, 2, 1, 6, 5, 4, 7, 3, 8, 0 };
			// Each cell is a block of 5 frames in a sheet 3 blocks wide, and facingFrames folds 16
			// facings onto those 5. Example: extraFlags 3 gives cell 6, which is row 2, block 0,
			// and facing 10 adds frame 2.
			int frame = (cells[extraFlags] % 3) * 5 + facingFrames[facing];
			int srcX = frame * LayoutSpecTable.specs[type][1];
			int srcY = (cells[extraFlags] / 3) * LayoutSpecTable.specs[type][2];
			int width = LayoutSpecTable.specs[type][1];
			int height = LayoutSpecTable.specs[type][2];
			System.out.println((new StringBuffer()).append(width).append(":").append(height).toString());
			// Facing quadrants pick Sprite transforms: 0-3 TRANS_MIRROR_ROT180, 4-7 TRANS_ROT180,
			// 8-11 TRANS_MIRROR, 12-15 none.
			int transform = 0;
			if (facing < 0 || facing > 3)
			{
				if (facing < 4 || facing > 7)
				{
					if (facing >= 8 && facing <= 11)
					{
						transform = 2;
					}
				} else
				{
					transform = 3;
				}
			} else
			{
				transform = 1;
			}
			g.drawRegion(image, srcX, srcY, width, height, transform, (posX >> 8) - width / 2 - GameWorld.camera.cameraX, (posY >> 8) - height / 2 - GameWorld.camera.cameraY + 41, _anchor);
		}
	}

	// True when every following smoothing link has reached the given radius.
	private boolean linksAtRadius(int radius)
	{
		// Links with smoothing 0 never extend, so only smoothing links are checked. linkNext must
		// not be null.
		Hopper2 link = (Hopper2) (linkNext);
		do
		{
			if (link._smoothing == 1 && link._radius != radius)
			{
				return false;
			}
			if (link.linkNext == null)
			{
				return true;
			}
			link = (Hopper2) (link.linkNext);
		} while (true);
	}

}
