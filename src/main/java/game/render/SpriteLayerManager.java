/*
 * Ties one scroll layer, one tile map and an array of actors together. It moves actors with tile
 * and actor collision, scrolls the layer within the map bounds, and paints the layer and the
 * actors. setLayers, setTileMaps and setSprites must supply the parts before other calls, and
 * resetLayers fills the layer buffer. moveSprite steps an actor, then runs resolveTileCollision
 * and checkSpriteHits; these leave corrections in pushBackX and pushBackY and change shared state
 * in FightScene and ScriptEngine. scrollLayer shifts the layer and redraws only the strips that
 * scroll marked dirty.
 */
package game.render;

import Main.FightScene;
import Main.ScriptEngine;

import javax.microedition.lcdui.Graphics;

public final class SpriteLayerManager
{
	/**
	 * Static, so every manager shares the layers from the latest setLayers call.
	 */
	public static ScrollLayer[] layers;
	private TileRenderer[] tileMaps;
	private Actor[] sprites;
	public boolean suppressDraw;
	/**
	 * Report whether the last scrollLayer call moved each axis; false after a zero step or a clamp
	 * at the far map edge.
	 */
	public static boolean scrolledX = true;
	public static boolean scrolledY = true;
	/**
	 * Index of the script entry matched by the last checkSpriteHits contact, or -1 when there is
	 * none.
	 */
	public int hoveredIndex;
	public int highlightColor;
	/**
	 * Step of the latest moveSprite call.
	 */
	private int offsetX;
	private int offsetY;
	public int borderColor;

	public SpriteLayerManager()
	{
		hoveredIndex = -1;
		highlightColor = 16711935;
		suppressDraw = false;
		borderColor = -65536;
		suppressDraw = false;
	}

	/**
	 * Tests a's boxes tagged codeA against b's boxes tagged codeB. a's boxes are shifted by its
	 * pending step (moveStepX, moveStepY); b's boxes are not. On a hit while moving along one axis,
	 * pushBackX or pushBackY gets the step that separates the boxes. A diagonal step counts as a hit but
	 * gets no correction. Every overlapping pair is visited, so the last one sets the correction.
	 * Returns false when either sprite has no boxes.
	 */
	public static final boolean resolveSpriteOverlap(Actor a, Actor b, int codeA, int codeB)
	{
		if (a.vector.size() != 0 && b.vector.size() != 0)
		{
			boolean hit = false;
			for (int i = 0; i < a.vector.size(); ++i)
			{
				int[] box = (int[]) a.vector.elementAt(i);
				if (box[4] == codeA)
				{
					for (int j = 0; j < b.vector.size(); ++j)
					{
						int[] otherBox = (int[]) b.vector.elementAt(j);
						if (otherBox[4] == codeB && rectsOverlap(box[0] + a.moveStepX, box[1] + a.moveStepY, box[2], box[3], otherBox[0], otherBox[1], otherBox[2], otherBox[3]))
						{
							hit = true;
							// push back along the axis the sprite is moving on
							if (a.moveStepY == 0)
							{
								if (box[0] < otherBox[0])
								{
									// The extra pixel is needed because rectsOverlap counts shared
									// edges as overlap. Example: box at 10, step 4, width 8, other
									// box at 20. The right edge is 22, so pushBackX = -(22 - 20 + 1) =
									// -3, which leaves the edge at 19.
									a.pushBackX = -(box[0] + a.moveStepX + box[2] - otherBox[0] + 1);
								} else if (box[0] > otherBox[0])
								{
									// Mirror case: the box starts right of the other box, so the
									// correction pushes it right until its left edge is one pixel
									// past the other's right edge.
									a.pushBackX = otherBox[0] + otherBox[2] - box[0] - a.moveStepX + 1;
								} else if (a.moveStepX > 0)
								{
									// Same left edge: the correction is the negated step when
									// moving right, and the step itself otherwise.
									a.pushBackX = -a.moveStepX;
								} else
								{
									a.pushBackX = a.moveStepX;
								}
							} else if (a.moveStepX == 0)
							{
								if (box[1] < otherBox[1])
								{
									// Vertical corrections use 2 instead of 1. Example: box at y
									// 10, step 4, height 8, other box at 20: -(22 - 20 + 2) = -4,
									// which puts the bottom at 18.
									a.pushBackY = -(box[1] + a.moveStepY + box[3] - otherBox[1] + 2);
								} else if (box[1] > otherBox[1])
								{
									a.pushBackY = otherBox[1] + otherBox[3] - box[1] - a.moveStepY + 2;
								} else if (a.moveStepY > 0)
								{
									a.pushBackY = -a.moveStepY;
								} else
								{
									a.pushBackY = a.moveStepY;
								}
							}
						}
					}
				}
			}
			return hit;
		} else
		{
			return false;
		}
	}

