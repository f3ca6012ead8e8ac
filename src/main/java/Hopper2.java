import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hopper2 extends SpriteObject
{
	private int _angle;
	private int _targetAngle;
	private int _pauseTimer;
	private int _radius;
	private int _direction;
	private int _smoothing;
	private int _facing4;

	protected static int _attempts = 0;

	private static int _anchor = 20;

	public Hopper2(int x, int y, Image image)
	{
		super(x, y, image);
	}

	public final void initState()
	{
		Hopper2 hopper = this;
		switch (hopper.type)
		{
			case 9:
				hopper.timer = 0;
				hopper.flags &= ~0x112;
				hopper.stateFlags |= 2;
				hopper._angle = 0;
				hopper._radius = 0;
				switch (hopper.extraFlags)
				{
					default:
						hopper.hitEffectKind = 10;
						hopper.health = -1;
						break;

					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
						hopper.hitEffectKind = 9;
						hopper.health = 65535;
						hopper.hitboxX = 20;
						hopper.hitboxY = 20;
						break;
				}
				break;

			case 39:
				int as[] = {
						1, 1, 6, 3, 5, 1, 1, 8, 4, 7, 2, 2, 9
				};
				hopper.stateFlags |= 2;
				hopper.flags &= ~0x10;
				hopper.flags &= ~0x100;
				if (_attempts >= 2)
					hopper.timer = 6;
				else
				{
					resetChain();
					hopper.spawnChain(9, 13, as);
					hopper.timer = 0;
					hopper.propagateState(0);
					hopper.stateFlags |= 2;
					_attempts++;
					hopper._facing4 = hopper.extraFlags;
				}
				break;
		}
	}

	public final boolean updateState()
	{
label0:
		{
			Hopper2 hopper = this;
			boolean flag = false;
			boolean flag1 = false;
			Hopper2 linked = null;
			Sprite prevLinked = null;
			switch (hopper.type)
			{
				default:
					break label0;

				case 9:
					if ((hopper.stateFlags & 1) != 0 && hopper.health != -1)
					{
						hopper.health = 255;
						linked = hopper;
						prevLinked = hopper;
						// walk back to the head of the chain
						do
						{
							if (prevLinked.linkPrev == null)
							{
								break;
							}
							prevLinked = prevLinked.linkPrev;
						} while (true);
						int i7 = prevLinked.health;
						int k7 = prevLinked.health = i7 - linked.target.damage;
						if (k7 < 0)
						{
							prevLinked.health = 0;
						}
						hopper.clearTarget();
					}
					if ((hopper.stateFlags & 0x100) != 0)
					{
						if (hopper.extraFlags == 3 || hopper.extraFlags == 4)
						{
							int j4 = hopper.posX;
							int l7 = hopper.posY;
							EnemySprite.spawn(9, 133, j4 >> 8, l7 >> 8, 8, 0, 0x700000);
						}
						hopper.stateFlags &= 0xfffffeff;
						hopper.stateFlags |= 2;
						hopper.flags &= ~0x10;
						hopper.timer = 7;
						hopper._angle = 0;
						hopper._radius = 0;
					}
					switch (hopper.timer)
					{
						case 0:
						case 1:
						case 2:
							hopper.updatePosition();
							break;

						case 3:
							if (hopper.linkNext == null)
							{
								flag = true;
							}
							else if (((Hopper2) hopper.linkNext)._radius == 6)
							{
								flag = true;
							}
							if (flag && hopper._smoothing == 1)
							{
								hopper._radius += 5;
								if (hopper._radius >= 6)
								{
									hopper._radius = 6;
								}
							}
							if (hopper._radius != 0)
							{
								hopper.flags |= 0x10;
							}
							hopper.updatePosition();
							break;

						case 4:
							hopper.smoothAngle();
							hopper.updatePosition();
							break;

						case 5:
							if (hopper.linkPrev == null)
							{
								flag1 = true;
							}
							else if (((Hopper2) hopper.linkPrev)._radius == 0)
							{
								flag1 = true;
							}
							if (flag1)
							{
								hopper._radius -= 5;
								if (hopper._radius <= 0)
								{
									hopper._radius = 0;
								}
							}
							if (hopper._radius == 0)
							{
								hopper.flags &= ~0x10;
							}
							hopper.smoothAngle();
							hopper.updatePosition();
							break;
					}
					break;

				case 39:
					if (hopper.health <= 0)
					{
						GameSave.addScore(200);
						hopper.setChainFlags(1, 1, 256);
						int l4 = hopper.posX;
						int i8 = hopper.posY;
						EnemySprite.spawn(9, 133, l4 >> 8, (i8 >> 8) - 20, 8, 0, 0x700000);
						hopper.timer = 7;
						hopper.stateFlags |= 2;
						hopper.flags &= ~0x10;
						hopper.health = GameSave.level == 0 ? LayoutSpecTable.specs[hopper.type][0] : 3;
					}
					switch (hopper.timer)
					{
						case 6:
							return false;

						default:
							break label0;

						case 7:
							hopper.timer = 0;
							hopper.propagateState(0);
							break label0;

						case 0:
							int i2;
							hopper.health = LayoutSpecTable.specs[hopper.type][0] + GameSave.level;
							i2 = (GameWorld.random(1) & 1) == 0 ? 0 : 1;
							hopper.extraFlags = i2;

							int k4;
							int k8;
							int l8;
							// walk to the tail of the chain
							for (linked = ((Hopper2) hopper.linkNext); linked.linkNext != null; linked = ((Hopper2) linked.linkNext))
							{
							}
							k4 = hopper.extraFlags == 0 ? 7 : 13;
							k8 = k4;
							// the last k4 links follow smoothly, the rest snap
							do
							{
								if (k8 > 0)
								{
									linked._smoothing = 1;
								}
								else
								{
									linked._smoothing = 0;
								}
								k8--;
								if (linked.linkPrev == null)
								{
									break;
								}
								linked = ((Hopper2) linked.linkPrev);
							} while (true);

							hopper.flags |= 2;
							hopper.flags &= ~0x10;
							hopper.counter = GameSave.level == 0 ? 15 + (GameWorld.random(1) & 0xf) : GameWorld.random(1) & 0xf;
							l8 = 32 + (GameWorld.random(1) & 0x1f);
							if ((hopper._facing4 & 1) == 0)
							{
								hopper.posX = GameWorld.player.posX + (l8 << 8);
							}
							else
							{
								hopper.posX = GameWorld.player.posX - (l8 << 8);
							}
							hopper.posY = GameWorld.player.posY - 7680;
							hopper.layer = GameWorld.random(1) & 1;
							if (hopper.posX < (2750 << 8) || hopper.posX > (3440 << 8) || hopper.posY < 38400)
							{
								break label0;
							}
							hopper.timer = 1;
							hopper.propagateState(1);
							int ai[] = {
									3072, 3072, 3072, 3072, 3072, 3072, 3072, -3072, -3072, -3072,
									3072, 3072, -3072
							};
							hopper._angle = GameWorld.player.posX >= hopper.posX ? 57344 : 40960;
							hopper.facing = ((hopper._angle >> 8) & 0xff) >> 4;
							hopper._direction = GameWorld.player.posX >= hopper.posX ? 1 : 0;
							int j7 = 0;
							Hopper2 link1 = (Hopper2) hopper.linkNext;
							do
							{
								if (GameWorld.player.posX >= hopper.posX)
								{
									link1._angle = ((Hopper2) (link1.linkPrev))._angle - ai[j7];
								}
								else
								{
									link1._angle = ((Hopper2) (link1.linkPrev))._angle + ai[j7];
								}
								link1._targetAngle = link1._angle;
								link1.facing = ((link1._angle >> 8) & 0xff) >> 4;
								j7++;
								if (link1.linkNext == null)
								{
									break;
								}
								link1 = (Hopper2) link1.linkNext;
							} while (true);
							break label0;

						case 1:
							hopper.counter--;
							if (hopper.counter < 0)
							{
								hopper.counter = -1;
								hopper.advance();
								if ((hopper.stateFlags & 8) != 0)
								{
									hopper._pauseTimer = 0;
									hopper.flags &= ~2;
									hopper.flags |= 0x10;
									hopper.posY += 1536;
									hopper.renderer.setSequence(0);
									hopper.timer = 2;
									hopper.propagateState(2);
									break label0;
								}
								if (hopper.posY >= 0x1ae00)
								{
									hopper.timer = 0;
									hopper.propagateState(0);
								}
							}
							break label0;

						case 2:
							if (hopper.renderer.isLastFrame())
							{
								hopper.renderer.setSequence(1);
								hopper.timer = 3;
								hopper.propagateState(3);
								hopper.setChainFlags(1, 0, 2);
							}
							break label0;

						case 3:
							if (hopper.findLink(6))
							{
								hopper.timer = 4;
								hopper.propagateState(4);
								hopper.counter = 24;
							}
							hopper.pulse();
							break label0;

						case 4:
							hopper.counter--;
							if (hopper.counter < 0)
							{
								hopper.renderer.setSequence(2);
								hopper.timer = 5;
								hopper.propagateState(5);
							}
							hopper.pulse();
							break label0;

						case 5:
							if (hopper.findLink(0))
							{
								hopper.setChainFlags(1, 1, 2);
								hopper.timer = 0;
								hopper.propagateState(0);
							}
							hopper.pulse();
							break label0;
					}
			}
		}
		return true;
	}

	private void pulse()
	{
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
		if ((GameWorld.frameCount & 1) == 0)
		{
			_targetAngle = ((Hopper2) linkPrev)._angle;
		}
		if (_smoothing == 0)
		{
			_angle = _targetAngle;
			return;
		}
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
		facing = ((_angle >> 8) & 0xff) >> 4;
		int i = _angle >> 12 << 4;
		posX = linkPrev.posX + cos(i & 0xff) * _radius;
		posY = linkPrev.posY + sin(i & 0xff) * _radius;
	}

	// Applies the state to every link that follows this one.
	private void propagateState(int i)
	{
		Sprite link = linkNext;
		do
		{
			link.timer = i;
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
		int i = posX;
		int j = posY;
		Graphics g1 = g;
		int k = i;
		int l = j;
		Hopper2 link = (this);
		if ((link.flags & 0x10) != 0)
		{
			int ai[] = { 4, 3, 2, 1, 0, 1, 2, 3, 4, 3, 2, 1, 0, 1, 2, 3 };
			int ai1[] = { 0, 2, 1, 6, 5, 4, 7, 3, 8, 0 };
			int i1 = (ai1[link.extraFlags] % 3) * 5 + ai[link.facing];
			int j1 = i1 * LayoutSpecTable.specs[link.type][1];
			int k1 = (ai1[link.extraFlags] / 3) * LayoutSpecTable.specs[link.type][2];
			int l1 = LayoutSpecTable.specs[link.type][1];
			int i2 = LayoutSpecTable.specs[link.type][2];
			System.out.println((new StringBuffer()).append(l1).append(":").append(i2).toString());
			int j2 = 0;
			if (link.facing < 0 || link.facing > 3)
			{
				if (link.facing < 4 || link.facing > 7)
				{
					if (link.facing >= 8 && link.facing <= 11)
					{
						j2 = 2;
					}
				} else
				{
					j2 = 3;
				}
			} else
			{
				j2 = 1;
			}
			g1.drawRegion(link.image, j1, k1, l1, i2, j2, (k >> 8) - l1 / 2 - GameWorld.camera.cameraX, (l >> 8) - i2 / 2 - GameWorld.camera.cameraY + 41, _anchor);
		}
	}

	// True when every following smoothing link has reached the given radius.
	private boolean findLink(int i)
	{
		Hopper2 link1 = (Hopper2) (linkNext);
		do
		{
			if (link1._smoothing == 1 && link1._radius != i)
			{
				return false;
			}
			if (link1.linkNext == null)
			{
				return true;
			}
			link1 = (Hopper2) (link1.linkNext);
		} while (true);
	}

}
