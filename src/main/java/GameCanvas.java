/*
 * Runs the game's frame loop on its own thread at about ten frames a second, and turns key events
 * into a bit mask. Each frame, the current GameWorld screen draws into a shared off-screen image.
 * paint() then adds the soft-key labels and the overlay and copies that image to the display. The
 * merged key mask goes to GameWorld.applyInput, and the screen's update() returns the id of the
 * screen to show next. keyPressed and keyReleased run on the event thread and only set or clear
 * bits in pressedKeys and pendingKeys, which the loop reads once per frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private String[] musicFiles = { "c93.mid", "c94.mid", "c95.mid", "c96.mid", "c97.mid",
			"c98.mid", "c23.mid", "c00.mid", "c01.mid", "c02.mid", "c03.mid",
			"c04.mid", "c05.mid", "c06.mid", "c07.mid", "c08.mid", "c09.mid",
			"c10.mid", "c11.mid", "c12.mid", "c13.mid", "c14.mid", "c15.mid",
			"c16.mid", "c17.mid", "c18.mid", "c19.mid", "c24.mid", "c20.mid",
			"c25.mid", "c26.mid", "c22.mid", "c21.mid", "a00.mid", "a01.mid",
			"a02.mid", "a03.mid", "a04.mid", "a05.mid", "a06.mid", "b00.mid",
			"b01.mid", "b02.mid", "b03.mid", "b04.mid", "b05.mid", "b06.mid",
			"b07.mid", "b08.mid", "b09.mid", "b10.mid", "a90.mid", "a91.mid",
			"a92.mid", "b90.mid", "b92.mid", "b91.mid", "b94.mid", "c91.mid",
			"c90.mid", "c99.mid" };

	/**
	 * Java runs field initialisers in declaration order, so musicFiles above is already assigned
	 * when this player is built.
	 */
	public SoundPlayer soundPlayer = new SoundPlayer(6, musicFiles);
	private static int spareCounter = 0;

  protected static Main midlet = null;

  /**
   * These stay zero until run() reads the canvas size on the game thread; until then the clip that
   * paint() sets on the off-screen image is empty.
   */
  protected static int screenWidth     = 0;
  protected static int screenHeight    = 0;

    /**
     * This is the Graphics of offscreenImage. scene.paint receives it each frame, and paint()
     * copies the image it draws into to the display.
     */
    protected static Graphics offscreenGraphics;

    /**
     * Bit mask of keys held down: keyPressed sets a key's bit and keyReleased clears it. Digits
     * '0' to '9' use bits 0 to 9, '*' bit 10, '#' bit 11, left, up, right and down bits 16 to 19,
     * fire bit 20, and the remapped codes 21 and 22 use bits 21 and 22.
     */
    static int pressedKeys;

    /**
     * Keys pressed since the last frame; run() ORs them into pressedKeys and then zeroes this
     * mask.
     */
    static int pendingKeys;

    private long sleepMillis;

    private long lastFrameTime;
    private int  fpsCounter;

    private long lastSecond;

    private Image offscreenImage;
    /**
     * Stays 0 until the first scene exists, then 1; run() asks the scene to paint only in state 1.
     */
    private static int loopState;

    private GameWorld scene;

    /**
     * Holds the id returned by the last scene update; showNotify restarts the audio at once only
     * while it is 0 or below.
     */
    private int sceneId;

    private Thread gameThread;

    static int spareTicks;

    /**
     * Order matters here: run() starts on the new thread and uses offscreenGraphics, so the buffer
     * is built and cleared before start().
     */
    public GameCanvas( Main owner ) {
		setFullScreenMode(true);
		offscreenImage = Image.createImage(getWidth(), getHeight());
    midlet = owner;
		offscreenGraphics = offscreenImage.getGraphics();
		offscreenGraphics.setColor(0x00000000);
		offscreenGraphics.fillRect(0, 0, 240, 320);
		gameThread = new Thread(this);
		gameThread.start();		
	}

    protected static void stopMusic() {
        GameWorld.stopAudio();
    }

    protected final void showNotify() {
         System.out.println( "Canvas showNotify  in  " );
         // Back from a system pause: the title menu (or the splash before it) has no pause screen,
         // so it plays its music again at once; a stage and the map wait for their pause key.
         if (GameWorld.paused && sceneId <= 0) {
             GameWorld.paused = false;
             GameWorld.resumeAudio();
         }
    }

    /**
     * The platform calls this when the canvas leaves the screen; it marks the game paused and
     * stops the music.
     */
    protected final void hideNotify() {
        GameWorld.paused = true;
        stopMusic();

    }

    /**
     * Sets the pause flag without stopping the music, unlike hideNotify.
     */
    public static void pauseGame() {
        GameWorld.paused = true;
    }

    /**
     * Runs on the event thread through repaint and serviceRepaints. It blanks a 20-pixel strip at
     * y 300, draws both soft-key labels there, lets GameWorld add its overlay once a scene exists,
     * then copies the buffer to the screen.
     */
    public final void paint( Graphics dc ) {
		offscreenGraphics.setColor(0x00000000);
		offscreenGraphics.fillRect(0, 300, 240, 20);
		offscreenGraphics.setColor(0x00FFFFFF);
		offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);
		offscreenGraphics.setColor(0x00808080);
		offscreenGraphics.fillRect(0, 0, screenWidth, 0);
		offscreenGraphics.fillRect(0, 240, screenWidth, 0);
		offscreenGraphics.fillRect(0, 0, 0, screenHeight);
		offscreenGraphics.fillRect(screenWidth, 0, 0, screenHeight);
		offscreenGraphics.setColor(0x00FFFFFF);
		// Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the first label sits in the
		// bottom-left corner and the second is right-aligned at the bottom-right.
		offscreenGraphics.drawString(GameWorld.softkeys[0], 1, 319, 36);
		offscreenGraphics.drawString(GameWorld.softkeys[1], getWidth() - 1, 319, 40);
        // scene is still null during the first frame, before run() builds it.
        if (scene != null) {
        	GameWorld.drawOverlay();
        }
              dc.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

		/**
		 * Game loop that never returns. Each frame it paces, paints, shows the frame, builds the
		 * first scene once, feeds input, updates, and swaps scenes when asked.
		 */
		public final void run() {
		loopState = 0;
		screenWidth = getWidth();
		screenHeight = getHeight();
		while (true) {
			// Run at roughly ten frames per second
			try {
				// Frames start about 100 ms apart: if the last frame's work took 30 ms, the loop
				// sleeps 70 ms; if it took 120 ms, the result is negative and it does not sleep.
				sleepMillis = 100 - (System.currentTimeMillis() - lastFrameTime);
				if (sleepMillis > 0) {
					Thread.sleep(sleepMillis);
				}
			} catch (Exception error) {
				System.out.println(error);
			}
			fpsCounter++;
			// fpsCounter is zeroed whenever the whole-second value of the clock changes.
			if ((System.currentTimeMillis() / 1000) != lastSecond) {
				lastSecond = System.currentTimeMillis() / 1000;
				fpsCounter = 0;
			}
			lastFrameTime = System.currentTimeMillis();
			GameWorld.frameCount++;
			if (loopState == 1) {
				scene.paint(offscreenGraphics);
			}
			repaint();
			// serviceRepaints waits for paint() to finish, so the screen shows this frame before
			// input and update change anything.
			serviceRepaints();
			// The first scene is built after the first repaint, so that frame shows only the black
			// buffer and the soft-key labels.
			if (loopState == 0) {
				GameWorld.stopAudio();
				GameWorld.init(this);
				sceneId = GameWorld.nextScene;
				scene = createScene(sceneId);
				loopState = 1;
			}
			// pendingKeys is merged in and then zeroed, and the soft-key bits are removed after
			// applyInput. So a soft-key bit reaches applyInput only on the first frame after its
			// press.
			pressedKeys |= pendingKeys;
			pendingKeys = 0;
			// OR followed by XOR clears a bit whether or not it was set, for example 0x00200002
			// becomes 0x00000002.
			GameWorld.applyInput(pressedKeys);
			// Soft-key bits only last for a single frame
			pressedKeys |= 0x00200000;
			pressedKeys ^= 0x00200000;
			pressedKeys |= 0x00400000;
			pressedKeys ^= 0x00400000;
			// update() returns an id; if it differs from the scene's targetScene, the scene is
			// unloaded and createScene builds the new one.
			sceneId = scene.update();
			if (scene.targetScene != sceneId) {
				scene.unload();
				scene = createScene(sceneId);
			}
			System.gc();
		}
	}

	/**
	 * Maps an id to a new screen and starts it: -1 splash, 0 title menu, 1 IntroScene2, 2 game
	 * over. Callers must pass one of these four, because start() is called on the result without a
	 * check.
	 */
	private static GameWorld createScene(int id) {
		GameWorld gameWorld = null;
		System.gc();
		switch (id) {
		case -1:
			gameWorld = new SplashScreen();
			break;
		case 0:
			gameWorld = new MainMenuScreen();
			break;
		case 1:
			gameWorld = new IntroScene2();
			break;
		case 2:
			gameWorld = new GameOverScene();
			break;

		}
		gameWorld.start();
		return gameWorld;
	}

	/**
	 * Normalises the key code, turns it into one bit and sets that bit in both masks; a code that
	 * maps to no bit changes nothing. For example, '5' (53) gives 32, bit 5.
	 */
	public final void keyPressed(int keyId) {
		// Map alternative keypad codes onto the standard key codes
		if (keyId == 12560) {
			keyId = 49;
		}
		if (keyId == 12564) {
			keyId = 50;
		}
		if (keyId == 12567) {
			keyId = 51;
		}
		if (keyId == 12561) {
			keyId = 52;
		}
		if (keyId == 12565) {
			keyId = 53;
		}
		if (keyId == 12568) {
			keyId = 54;
		}
		if (keyId == 12562) {
			keyId = 55;
		}
		if (keyId == 12566) {
			keyId = 56;
		}
		if (keyId == 12569) {
			keyId = 57;
		}
		if (keyId == 12585) {
			keyId = 48;
		}
		if (keyId == 12583) {
			keyId = 42;
		}
		if (keyId == 12584) {
			keyId = 35;
		}
		// -6 and -7 become 21 and 22, which map to bits 21 and 22, the bits that run() clears
		// after one frame.
		if (keyId == -6) {
			keyId = 21;
		}
		if (keyId == -7) {
			keyId = 22;
		}
		int gameAction = 0;
		int buttonForKey = 0;
		if (keyId != 0) {
			System.out.println(keyId);
			// Only codes below 21 go to getGameAction, so digits, '*', '#', 21 and 22 are matched
			// by code alone. MIDP game actions are UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8.
			if (keyId < 21) {
				gameAction = getGameAction(keyId);
			}
			if (keyId == 48) {
				buttonForKey = 1;
			}
			else
				if (keyId == 49) {
					buttonForKey = 2;
				}
				else
					if (keyId == 50) {
						buttonForKey = 4;
					}
					else
						if (keyId == 51) {
							buttonForKey = 8;
						}
						else
							if (keyId == 52) {
								buttonForKey = 16;
							}
							else
								if (keyId == 53) {
									buttonForKey = 32;
								}
								else
									if (keyId == 54) {
										buttonForKey = 64;
									}
									else
										if (keyId == 55) {
											buttonForKey = 128;
										}
										else
											if (keyId == 56) {
												buttonForKey = 256;
											}
											else
												if (keyId == 57) {
													buttonForKey = 512;
												}
												else
													if (keyId == 42) {
														buttonForKey = 1024;
													}
													else
														if (keyId == 35) {
															buttonForKey = 2048;
														}
														else
															if (keyId == 21) {
																buttonForKey = 2097152;
															}
															else
																if (keyId == 22) {
																	buttonForKey = 4194304;
																}
																else
																	if (gameAction == 8) {
																		buttonForKey = 1048576;
																	}
																	else
																		if (gameAction == 1) {
																			buttonForKey = 131072;
																		}
																		else
																			if (gameAction == 6) {
																				buttonForKey = 524288;
																			}
																			else
																				if (gameAction == 2) {
																					buttonForKey = 65536;
																				}
																				else
																					if (gameAction == 5) {
																						buttonForKey = 262144;
																					}
			pressedKeys |= buttonForKey;
			pendingKeys |= buttonForKey;
		}
	}

	/**
	 * Uses the same mapping as keyPressed, then clears the key's bit from both masks. So a key
	 * pressed and released between two frames is gone before run() merges the masks.
	 */
	public final void keyReleased(int keyId) {
		// Map alternative keypad codes onto the standard key codes
		if (keyId == 12560) {
			keyId = 49;
		}
		if (keyId == 12564) {
			keyId = 50;
		}
		if (keyId == 12567) {
			keyId = 51;
		}
		if (keyId == 12561) {
			keyId = 52;
		}
		if (keyId == 12565) {
			keyId = 53;
		}
		if (keyId == 12568) {
			keyId = 54;
		}
		if (keyId == 12562) {
			keyId = 55;
		}
		if (keyId == 12566) {
			keyId = 56;
		}
		if (keyId == 12569) {
			keyId = 57;
		}
		if (keyId == 12585) {
			keyId = 48;
		}
		if (keyId == 12583) {
			keyId = 42;
		}
		if (keyId == 12584) {
			keyId = 35;
		}
		if (keyId == -6) {
			keyId = 21;
		}
		if (keyId == -7) {
			keyId = 22;
		}
		int gameAction = 0;
		int buttonForKey = 0;
		if (keyId != 0) {
			System.out.println(keyId);
			if (keyId < 21) {
				gameAction = getGameAction(keyId);
			}
			if (keyId == 48) {
				buttonForKey = 1;
			}
			else
				if (keyId == 49) {
					buttonForKey = 2;
				}
				else
					if (keyId == 50) {
						buttonForKey = 4;
					}
					else
						if (keyId == 51) {
							buttonForKey = 8;
						}
						else
							if (keyId == 52) {
								buttonForKey = 16;
							}
							else
								if (keyId == 53) {
									buttonForKey = 32;
								}
								else
									if (keyId == 54) {
										buttonForKey = 64;
									}
									else
										if (keyId == 55) {
											buttonForKey = 128;
										}
										else
											if (keyId == 56) {
												buttonForKey = 256;
											}
											else
												if (keyId == 57) {
													buttonForKey = 512;
												}
												else
													if (keyId == 42) {
														buttonForKey = 1024;
													}
													else
														if (keyId == 35) {
															buttonForKey = 2048;
														}
														else
															if (keyId == 21) {
																buttonForKey = 2097152;
															}
															else
																if (keyId == 22) {
																	buttonForKey = 4194304;
																}
																else
																	if (gameAction == 8) {
																		buttonForKey = 1048576;
																	}
																	else
																		if (gameAction == 1) {
																			buttonForKey = 131072;
																		}
																		else
																			if (gameAction == 6) {
																				buttonForKey = 524288;
																			}
																			else
																				if (gameAction == 2) {
																					buttonForKey = 65536;
																				}
																				else
																					if (gameAction == 5) {
																						buttonForKey = 262144;
																					}
			// OR then XOR clears the bit whether or not it was set; for example, pressedKeys 34
			// with '5' (32) released becomes 2.
			pressedKeys |= buttonForKey;
			pressedKeys ^= buttonForKey;
			pendingKeys |= buttonForKey;
			pendingKeys ^= buttonForKey;
		}
	}


}