	public final void paintSprite(Graphics g, int layer, Actor s)
	{
		// The camera offset maps world pixels to screen pixels: scrollX 100 with viewX 8 gives
		// cameraX -92.
		s.cameraX = -layers[layer].scrollX + layers[layer].viewX;
		s.cameraY = -layers[layer].scrollY + layers[layer].viewY;
		s.drawFrameCollect(g);
	}

	/**
	 * Pushes the sprite out of blocking tiles in layer 0's map and fires tile triggers. Only boxes
	 * tagged boxCode are checked. Returns true on the first blocking tile hit while moving along one
	 * axis, and on any tile of kind 10.
	 */
	public final boolean resolveTileCollision(int spriteIndex, int boxCode)
	{
		boolean hit = false;
		// Only index 0 returns early here; any other sprite with no boxes skips the loop and also
		// returns false.
		if (sprites[spriteIndex].vector.size() == 0 && spriteIndex == 0)
		{
			return false;
		}
		for (int i = 0; i < sprites[spriteIndex].vector.size(); ++i)
		{
			int[] box = (int[]) sprites[spriteIndex].vector.elementAt(i);
			if (box[4] == boxCode)
			{
				// The sprite's cell comes from its position, not from its box.
				int spriteCol = sprites[spriteIndex].posX / TileRenderer.cellWidth;
				int spriteRow = sprites[spriteIndex].posY / TileRenderer.cellHeight;
				// The cell must lie inside the attribute grid, which has attributes[0].length
				// columns and attributes.length rows. The position must lie between layer 0's
				// scroll and scroll plus view size. Otherwise the step is rejected below.
				if (spriteCol < TileRenderer.attributes[0].length && spriteRow < TileRenderer.attributes.length && spriteCol >= 0 && spriteRow >= 0 && sprites[spriteIndex].posY <= layers[0].scrollY + layers[0].viewHeight && sprites[spriteIndex].posX <= layers[0].scrollX + layers[0].viewWidth && sprites[spriteIndex].posX >= layers[0].scrollX && sprites[spriteIndex].posY >= layers[0].scrollY)
				{
					// check the tiles around the sprite
					for (int tx = spriteCol - 2; tx < spriteCol + 2; ++tx)
					{
						// The scan covers a 4 by 4 block, from two cells before the sprite's cell
						// to one cell after it on each axis.
						for (int ty = spriteRow - 2; ty < spriteRow + 2; ++ty)
						{
							if (tx < TileRenderer.attributes[0].length && ty < TileRenderer.attributes.length && tx >= 0 && ty >= 0)
							{
								// Tile rectangles are shifted by layer 0's scroll, so they are
								// compared with the box in scroll-relative pixels.
								int px = tx * TileRenderer.cellWidth - layers[0].scrollX;
								int py = ty * TileRenderer.cellHeight - layers[0].scrollY;
								if (rectsOverlap(box[0] + sprites[spriteIndex].moveStepX, box[1] + sprites[spriteIndex].moveStepY, box[2], box[3], px, py, TileRenderer.cellWidth, TileRenderer.cellHeight))
								{
									switch (TileRenderer.attributes[ty][tx])
									{
										case 1:
										case 2:
										case 3:
										case 4:
										case 5:
										case 11:
										{
											hit = true;
											// For certain selectedPetIndex values, kinds 1 to 4
											// let the sprite pass: canSwitchPet is cleared and the
											// method returns false at once, with no push-back. For
											// the other listed values, kinds 2 to 4 show a message
											// and still block.
											if (TileRenderer.attributes[ty][tx] == 1)
											{
												if (FightScene.selectedPetIndex == 4)
												{
													FightScene.canSwitchPet = false;
													return false;
												}
											} else if (TileRenderer.attributes[ty][tx] == 2)
											{
												if (FightScene.selectedPetIndex == 2 || FightScene.selectedPetIndex == 4)
												{
													FightScene.canSwitchPet = false;
													return false;
												}
												if (FightScene.selectedPetIndex == 0 || FightScene.selectedPetIndex == 1 || FightScene.selectedPetIndex == 3)
												{
													FightScene.messageShown = true;
													FightScene.showMessage = true;
													FightScene.message = "水好深！骑螃蟹或龙试试？";
												}
											} else if (TileRenderer.attributes[ty][tx] == 3)
											{
												if (FightScene.selectedPetIndex == 3 || FightScene.selectedPetIndex == 4)
												{
													FightScene.canSwitchPet = false;
													return false;
												}
												if (FightScene.selectedPetIndex == 0 || FightScene.selectedPetIndex == 1 || FightScene.selectedPetIndex == 2)
												{
													FightScene.messageShown = true;
													FightScene.showMessage = true;
													FightScene.message = "这么高！只有火鼠才能跳上去吧！";
												}
											} else if (TileRenderer.attributes[ty][tx] == 4)
											{
												if (FightScene.selectedPetIndex == 3 || FightScene.selectedPetIndex == 4)
												{
													FightScene.canSwitchPet = false;
													return false;
												}
												if (FightScene.selectedPetIndex == 0 || FightScene.selectedPetIndex == 1 || FightScene.selectedPetIndex == 2)
												{
													FightScene.messageShown = true;
													FightScene.showMessage = true;
													FightScene.message = "岩浆好烫！骑火鼠或龙试试？";
												}
											} else
											{
												// Kinds 5 and 11 block and set canSwitchPet.
												System.out.println("=%YYYYYYYYYYYYYYYY");
												FightScene.canSwitchPet = true;
											}
											if (TileRenderer.attributes[ty][tx] == 11)
											{
												// Kind 11 fires once: after the scene switch and the
												// player state change, the cell is cleared to 0 so
												// later checks pass through it.
												FightScene.activeIndex = -1;
												FightScene.switchScene(0);
												FightScene.tick();
												TileRenderer.attributes[ty][tx] = 0;
												FightScene.setPlayerState(sprites[spriteIndex], 100, -1);
											}
											if (sprites[spriteIndex].moveStepY == 0)
											{
												// Example: box at x 10, step 4, width 8, tile at px
												// 20 gives -(10 + 4 + 8 - 20 + 2) = -4. Any box at
												// or right of px takes the second branch.
												if (box[0] < px)
												{
													sprites[spriteIndex].pushBackX = -(box[0] + sprites[spriteIndex].moveStepX + box[2] - px + 2);
												} else if (box[0] >= px)
												{
													sprites[spriteIndex].pushBackX = px + TileRenderer.cellWidth - box[0] - sprites[spriteIndex].moveStepX + 2;
												} else if (sprites[spriteIndex].moveStepX > 0)
												{
													sprites[spriteIndex].pushBackX = -sprites[spriteIndex].moveStepX;
												} else
												{
													sprites[spriteIndex].pushBackX = sprites[spriteIndex].moveStepX;
												}
												// A horizontal step returns on the first blocking
												// tile; a diagonal step sets no correction, keeps
												// hit true and scans on.
												return true;
											}
											if (sprites[spriteIndex].moveStepX == 0)
											{
												if (box[1] < py)
												{
													sprites[spriteIndex].pushBackY = -(box[1] + sprites[spriteIndex].moveStepY + box[3] - py + 2);
												} else if (box[1] > py)
												{
													sprites[spriteIndex].pushBackY = py + TileRenderer.cellHeight - box[1] - sprites[spriteIndex].moveStepY + 2;
												} else if (sprites[spriteIndex].moveStepY > 0)
												{
													sprites[spriteIndex].pushBackY = -sprites[spriteIndex].moveStepY;
												} else
												{
													sprites[spriteIndex].pushBackY = sprites[spriteIndex].moveStepY;
												}
												return true;
											}
											break;
										}
										case 10:
										{
											FightScene.switchScene(0);
											FightScene.tick();
											// Each event code 27 entry whose first two arguments
											// equal this tile's column and row moves the script to
											// the entry named by its third argument;
											// Integer.parseInt throws on a non-numeric argument.
											for (int entry = 0; entry < ScriptEngine.scripts[0].size(); ++entry)
											{
												if (FightScene.getEventCode(entry) == 27 && tx == Integer.parseInt(FightScene.getEventArgs(entry)[0]) && ty == Integer.parseInt(FightScene.getEventArgs(entry)[1]))
												{
													ScriptEngine.setPosition(FightScene.battle.indexOfScript(FightScene.getEventArgs(entry)[2]), 0);
												}
											}
											return true;
										}
										default:
										{
											// A non-blocking tile only sets canSwitchPet.
											FightScene.canSwitchPet = true;
											break;
										}
									}
								}
							}
						}
					}
					// This box is done; later boxes with the same code are scanned as well.
					continue;
				}
				// outside the map or the visible area
				sprites[spriteIndex].pushBackX = -sprites[spriteIndex].moveStepX;
				sprites[spriteIndex].pushBackY = -sprites[spriteIndex].moveStepY;
				// The push-back is the negated step, and the true result makes moveSprite undo the
				// step.
				return true;
			}
		}
		return hit;
	}

