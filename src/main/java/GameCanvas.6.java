/*
 * Draws the tile map and the actors on it onto a Canvas, with cameraX/cameraY as the top-left
 * corner of the view in map pixels. paintMap clears the screen, draws the ground layer from
 * tileMap in an isometric layout and, when gameState is 9, the terrain objects of map[0].
 * paintWorld walks the visible cells of map[0] in row-major order, so later rows overdraw earlier
 * ones, and picks what to draw from each cell code: the player (41), banners (37–39), enemies (45
 * and up) or filler ground (-2). Every sprite goes through drawSprite, which anchors at bottom
 * centre and sets a transform on the shared Sprite. Animation counters such as tick, attackStep
 * and bossTimer advance inside the paint pass, so each repaint is also one animation step.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public long startTime;
	public Image backBuffer;
	/**
	 * units[0] is the actor drawn on the cell coded 41; units[playerIndex].maxY places the HUD bar
	 * drawn while paused2 is set.
	 */
	public Actor[] units = new Actor[4];
	public Actor[] enemies;
	/**
	 * The defaults 176x204 bound the visibility tests and are the rectangle every clip is reset to
	 * after a clipped draw.
	 */
	public int screenWidth = 176;
	public int screenHeight = 204;
	public int playerIndex = 0;
	public int actionFlag = 0;
	public int loadStep = 0;
	public int subState;
	public int timer;
	public int energy;
	public int mode;
	public int cameraX;
	public int cameraY;
	public String message;
	public int animTick;
	public int cursorX2;
	public int attempts;
	public int deadTimer;
	/**
	 * Ground codes, indexed [row][col], starting at 1; code t selects skillTable[t - 1].
	 */
	public byte[][] tileMap;
	/**
	 * Only layer 0 is read here: -1 is an empty cell, -2 is filler ground, 41 is the player, 37–39
	 * are banners and 45 or more is enemies[code - 45].
	 */
	public byte[][][] map;
	public int mapRows;
	public int mapCols;
	public Sprite[] mapSprites;
	public Sprite[] thingSprites;
	public int tileHeight;
	public int mapWidth;
	public int mapHeight;
	/**
	 * Sprite index into thingSprites per object code minus one; a negative entry means the sprite
	 * at its absolute value, drawn with TRANS_MIRROR.
	 */
	public byte[] itemIndex;
	/**
	 * Sprite entry per ground code minus one, sign-encoded: a value v >= 0 is mapSprites[v]
	 * untransformed; for v < 0 the hundreds of -v choose the transform (0 = mirror, 1 =
	 * mirror+rot180, 2 = rot180) and the rest is the sprite index.
	 */
	public int[] skillTable;
	public String dataUrl;
	public boolean gameOver;
	public Image[] hudImages;
	public int gameState;
	public Sprite[][] actorSprites;
	public Sprite[] coinSprites;
	/**
	 * Player frame rows, indexed (stage - 1) * 3 + origin; each row lists actorSprites[0] frame
	 * numbers, and its length is the animation's cycle.
	 */
	public byte[][] cartonFrames;
	public int attackStep;
	public int attackMode;
	/**
	 * Cast animation rows, one per stage, holding coinSprites indices; stage 4 reuses row 2
	 * mirrored.
	 */
	public byte[][] castFrames;
	public byte[][] frameTable;
	private Image bannerImage2;
	private boolean paused2;
	private int damageTimer;
	private int bagActive;
	private Image barImage;
	private Sprite[] bubbleSprites;
	private Image bannerImage3;
	private int bossTimer;
	private Image[] activateSprites;
	private Image[] bubbleImages;
	private Image markerImage;
	/**
	 * bossX/bossY hold up to five marker cells in tile units; an x of 0 marks an unused slot.
	 */
	private int[] bossX;
	private int[] bossY;
	public Image[] effectImages2;

	private void paintMap(Graphics g) {
		try {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// isometric layout: each row starts further right and down, each column steps right and up
			int rowX = 0;
			// Rows start from the bottom-left so that each column step goes up: row r, column c
			// lands at (15r + 15c, base + 8r - 8c); e.g. r=2, c=1 gives (45, base + 8).
			int rowY = mapHeight * tileHeight / 2;

			for (int row = 0; row < mapHeight; ++row) {
				for (int col = 0; col < mapWidth; ++col) {
					byte tile = tileMap[row][col];
					int tileX = rowX + col * 15;
					int tileY = rowY - col * 8;
					// Cells outside the view, extended by 30 px horizontally and 16 px vertically,
					// are skipped; the margin lets sprites that overhang a tile's anchor still
					// appear at the edges.
					if (tileX >= cameraX - 30
							&& tileX <= cameraX + screenWidth + 30
							&& tileY >= cameraY - 16
							&& tileY <= cameraY + screenHeight + 16) {
						// Decodes the sign-encoded entry; e.g. v = -105 gives -v/100 = 1, index
						// -(100 + v) = 5, transform 1 (TRANS_MIRROR_ROT180). The +15/+8 turns the
						// cell corner into the bottom-centre anchor drawSprite expects.
						if (skillTable[tile - 1] >= 0) {
							drawSprite(g, mapSprites[skillTable[tile - 1]], tileX
									- cameraX + 15, tileY - cameraY + 8, 0);
						} else if (-1 * skillTable[tile - 1] / 100 == 0) {
							drawSprite(g, mapSprites[-1 * skillTable[tile - 1]],
									tileX - cameraX + 15, tileY - cameraY + 8, 2);
						} else if (-1 * skillTable[tile - 1] / 100 == 1) {
							drawSprite(g, mapSprites[-1
									* (100 + skillTable[tile - 1])], tileX
									- cameraX + 15, tileY - cameraY + 8, 1);
						} else if (-1 * skillTable[tile - 1] / 100 == 2) {
							drawSprite(g, mapSprites[-1
									* (200 + skillTable[tile - 1])], tileX
									- cameraX + 15, tileY - cameraY + 8, 3);
						}
					}
				}
				rowX += 15;
				rowY += 8;
			}

			// The object layer is drawn here only in state 9, with the same window and cell rules
			// as paintWorld but limited to terrain objects.
			if (gameState == 9) {
				int lastRow;
				// Visible window in cells: e.g. cameraY = 40 gives rows 4 up to, but not
				// including, 34 (244 / 8 + 4), and cameraX = 30 gives columns 2 up to 16 ((30 +
				// 176 + 19) / 15 + 1); the ends are clamped to the map size and the loops exclude
				// them.
				if ((lastRow = (cameraY + screenHeight) / 8 + 4) >= mapRows) {
					lastRow = mapRows - 1;
				}

				int lastCol;
				if ((lastCol = (cameraX + screenWidth + 19) / 15 + 1) >= mapCols) {
					lastCol = mapCols - 1;
				}

				int firstRow;
				if ((firstRow = cameraY / 8 - 1) < 0) {
					firstRow = 0;
				}

				int firstCol;
				if ((firstCol = cameraX / 15) < 0) {
					firstCol = 0;
				}

				for (int row = firstRow; row < lastRow; ++row) {
					for (int col = firstCol; col < lastCol; ++col) {
						byte tile;
						if ((tile = map[0][row][col]) != -1 && tile != -2) {
							if (!isTerrainTile(tile)) {
								continue;
							}

							// These four codes get a second sprite 8 px lower, drawn first so the
							// main sprite covers it.
							if (tile == 4 || tile == 14 || tile == 15
									|| tile == 16) {
								drawSprite(g, thingSprites[itemIndex[tile - 1]],
										0 + col * 15 - cameraX, 0 + row * 8 - cameraY + 8, 0);
							}

							if (itemIndex[tile - 1] < 0) {
								drawSprite(
										g,
										thingSprites[-1 * itemIndex[tile - 1]],
										0 + col * 15 - cameraX, 0 + row * 8 - cameraY, 2);

							} else {
								drawSprite(g,
										thingSprites[itemIndex[tile - 1]], 0
												+ col * 15 - cameraX, 0 + row * 8
												- cameraY, 0);
							}
						} else {
							if (tile != -2) {
								continue;
							}

							int groundTile;
							// Filler ground depends on mode: 3–5 use code 4, 6, 7, 11 and 12 use
							// code 5, everything else code 1. The skillTable entry is used
							// directly as an index, so these codes need non-negative entries.
							if (mode >= 3 && mode <= 5) {
								groundTile = 4;
							} else if (mode != 6 && mode != 7 && mode != 11
									&& mode != 12) {
								groundTile = 1;
							} else {
								groundTile = 5;
							}

							drawSprite(g, mapSprites[skillTable[groundTile - 1]], 0
									+ col * 15 - cameraX, 0 + row
									* 8 - cameraY + 8, 0);
						}
					}
				}
			}

		} catch (Exception e) {
			// Any exception aborts the rest of this frame's map drawing; it is only logged.
			System.out.println("sss " + e);
		}
	}

	private static void drawSprite(Graphics g, Sprite sprite, int x, int y,
								   int transform) {
		// A transform of -1 keeps whatever transform the shared Sprite last had; any other value
		// stays set on the Sprite for later callers.
		if (transform != -1) {
			sprite.setTransform(transform);
		}

		// (x, y) becomes the bottom-centre of the sprite, so tall sprites grow upward from their
		// cell.
		sprite.setPosition(x - sprite.getWidth() / 2, y - sprite.getHeight());
		sprite.paint(g);
	}

	private void paintWorld(Graphics g) {
		for (int i = 0; i < 5; ++i) {
			// Markers are drawn only when their pixel position is strictly inside the screen.
			if (bossX[i] != 0 && bossX[i] * 15 - cameraX > 0
					&& bossX[i] * 15 - cameraX < screenWidth
					&& bossY[i] * 8 - cameraY > 0
					&& bossY[i] * 8 - cameraY < screenHeight) {
				// The 33x17 clip shows one frame of a two-frame horizontal strip; shifting the
				// image left by 33 when animTick / 4 is odd switches frames every 4 ticks. Anchor
				// 20 is TOP | LEFT.
				g.setClip(bossX[i] * 15 - cameraX - 16, bossY[i] * 8 - cameraY
						- 8, 33, 17);
				g.drawImage(markerImage, bossX[i] * 15 - cameraX - 16
						- animTick / 4 % 2 * 33, bossY[i] * 8 - cameraY - 8, 20);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}

		int lastRow;
		if ((lastRow = (cameraY + screenHeight) / 8 + 4) >= mapRows) {
			lastRow = mapRows - 1;
		}

		int lastCol;
		if ((lastCol = (cameraX + screenWidth + 19) / 15 + 1) >= mapCols) {
			lastCol = mapCols - 1;
		}

		int firstRow;
		if ((firstRow = cameraY / 8 - 1) < 0) {
			firstRow = 0;
		}

		int firstCol;
		if ((firstCol = cameraX / 15) < 0) {
			firstCol = 0;
		}

		for (int row = firstRow; row < lastRow; ++row) {
			for (int col = firstCol; col < lastCol; ++col) {
				// The try is per cell, so a bad index in one cell skips only that cell instead of
				// the rest of the scene.
				try {
					byte tile;
					if ((tile = map[0][row][col]) != -1 && tile != -2) {
						if (isTerrainTile(tile)) {
							if (tile == 4 || tile == 14 || tile == 15
									|| tile == 16) {
								drawSprite(g, thingSprites[itemIndex[tile - 1]],
										0 + col * 15 - cameraX, 0 + row * 8
												- cameraY + 8, 0);
							}

							if (itemIndex[tile - 1] < 0) {
								drawSprite(g,
										thingSprites[-1 * itemIndex[tile - 1]],
										0 + col * 15 - cameraX, 0 + row * 8
												- cameraY, 2);
							} else {
								drawSprite(g,
										thingSprites[itemIndex[tile - 1]], 0
												+ col * 15 - cameraX, 0 + row
												* 8 - cameraY, 0);
							}
						} else if (tile == 41) {
							int drawY;
							int drawX;
							int transform;
							Sprite sprite;
							// Kinds 10 and 9 use a two-frame loop (tick 0, 1) from their own
							// actorSprites row, mirrored when stage is 3. Label l1 lets the cast
							// branch jump straight to the bagActive overlay.
							l1: if (units[0].kind == 10) {
								if (units[0].stage != 3) {
									drawSprite(g, actorSprites[10][units[0].tick],
											units[0].pixelWidth - cameraX,
											units[0].pixelHeight - cameraY, 0);
								} else {
									drawSprite(g, actorSprites[10][units[0].tick],
											units[0].pixelWidth - cameraX,
											units[0].pixelHeight - cameraY, 2);
								}

								++units[0].tick;
								if (units[0].tick >= 2) {
									units[0].tick = 0;
								}
							} else {
								if (units[0].kind == 9) {
									if (units[0].stage != 3) {
										drawSprite(g,
												actorSprites[9][units[0].tick],
												units[0].pixelWidth - cameraX,
												units[0].pixelHeight - cameraY, 0);
									} else {
										drawSprite(g,
												actorSprites[9][units[0].tick],
												units[0].pixelWidth - cameraX,
												units[0].pixelHeight - cameraY, 2);
									}

									++units[0].tick;
									if (units[0].tick >= 2) {
										units[0].tick = 0;
									}
								} else if (units[0].origin == 3) {
									if (units[0].stage == 4) {
										sprite = coinSprites[castFrames[2][units[0].tick]];
										drawX = units[0].pixelWidth - cameraX;
										drawY = units[0].pixelHeight - cameraY + 10;
										transform = 2;
									} else {
										sprite = coinSprites[castFrames[units[0].stage - 1][units[0].tick]];
										drawX = units[0].pixelWidth - cameraX;
										drawY = units[0].pixelHeight - cameraY + 10;
										transform = 0;
									}

									drawSprite(g, sprite, drawX, drawY, transform);
									// attackMode n advances tick each frame until it reaches its
									// hold frame (0, 1, 2 or 4), then counts attackStep while
									// holding it. The plain break leaves the switch to reach the
									// reset below; break l1 keeps the animation running. E.g. in
									// mode 2, tick goes 0 → 1, then frame 1 is shown while
									// attackStep counts 1..7. Any other mode leaves tick
									// unchanged.
									switch (attackMode) {
										case 1:
											if (units[0].tick >= 0) {
												++attackStep;
												if (attackStep >= 7) {
													break;
												}
												break l1;
											}

											++units[0].tick;
											break l1;
										case 2:
											if (units[0].tick >= 1) {
												++attackStep;
												if (attackStep >= 7) {
													break;
												}
												break l1;
											}

											++units[0].tick;
											break l1;
										case 3:
											if (units[0].tick >= 2) {
												++attackStep;
												if (attackStep >= 7) {
													break;
												}
												break l1;
											}

											++units[0].tick;
											break l1;
										case 4:
											if (units[0].tick >= 4) {
												++attackStep;
												// Because attackStep is non-negative after the
												// increment, mode 4 resets on the same frame the
												// tick reaches 4, without holding it.
												if (attackStep >= 0) {
													break;
												}
												break l1;
											}

											++units[0].tick;
											break l1;
										default:
											break l1;
									}

									// Ending a cast clears the step, mode, tick and origin
									// together, so the next frame draws the normal animation from
									// frame 0.
									attackStep = 0;
									units[0].origin = 0;
									units[0].tick = 0;
									attackMode = 0;
								} else {
									if (units[0].stage == 4) {
										// Stage 4 draws the stage 3 row ((3 - 1) * 3 = 6)
										// mirrored, so only three facing rows per origin are
										// stored.
										sprite = actorSprites[0][cartonFrames[6 + units[0].origin][units[0].tick]];
										drawX = units[0].pixelWidth - cameraX;
										drawY = units[0].pixelHeight - cameraY + 7;
										transform = 2;
									} else {
										sprite = actorSprites[0][cartonFrames[(units[0].stage - 1) * 3 + units[0].origin][units[0].tick]];
										drawX = units[0].pixelWidth - cameraX;
										drawY = units[0].pixelHeight - cameraY + 7;
										transform = 0;
									}

									drawSprite(g, sprite, drawX, drawY, transform);
									++units[0].tick;
									// At the end of a row the tick wraps to 0. origin 2 is
									// one-shot: it falls back to origin 0 when its row finishes.
									if (units[0].tick >= cartonFrames[(units[0].stage - 1)
											* 3 + units[0].origin].length) {
										if (units[0].origin == 2) {
											units[0].origin = 0;
										}

										units[0].tick = 0;
									}

									// The strip above the player alternates frames on damageTimer
									// parity. The HUD clip width 40 - 40 * damageTimer / 100
									// shrinks the bar as the timer rises, e.g. 50 gives 20 px.
									if (paused2) {
										g.setClip(units[0].pixelWidth - cameraX
														- 20, units[0].pixelHeight
														- cameraY - 70, 40, 40);
										g.drawImage(barImage,
												units[0].pixelWidth - cameraX - 20
														- damageTimer % 2 * 40,
												units[0].pixelHeight - cameraY - 70,
												20);
										g.setClip(49 + 47 * units[playerIndex].maxY
														/ 30, 22,
												40 - 40 * damageTimer / 100, 4);
										g.drawImage(hudImages[3], 49 + 47
														* units[playerIndex].maxY
														/ 30, 22, 20);
										g.setClip(0, 0, screenWidth, screenHeight);
									} else if (bossTimer > 20
											&& bossTimer < 30) {
										drawX = 0;
										drawY = 0;
										transform = 0;
										switch (units[0].stage) {
											case 1:
												transform = 0;
												drawX = units[0].pixelWidth
														- cameraX - 10;
												drawY = units[0].pixelHeight
														- cameraY - 10;
												break;
											case 2:
												transform = 2;
												drawX = units[0].pixelWidth
														- cameraX + 6;
												drawY = units[0].pixelHeight
														- cameraY + 5;
												break;
											case 3:
												transform = 2;
												drawX = units[0].pixelWidth
														- cameraX - 15 - 5;
												drawY = units[0].pixelHeight
														- cameraY;
												break;
											case 4:
												transform = 0;
												drawX = units[0].pixelWidth
														- cameraX + 15;
												drawY = units[0].pixelHeight
														- cameraY;
												break;
											default:
												break;
										}

										if (bossTimer % 2 == 0) {
											if (transform == 0) {
												g.setClip(drawX - 15 - 7, drawY - 26,
														14, 26);
												drawSprite(g, bubbleSprites[0],
														drawX - 15, drawY, transform);
											} else {
												g.setClip(drawX + 15 - 7, drawY - 26,
														14, 26);
												drawSprite(g, bubbleSprites[0],
														drawX + 15, drawY, transform);
											}
										} else {
											g.setClip(drawX - 20, drawY - 26, 40, 26);
											drawSprite(g, bubbleSprites[1], drawX,
													drawY, transform);
											hitEnemy(15);
											if (bossTimer >= 25) {
												bossTimer = 0;
											}
										}

										g.setClip(0, 0, screenWidth, screenHeight);
										// Only stage 1 reaches this redraw, where (stage - 1) * 4
										// + origin is just origin, so the player is painted again
										// over the effect.
										if (units[0].stage == 1) {
											if (units[0].stage == 4) {
												sprite = actorSprites[0][cartonFrames[8
														+ units[0].origin][units[0].tick]];
												drawX = units[0].pixelWidth
														- cameraX;
												drawY = units[0].pixelHeight
														- cameraY;
												transform = 2;
											} else {
												sprite = actorSprites[0][cartonFrames[(units[0].stage - 1)
														* 4 + units[0].origin][units[0].tick]];
												drawX = units[0].pixelWidth
														- cameraX;
												drawY = units[0].pixelHeight
														- cameraY;
												transform = 0;
											}

											drawSprite(g, sprite, drawX, drawY, transform);
										}
									} else if (bossTimer > 30) {
										drawX = units[0].pixelWidth - cameraX - 25;
										drawY = units[0].pixelHeight - cameraY - 35
												- 40;
										g.setClip(drawX, drawY, 50, 40);
										g.drawImage(
												bannerImage3,
												drawX - bossTimer % 2 * 50,
												drawY, 20);
										if (bossTimer >= 35) {
											bossTimer = 0;
										}

										g.setClip(0, 0, screenWidth, screenHeight);
									}
								}
							}

							// Anchor 33 is HCENTER | BOTTOM, which centres the overlay on the
							// player's position; bagActive % 5 cycles five frames.
							if (bagActive > 0) {
								g.drawImage(activateSprites[bagActive % 5],
										units[0].pixelWidth - cameraX,
										units[0].pixelHeight - cameraY, 33);
							}
						}

						// Cell codes from 45 index enemies directly, so a byte code reaches at
						// most enemies[82].
						if (tile >= 45) {
							int offsetX = 0;
							int offsetY = 0;
							// The body is nudged by knock pixels along its stage direction (1 up,
							// 2 down, 3 left, 4 right): 3 for origin 2, 2 normally. A dying enemy
							// uses -5, which pushes it the other way, e.g. stage 3 gives offsetX =
							// +5.
							int knock = 2;
							if (enemies[tile - 45].origin == 2) {
								knock = 3;
							} else if (enemies[tile - 45].dying) {
								knock = -5;
								System.out.println("beKnock");
							}

							switch (enemies[tile - 45].stage) {
								case 1:
									offsetY = 0 - knock;
									break;
								case 2:
									offsetY = 0 + knock;
									break;
								case 3:
									offsetX = 0 - knock;
									break;
								case 4:
									offsetX = 0 + knock;
									break;
								default:
									break;
							}

							Sprite sprite;
							int drawX;
							int drawY;
							int transform;
							if (enemies[tile - 45].stage == 4) {
								sprite = actorSprites[enemies[tile - 45].kind][frameTable[6
										+ enemies[tile - 45].origin][enemies[tile
										- 45].tick]];
								drawX = enemies[tile - 45].pixelWidth - cameraX
										+ offsetX;
								drawY = enemies[tile - 45].pixelHeight - cameraY
										+ offsetY + 10;
								transform = 2;
							} else {
								sprite = actorSprites[enemies[tile - 45].kind][frameTable[(enemies[tile
										- 45].stage - 1)
										* 3 + enemies[tile - 45].origin][enemies[tile - 45].tick]];
								drawX = enemies[tile - 45].pixelWidth - cameraX
										+ offsetX;
								drawY = enemies[tile - 45].pixelHeight - cameraY
										+ offsetY + 10;
								transform = 0;
							}

							drawSprite(g, sprite, drawX, drawY, transform);
							// origin 2 holds at frame 0 until its tick is moved from elsewhere,
							// and every enemy's animation stays still while dataUrl or message is
							// set.
							if (enemies[tile - 45].origin != 2
									|| enemies[tile - 45].tick != 0)
								if (dataUrl == null && message == null) {
									++enemies[tile - 45].tick;
								}

							if (enemies[tile - 45].tick >= frameTable[(enemies[tile
									- 45].stage - 1)
									* 3 + enemies[tile - 45].origin].length) {
								enemies[tile - 45].tick = 0;
							}

							// The 2 px blue (0x0000FF) bar shrinks with hits: 30 - 30 * hits / 85,
							// e.g. 17 hits leaves 24 px and 85 leaves none.
							if (enemies[tile - 45].hits != 0) {
								g.setColor(255);
								g.fillRect(enemies[tile - 45].pixelWidth
												- cameraX + offsetX - 15,
										enemies[tile - 45].pixelHeight
												- cameraY + offsetY + 10 - 42,
										30 - 30 * enemies[tile - 45].hits / 85,
										2);
								g.setClip(enemies[tile - 45].pixelWidth - cameraX
												- 20, enemies[tile - 45].pixelHeight
												- cameraY - 40, 40, 40);
								g.drawImage(
										barImage,
										enemies[tile - 45].pixelWidth
												- cameraX
												- 20
												- damageTimer % 2 * 40,
										enemies[tile - 45].pixelHeight - cameraY
												- 40, 20);
								g.setClip(0, 0, screenWidth, screenHeight);
							}

							// Dying enemies show a bubble frame (ammo % 4) and a red bar 30 * maxX
							// / getSkillCost(kind) wide inside a black 30x3 outline. The bonus
							// sprite drifts right by 2 px per ammo and shifts vertically with ammo
							// as well.
							if (enemies[tile - 45].dying) {
								g.drawImage(bubbleImages[enemies[tile - 45].ammo
												% 4], enemies[tile - 45].pixelWidth
												- cameraX + offsetX,
										enemies[tile - 45].pixelHeight - cameraY
												+ offsetY + 10, 33);
								g.setColor(16711680);
								g.fillRect(
										enemies[tile - 45].pixelWidth - 15
												- cameraX,
										enemies[tile - 45].pixelHeight - 40
												- cameraY,
										30 * enemies[tile - 45].maxX
												/ getSkillCost(enemies[tile - 45].kind),
										3);
								g.setColor(0);
								g.drawRect(
										enemies[tile - 45].pixelWidth - 15
												- cameraX,
										enemies[tile - 45].pixelHeight - 40
												- cameraY, 30, 3);
								drawSprite(
										g,
										enemies[tile - 45].bonus,
										enemies[tile - 45].pixelWidth + 15
												- cameraX + enemies[tile - 45].ammo
												* 2,
										enemies[tile - 45].pixelHeight - 40
												- cameraY
												- enemies[tile - 45].ammo % 4 + enemies[tile - 45].ammo
												/ 4 * 2);
							}

							// For kind 11, shots 1–6 alternate two effect frames and shots from 7
							// pick effectImages2[shots - 7]. The effect is drawn at the cell given
							// by lastTarget and lastDirection, not at the enemy.
							if (enemies[tile - 45].kind == 11
									&& enemies[tile - 45].shots > 0) {
								if (enemies[tile - 45].shots < 7) {
									g.drawImage(effectImages2[enemies[tile - 45].shots % 2],
											enemies[tile - 45].lastTarget * 15
													- cameraX,
											enemies[tile - 45].lastDirection * 8
													- cameraY, 33);
								} else {
									g.drawImage(effectImages2[enemies[tile - 45].shots - 7],
											enemies[tile - 45].lastTarget * 15
													- cameraX,
											enemies[tile - 45].lastDirection * 8
													- cameraY, 33);
								}
							}
						} else if (tile >= 37 && tile <= 39) {
							// Banner codes 37–39 each own three 10 px frames in one strip: frame
							// (tile - 37) * 3 + animTick / 2 % 3, e.g. code 38 at animTick 4 gives
							// frame 5, a 50 px shift. The clip and image bob by animTick / 6 % 3
							// pixels.
							g.setClip(col * 15 - cameraX - 5, row * 8 - cameraY
											- 20 - animTick / 6 % 3 * 1, 10, 20);
							g.drawImage(bannerImage2, col * 15 - cameraX - 5
											- ((tile - 37) * 3 + animTick / 2 % 3)
											* 10, row * 8 - cameraY - 20 - animTick
											/ 6 % 3 * 1, 20);
							g.setClip(0, 0, screenWidth, screenHeight);
						}
					} else {
						if (tile != -2) {
							continue;
						}

						int groundTile;
						if (mode >= 3 && mode <= 5) {
							groundTile = 4;
						} else if (mode != 6 && mode != 7 && mode != 11
								&& mode != 12) {
							groundTile = 1;
						} else {
							groundTile = 5;
						}

						drawSprite(g, mapSprites[skillTable[groundTile - 1]], 0
								+ col * 15 - cameraX, 0 + row * 8 - cameraY + 8, 0);
					}
				} catch (Exception e) {
					// Only this cell is skipped; the loop goes on to the next one.
					System.out.println("paint people " + e);
				}
			}
		}
	}

}