	/**
	 * Checks the sprite at spriteIndex against every sprite except itself and the player. The first
	 * overlapping sprite decides the result: true when both sprites have boxesEnabled, false
	 * otherwise. While the player's requested state is 24, nothing is tested.
	 */
	public final boolean checkSpriteHits(int spriteIndex)
	{
		if (spriteIndex == FightScene.playerIndex && FightScene.actors[FightScene.playerIndex].requestedState == 24)
		{
			this.hoveredIndex = -1;
			return false;
		}
		for (int other = 0; other < sprites.length; ++other)
		{
			// Each actor's own collisionBoxCode selects which of its boxes take part.
			if (other != spriteIndex && other != FightScene.playerIndex && resolveSpriteOverlap(sprites[spriteIndex], sprites[other], sprites[spriteIndex].collisionBoxCode, sprites[other].collisionBoxCode))
			{
				if (sprites[spriteIndex].boxesEnabled && sprites[other].boxesEnabled)
				{
					for (int entry = 0; entry < ScriptEngine.scripts[0].size(); ++entry)
					{
						// Every event code 17 entry that names the touched actor's label is
						// handled, not just the first.
						if (FightScene.getEventCode(entry) == 17 && sprites[other].label.equals(FightScene.getEventArgs(entry)[0]))
						{
							// moveSprite sets dirty after each contact and clears it after a free
							// step, so the entity is created only on the first step of a contact.
							if (sprites[other].tag != null && !sprites[spriteIndex].dirty)
							{
								FightScene.currentEntity = FightScene.createEntity(sprites[other].tag, 0);
								FightScene.currentEntity.setPosition(sprites[other].baseX, sprites[other].baseY);
								sprites[other].groupId = 0;
							}
							// The argument needs at least two characters; a bx prefix requests a
							// stop.
							if (FightScene.getEventArgs(entry)[0].substring(0, 2).equals("bx"))
							{
								FightScene.stopRequested = true;
							}
							// When several entries match, the last one stays in hoveredIndex.
							this.hoveredIndex = entry;
						}
					}
					return true;
				}
				return false;
			}
			// Every candidate that is skipped or missed clears hoveredIndex, so a false result
			// leaves it at -1 whenever sprites is not empty.
			this.hoveredIndex = -1;
		}
		return false;
	}

	public final void setLayers(ScrollLayer l)
	{
		// Replaces any earlier array; only one layer is kept.
		layers = new ScrollLayer[1];
		layers[0] = l;
	}

	public final void setTileMaps(TileRenderer t)
	{
		tileMaps = new TileRenderer[1];
		tileMaps[0] = t;
	}

	public final void setSprites(Actor[] s)
	{
		sprites = s;
	}

	public static final boolean rectsOverlap(int ax, int ay, int aWidth, int aHeight, int bx, int by, int bWidth, int bHeight)
	{
		// Only the widths are checked for zero, so a zero height can still overlap. Shared edges
		// count: a box at x 0 with width 10 overlaps one at x 10.
		if (aWidth == 0 || bWidth == 0)
		{
			return false;
		}
		if (ax + aWidth < bx || ax > bx + bWidth || ay > by + bHeight || ay + aHeight < by)
		{
			return false;
		}
		return true;
	}

	public static final void freeLayerImages()
	{
		if (layers != null)
		{
			// Only layer 0 is released, and layers itself stays set.
			layers[0].releaseImage();
		}
	}

	public final void resetLayers()
	{
		for (int layer = 0; layer < layers.length; ++layer)
		{
			// Clears the scroll state, then redraws the whole buffer from tile map 0.
			layers[layer].reset();
			drawLayerTiles(layer, 0);
		}
	}

	private final void drawLayerTiles(int layerIndex, int tileMapIndex)
	{
		if (!layers[layerIndex].tiled)
		{
			return;
		}
		Graphics g = layers[layerIndex].bufferGraphics;
		short col = layers[layerIndex].colIndex;
		short row = layers[layerIndex].rowIndex;
		short cursorCol = layers[layerIndex].colCursor;
		short cursorRow = layers[layerIndex].rowCursor;
		// Map cell (col + i, row + j) goes into the wrapped buffer slot (colCursor + i, rowCursor
		// + j); while suppressDraw is set, nothing is drawn.
		for (int i = 0; i < layers[layerIndex].colSpan; ++i)
		{
			for (int j = 0; j < layers[layerIndex].rowSpan; ++j)
			{
				if (!this.suppressDraw)
				{
					tileMaps[tileMapIndex].drawCell(g, col + i, row + j, layers[layerIndex].wrapColumn(cursorCol + i), layers[layerIndex].wrapRow(cursorRow + j));
				}
			}
		}
	}

	public final void setTile(int x, int y, int value)
	{
		// Indexed [y][x]; the cast keeps only the low 8 bits of value.
		TileRenderer.attributes[y][x] = (byte) value;
	}

	/**
	 * Applies the step (dx, dy) first and tests afterwards. Returns false for a zero
	 * step, or when checks are skipped for a scripted walk without fadeOut. Otherwise returns true,
	 * even when the step was undone.
	 */
	public final boolean moveSprite(int s, int unused, int dx, int dy)
	{
		this.offsetX = dx;
		this.offsetY = dy;
		if (offsetX == 0 && offsetY == 0)
		{
			return false;
		}
		// The step is applied first, and old corrections are cleared so the checks below start
		// from zero.
		sprites[s].moveBy(offsetX, offsetY);
		sprites[s].pushBackX = 0;
		sprites[s].pushBackY = 0;
		// Only the actor that a script walks skips the tests; a waiting script never lets the
		// player's own step through.
		if (!FightScene.fadeOut && FightScene.isScriptWaiting() && FightScene.activeIndex == s)
		{
			return false;
		}
		if (resolveTileCollision(s, sprites[s].collisionBoxCode))
		{
			// A tile hit undoes the whole step; the pushBackX and pushBackY set by the tile check
			// are not applied here.
			sprites[s].moveBy(-offsetX, -offsetY);
			return true;
		}
		if (checkSpriteHits(s))
		{
			sprites[s].dirty = true;
			// Applies the correction that resolveSpriteOverlap left in pushBackX and pushBackY.
			sprites[s].moveBy(sprites[s].pushBackX, sprites[s].pushBackY);
			// Pushed non-player sprites switch axis. Priority 1 or 2 becomes 3 or 4 by the sign of
			// moveStepX; 3 or 4 becomes 1 or 2 by the sign of moveStepY.
			switch (sprites[s].facingDirection)
			{
				case 2:
				{
					// The player keeps its facing; only other sprites turn.
					if (s == FightScene.playerIndex)
					{
						break;
					}
					if (sprites[s].moveStepX < 0)
					{
						sprites[s].facingDirection = 3;
						break;
					}
					if (sprites[s].moveStepX >= 0)
					{
						sprites[s].facingDirection = 4;
						break;
					}
					break;
				}
				case 1:
				{
					if (s == FightScene.playerIndex)
					{
						break;
					}
					if (sprites[s].moveStepX < 0)
					{
						sprites[s].facingDirection = 3;
						break;
					}
					if (sprites[s].moveStepX >= 0)
					{
						sprites[s].facingDirection = 4;
						break;
					}
					break;
				}
				case 3:
				{
					if (s == FightScene.playerIndex)
					{
						break;
					}
					if (sprites[s].moveStepY < 0)
					{
						sprites[s].facingDirection = 1;
						break;
					}
					if (sprites[s].moveStepY >= 0)
					{
						sprites[s].facingDirection = 2;
						break;
					}
					break;
				}
				case 4:
				{
					if (s == FightScene.playerIndex)
					{
						break;
					}
					if (sprites[s].moveStepY < 0)
					{
						sprites[s].facingDirection = 1;
						break;
					}
					if (sprites[s].moveStepY >= 0)
					{
						sprites[s].facingDirection = 2;
						break;
					}
					break;
				}
			}
		} else
		{
			// A free step clears dirty, so the next contact counts as new in checkSpriteHits.
			sprites[s].dirty = false;
		}
		return true;
	}

	private final void paintTiles(Graphics g, int layerIndex)
	{
		// Maps are drawn from last to first, so map 0 ends up on top.
		for (int map = tileMaps.length - 1; map >= 0; --map)
		{
			int startCol = layers[layerIndex].scrollX / TileRenderer.cellWidth;
			int startRow = layers[layerIndex].scrollY / TileRenderer.cellHeight;
			// One extra cell covers the partly visible tile at each edge: viewWidth 176 with
			// 16-pixel cells gives 175 / 16 + 2 = 12 columns.
			int tilesX = (layers[layerIndex].viewWidth - 1) / TileRenderer.cellWidth + 2;
			int tilesY = (layers[layerIndex].viewHeight - 1) / TileRenderer.cellHeight + 2;
			for (int row = startRow; row < startRow + tilesY; ++row)
			{
				for (int col = startCol; col < startCol + tilesX; ++col)
				{
					tileMaps[map].drawCellIfSet(g, col, row, col * TileRenderer.cellWidth - layers[layerIndex].scrollX + layers[layerIndex].viewX, row * TileRenderer.cellHeight - layers[layerIndex].scrollY + layers[layerIndex].viewY);
				}
			}
		}
	}

	public final void scrollLayer(int layerIndex, int tileMapIndex, int dx, int dy)
	{
		if (dx == 0 && dy == 0)
		{
			return;
		}
		int targetX = layers[layerIndex].scrollX + dx;
		int targetY = layers[layerIndex].scrollY + dy;
		// clamp the scroll to the map bounds
		int stepX;
		// Example: 40 columns of 16 pixels, viewWidth 176, scrollX 460 and dx 10 give a target of
		// 470, which would end at 646, past 640. So stepX = 640 - 176 - 460 = 4 and scrolledX is
		// false.
		if (targetX < 0)
		{
			stepX = 0 - layers[layerIndex].scrollX;
			scrolledX = true;
		} else if (targetX + layers[layerIndex].viewWidth > TileRenderer.cols * TileRenderer.cellWidth)
		{
			stepX = TileRenderer.cols * TileRenderer.cellWidth - layers[layerIndex].viewWidth - layers[layerIndex].scrollX;
			scrolledX = false;
		} else
		{
			stepX = dx;
			scrolledX = true;
		}
		int stepY;
		if (targetY < 0)
		{
			stepY = 0 - layers[layerIndex].scrollY;
			scrolledY = true;
		} else if (targetY + layers[layerIndex].viewHeight > TileRenderer.rows * TileRenderer.cellHeight)
		{
			stepY = TileRenderer.rows * TileRenderer.cellHeight - layers[layerIndex].viewHeight - layers[layerIndex].scrollY;
			scrolledY = false;
		} else
		{
			stepY = dy;
			scrolledY = true;
		}
		// A zero step reports no scroll, even after a clamp at 0.
		if (stepX == 0)
		{
			scrolledX = false;
		}
		if (stepY == 0)
		{
			scrolledY = false;
		}
		// scroll sets the dirty flags and strip counts read below; a non-tiled layer only moves
		// its scroll position.
		layers[layerIndex].scroll(stepX, stepY);
		if (!layers[layerIndex].tiled)
		{
			return;
		}
		Graphics g = layers[layerIndex].bufferGraphics;
		if (layers[layerIndex].dirtyRight)
		{
			short stripCols = layers[layerIndex].stripCols;
			short rowSpan = layers[layerIndex].rowSpan;
			// scroll already advanced colCursor by stripCols, so the slots at colCursor -
			// stripCols are the ones that left the left edge. They are refilled with the map
			// columns now at the right end of the span.
			int col = layers[layerIndex].colIndex + layers[layerIndex].colSpan - layers[layerIndex].stripCols;
			short row = layers[layerIndex].rowIndex;
			int cursorCol = layers[layerIndex].colCursor - layers[layerIndex].stripCols;
			short cursorRow = layers[layerIndex].rowCursor;
			for (int i = 0; i < stripCols; ++i)
			{
				for (int j = 0; j < rowSpan; ++j)
				{
					// This edge draws full cells even while suppressDraw is set; the other three
					// switch to outlines.
					tileMaps[tileMapIndex].drawCell(g, col + i, row + j, layers[layerIndex].wrapColumn(cursorCol + i), layers[layerIndex].wrapRow(cursorRow + j));
				}
			}
			layers[layerIndex].dirtyRight = false;
		}
		if (layers[layerIndex].dirtyLeft)
		{
			short stripCols = layers[layerIndex].stripCols;
			short rowSpan = layers[layerIndex].rowSpan;
			short col = layers[layerIndex].colIndex;
			short row = layers[layerIndex].rowIndex;
			// visibleCols + 1 equals colSpan for the layer that last set visibleCols, so after
			// wrapping the slots start at the new colCursor.
			int cursorCol = layers[layerIndex].colCursor + ScrollLayer.visibleCols + 1;
			short cursorRow = layers[layerIndex].rowCursor;
			for (int i = 0; i < stripCols; ++i)
			{
				for (int j = 0; j < rowSpan; ++j)
				{
					if (!this.suppressDraw)
					{
						tileMaps[tileMapIndex].drawCell(g, col + i, row + j, layers[layerIndex].wrapColumn(cursorCol + i), layers[layerIndex].wrapRow(cursorRow + j));
					} else
					{
						// While suppressDraw is set, drawCellOutline draws the cell in
						// highlightColor.
						tileMaps[tileMapIndex].drawCellOutline(g, col + i, row + j, layers[layerIndex].wrapColumn(cursorCol + i), layers[layerIndex].wrapRow(cursorRow + j), this.highlightColor);
					}
				}
			}
			layers[layerIndex].dirtyLeft = false;
		}
		if (layers[layerIndex].dirtyBottom)
		{
			short stripRows = layers[layerIndex].stripRows;
			short colSpan = layers[layerIndex].colSpan;
			// Same scheme as the right edge, for rows: the last stripRows map rows go into the
			// slots that left the top.
			int row = layers[layerIndex].rowIndex + layers[layerIndex].rowSpan - layers[layerIndex].stripRows;
			short col = layers[layerIndex].colIndex;
			int cursorRow = layers[layerIndex].rowCursor - layers[layerIndex].stripRows;
			short cursorCol = layers[layerIndex].colCursor;
			for (int i = 0; i < colSpan; ++i)
			{
				for (int j = 0; j < stripRows; ++j)
				{
					if (!this.suppressDraw)
					{
						tileMaps[tileMapIndex].drawCell(g, col + i, row + j, layers[layerIndex].wrapColumn(cursorCol + i), layers[layerIndex].wrapRow(cursorRow + j));
					} else
					{
						tileMaps[tileMapIndex].drawCellOutline(g, col + i, row + j, layers[layerIndex].wrapColumn(cursorCol + i), layers[layerIndex].wrapRow(cursorRow + j), this.highlightColor);
					}
				}
			}
			layers[layerIndex].dirtyBottom = false;
		}
		if (layers[layerIndex].dirtyTop)
		{
			short stripRows = layers[layerIndex].stripRows;
			short colSpan = layers[layerIndex].colSpan;
			short row = layers[layerIndex].rowIndex;
			short col = layers[layerIndex].colIndex;
			// visibleRows + 1 equals rowSpan for the layer that last set it, so after wrapping the
			// slots start at the new rowCursor.
			int cursorRow = layers[layerIndex].rowCursor + ScrollLayer.visibleRows + 1;
			short cursorCol = layers[layerIndex].colCursor;
			for (int i = 0; i < colSpan; ++i)
			{
				for (int j = 0; j < stripRows; ++j)
				{
					if (!this.suppressDraw)
					{
						tileMaps[tileMapIndex].drawCell(g, col + i, row + j, layers[layerIndex].wrapColumn(cursorCol + i), layers[layerIndex].wrapRow(cursorRow + j));
					} else
					{
						tileMaps[tileMapIndex].drawCellOutline(g, col + i, row + j, layers[layerIndex].wrapColumn(cursorCol + i), layers[layerIndex].wrapRow(cursorRow + j), this.highlightColor);
					}
				}
			}
			layers[layerIndex].dirtyTop = false;
		}
	}

	public final int[] sortSpritesByY(Actor[] a)
	{
		// Returns indexes ordered by posY from largest to smallest; a swap happens only on a
		// strict less-than, and the cost is quadratic in the array length.
		int[] order = new int[a.length];
		int[] ys = new int[a.length];
		for (int i = 0; i < a.length; ++i)
		{
			order[i] = i;
			ys[i] = a[i].posY;
		}
		for (int i = 0; i < a.length; ++i)
		{
			for (int j = i + 1; j < a.length; ++j)
			{
				if (ys[order[i]] < ys[order[j]])
				{
					int temp = order[i];
					order[i] = order[j];
					order[j] = temp;
				}
			}
		}
		return order;
	}

	public final void paintLayer(Graphics g, int layerIndex)
	{
		// The caller's clip is saved here and restored at the end, so clipping to the view does
		// not leak out.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.setClip(layers[layerIndex].viewX, layers[layerIndex].viewY, layers[layerIndex].viewWidth, layers[layerIndex].viewHeight);
		if (layers[layerIndex].tiled)
		{
			layers[layerIndex].drawBuffer(g);
		} else
		{
			paintTiles(g, layerIndex);
		}
		g.setClip(cx, cy, cw, ch);
	}

	public final void paintSprites(Graphics g, int layerIndex, Actor[] a)
	{
		// The loop walks order from its end, so sprites with lower posY are drawn first and the
		// lowest on screen end up on top.
		int[] order = sortSpritesByY(a);
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.setClip(layers[layerIndex].viewX, layers[layerIndex].viewY, layers[layerIndex].viewWidth, layers[layerIndex].viewHeight);
		for (int i = a.length - 1; i >= 0; --i)
		{
			int sprite = order[i];
			int boxWidth = 0;
			int boxHeight = 0;
			for (int j = 0; j < a[sprite].vector.size(); ++j)
			{
				int[] box = (int[]) a[sprite].vector.elementAt(j);
				if (box[4] == a[sprite].extentBoxCode)
				{
					// The extent comes from the last box tagged extentBoxCode, widened by 10 pixels.
					// With no such box it stays 0.
					boxWidth = box[2] + 10;
					boxHeight = box[3];
				}
			}
			// draw only sprites that reach into the visible area
			if (a[sprite].boxesEnabled && a[sprite].posX - boxWidth / 2 <= layers[layerIndex].scrollX + layers[layerIndex].viewX + layers[layerIndex].viewWidth && a[sprite].posX + boxWidth / 2 >= layers[layerIndex].scrollX + layers[layerIndex].viewX && a[sprite].posY + 10 >= layers[layerIndex].scrollY + layers[layerIndex].viewY && a[sprite].posY - (boxHeight + 10) <= layers[layerIndex].scrollY + layers[layerIndex].viewHeight + layers[layerIndex].viewY || FightScene.pendingRedraw)
			{
				a[sprite].cameraX = -layers[layerIndex].scrollX + layers[layerIndex].viewX;
				a[sprite].cameraY = -layers[layerIndex].scrollY + layers[layerIndex].viewY;
				// A parent gets the same camera offset before the frame is drawn.
				if (a[sprite].parent != null)
				{
					a[sprite].parent.cameraX = -layers[layerIndex].scrollX + layers[layerIndex].viewX;
					a[sprite].parent.cameraY = -layers[layerIndex].scrollY + layers[layerIndex].viewY;
				}
				a[sprite].drawFrame(g);
				// While suppressDraw is set, the sprite's boxes are drawn over it in borderColor.
				if (this.suppressDraw)
				{
					a[sprite].drawBoxes(g, this.borderColor);
				}
			}
		}
		g.setClip(cx, cy, cw, ch);
	}
}
