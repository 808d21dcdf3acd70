import java.util.Random;

public class MapGenerator {

	/**
	 * The tile array that should be copied over to the level
	 */
	byte[][] tiles;
	/**
	 * A reference to the level it is generating a map for
	 */
	Battlefield level;
	/**
	 * A new instance of the Random class for data generation
	 */
	Random random = new Random();
	Block unit;

	/**
	 * The MapGenerator class constructor. Creates and stores a MapGenerator in memory for
	 * the provided level. It generates the map data in the tiles array and copies each attempt
	 * to the level (copyTilesToLevel()) so that the path check sees it. Generation is repeated
	 * until a path exists from the top-left area to the bottom-right area.
	 * @param level A reference to the level this map will be generated for.
	 * @param mapType The type of map that should be generated
	 * @param unit The unit used when checking that a path exists
	 */
	public MapGenerator(Battlefield level, byte mapType, Block unit) {
		this.level = level;
		this.unit = unit;
		boolean validPathExists = false; //Tracks the success of the pathfinding validator
		while (!validPathExists) {
			tiles = null;
			tiles = generateTiles(mapType);
			applyNoise();
			removeLoneTiles();
			placeSpawns(mapType);
			clearBorders();
			copyTilesToLevel();

			//Check that a path exists from (5, 5) to the opposite corner
			byte startX = 5;
			byte startY = 5;
			byte loops = 0; // Loop breaker
			while (!validPathExists && loops < 30) {
				//Do A*
				level.pathFinder.findPath(startX, startY, (byte)(level.mapSize - 5), (byte)(level.mapSize - 5), level, unit);
				if (level.pathFinder.pathX.length == 0) break; //Sealed off: generate again
				//Continue from where the last search ended
				startX = level.pathFinder.pathX[0];
				startY = level.pathFinder.pathY[0];
				if (startX == level.mapSize - 5 && startY == level.mapSize - 5) {
					validPathExists = true;
				}
				loops++;
			}
		}
	}

	/**
	 * Cycles through the entire map and randomly replaces each tile. Values above 20 become
	 * tile 62 (after subtracting 20), the others tile 52, with a chance that grows with the
	 * value; the remaining tiles become tile 2.
	 */
	public void applyNoise() {
		// Walks every cell, borders included, so border cells that still hold 0 are turned into
		// tile 2 as well.
		int x = level.mapSize;
		while (--x >= 0) {
			int y = level.mapSize;
			while (--y >= 0) {
				byte tile = 52;
				int rand = -1;
				// Values above 20 mark the second tile kind; subtracting 20 maps them back into
				// the same 0..20 chance scale before the roll.
				if (tiles[x][y] > 20) {
					tile = 62;
					tiles[x][y] -= 20;
				}
				// Repeats the draw until it is non-negative, since Math.abs(Integer.MIN_VALUE)
				// stays negative.
				while (rand < 0) {
					rand = Math.abs(random.nextInt());
				}
				// Each unit of value adds about one twentieth of the int range, so 10 gives
				// roughly a 50% chance and 20 or more always places the tile.
				if ((short)tiles[x][y] * 107374182 > rand) {
					tiles[x][y] = tile;
				}
				else {
					tiles[x][y] = 2;
				}
			}
		}
	}

	/**
	 * Turns tiles valued 50 to 62 that have fewer than two identical neighbors into tile 2,
	 * and copies the others onto their upper and left neighbors.
	 */
	public void removeLoneTiles() {
		// Neighbor counts are taken from this snapshot so that cells already copied up and left do
		// not change the counts of later cells.
		byte[][] originalTiles = new byte[level.mapSize][level.mapSize];
		byte x = 0;
		//Copy the tiles first since the algorithm is top left facing
		while (x < level.mapSize) {
			System.arraycopy(tiles[x], 0, originalTiles[x], 0, tiles[x].length);
			x++;
		}
		x = 1;
		byte y = 1;
		// Starts at 1 and stops one short of the edge so that every neighbor index stays inside
		// the array.
		while (x < level.mapSize - 1) {
			while (y < level.mapSize -1) {
				if (tiles[x][y] > 49 && tiles[x][y] < 63) {
					if (countSameNeighbors(originalTiles, x, y) < 2) {
						tiles[x][y] = 2;
					}
					else {
						// A kept tile also overwrites its upper-left, upper and left cells, which
						// thickens clusters.
						tiles[x - 1][y - 1] = tiles[x][y];
						tiles[x - 1][y] = tiles[x][y];
						tiles[x][y - 1] = tiles[x][y];
					}
				}
				y++;
			}
			y = 1;
			x++;
		}
	}

	/**
	 * Clears the top-left and bottom-right corners of the map, keeping any starting base
	 */
	public void clearBorders() {
		byte x = 6;
		//Clear top-left corner
		while (--x >= 1) {
			byte y = 7;
			while (--y >= 1) {
				// Tile 72 marks a base, so bases placed earlier survive the clearing.
				if (tiles[x][y] != 72) {
					tiles[x][y] = 2;
				}
			}
		}
		//Bottom right corner
		x = (byte)(level.mapSize - 1);
		while (--x >= level.mapSize - 12) {
			byte y = (byte)(level.mapSize - 1);
			while (--y >= level.mapSize - 12) {
				if (tiles[x][y] != 72) {
					tiles[x][y] = 2;
				}
			}
		}
	}

	/**
	 * Randomly decides spawn locations for the bases.
	 * Spawns three bases along one side of the map and three along the opposite side.
	 * @param mapType The type of map being generated
	 */
	public void placeSpawns(byte mapType) {
		byte mapSize = level.mapSize;
		byte leftBorder = 4; //Starts at this horizontal offset
		byte rightBorder = (byte)(mapSize - 1);
		// Splits the map into three vertical bands, one base per band on each side.
		byte blockHeight = (byte)((rightBorder) / 3 - 2); //How much range each new base gets
		byte blockWidth = (byte)((rightBorder) / 6 - 4);
		byte offset = 6; //Spawns are always some distance inside the map
		if (mapType != 0 && mapType != 1) {
			blockWidth = (byte)((rightBorder) / 2 - 4);
		}
		byte counter = 0; //Track the number of passes, each pass spawns one base.
		while (counter < 6) {
			if (counter == 3) {
				// From the fourth base onward the horizontal range is mirrored to the far side of
				// the map.
				leftBorder = (byte)(mapSize - leftBorder - blockWidth); //Now it starts from the right
			}
			byte startX;
			if (counter < 3) {
				// Picks a row inside band counter, kept at least offset rows from the edge.
				startX = (byte)(Math.abs(random.nextInt()) % blockHeight + blockHeight * counter + offset);
			}
			else {
				startX = (byte)(Math.abs(random.nextInt()) % blockHeight + blockHeight * (counter - 3) + offset);
			}
			byte startY = (byte)(Math.abs(random.nextInt()) % blockWidth + leftBorder);
			//Step past tiles of value 52
			while (tiles[startX][startY] == 52 && startY > 0 && startY < rightBorder) {
				//Move toward the nearest edge
				if (counter < 3) {
					startY -= 1;
				}
				else {
					startY += 1;
				}
			}
			//Clear the tiles above and left of the base unless it touches the edge
			if (startX - 1 > 0 && startY - 1 > 0) {
				tiles[startX - 1][startY - 1] = 2;
				tiles[startX - 1][startY] = 2;
				tiles[startX][startY - 1] = 2;
			}
			tiles[startX][startY] = 72;
			// Row and column of base counter are stored in spawnX and spawnY.
			level.spawnX[counter] = startX;
			level.spawnY[counter] = startY;
			counter++;
		}
	}

	/**
	 * Creates the raw tile values of a map. The map type is further distinguished through
	 * changes to the variations of it.
	 * @param mapType 0 for a map of concentric rings, 1 for a map that has a lane carved along a path,
	 * and 2 for a map where a fixed percentage of the tiles are one type
	 * @return A byte array that represents the generated tiles
	 */
	public byte[][] generateTiles(byte mapType) {
		byte[][] someTiles = new byte[level.mapSize][level.mapSize];
		Random rand = new Random();
		int offset = -1;
		byte numImages = 6;
		if (mapType == 0) { //Concentric square rings
			// Repeats the draw until it is non-negative, so the offset falls in 0..19.
			while (offset < 0) {
				offset = Math.abs(rand.nextInt());
			}
			offset = offset % 20;
			byte topBorder = (byte)(3 + offset);
			byte bottomBorder = (byte)(61 - offset);
			// Gives the width of each ring. For example, with offset 0 the borders are 3 and 61,
			// so the width is (58/2)/6 = 4.
			byte subWidth = (byte)(((bottomBorder - topBorder)/2) / numImages);
			byte x = 1;
			byte y = 1;
			while (x < level.mapSize - 1) {
				while (y < level.mapSize - 1) {
					// This condition holds for every inner cell, so all inner cells get a ring
					// value; the outermost ring is 24.
					if (x > topBorder || y > topBorder || x < bottomBorder || y < bottomBorder) {
						if (x > topBorder + subWidth && y > topBorder + subWidth &&
								x < bottomBorder - subWidth && y < bottomBorder - subWidth) {
							if  (x > topBorder + (subWidth << 1) && y > topBorder + (subWidth << 1) &&
							 	 x < bottomBorder - (subWidth << 1) && y < bottomBorder - (subWidth << 1)) {
								if (x > topBorder + subWidth * 3 && y > topBorder + subWidth * 3 &&
									x < bottomBorder - subWidth * 3 && y < bottomBorder - subWidth * 3) {
									if (x > topBorder + (subWidth << 2) && y > topBorder + (subWidth << 2) &&
										x < bottomBorder - (subWidth << 2) && y < bottomBorder - (subWidth << 2)) {
										someTiles[x][y] = (byte)20;
									}
									else {
										someTiles[x][y] = (byte)10;
									}
								}
								else {
									someTiles[x][y] = (byte)6;
								}
							}
							else {
								someTiles[x][y] = (byte)2;
							}
						}
						else {
							someTiles[x][y] = (byte)24;
						}
					}
					y++;
				}
				y = 1;
				x++;
			}
		}
		else if (mapType == 1) {
			boolean validMapExists = false;
			byte mapGenerationLoops = 0;
			// At most two attempts are made; if neither finds a route, a ring map is returned
			// instead.
			while (!validMapExists && mapGenerationLoops < 2) {
				mapGenerationLoops++;
				byte [][] map = new byte[level.mapSize][level.mapSize];
				byte x = 1;
				byte y = 1;
				while (x < level.mapSize - 1) {
					while (y < level.mapSize - 1) {
						map[x][y] = 30;
						y++;
					}
					y = 1;
					x++;
				}
				// Fills tiles with noise so that this candidate map, placed in
				// level.tileMap.buildings, can be searched by the pathfinder.
				tiles = map;
				applyNoise();
				int mapGenerationLoop = 0;
				byte startY = (byte)(20 + (Math.abs(rand.nextInt()) % 20));
				byte endY = (byte)(20 + (Math.abs(rand.nextInt()) % 20));
				byte pathWidth = 4;
				byte placeLoop = 0;
				byte pathLoop = 0;
				level.tileMap.cells = map;
				Block tempUnit = new Block(level, (byte)0, startY, new Resource((byte)0), level.baseLayer);
				someTiles = new byte[level.mapSize][level.mapSize];
				byte startX = 0;
				byte pathStartY = startY;
				// Each search is capped by the node limit, so it is resumed from its last end
				// point up to 30 times.
				while (!validMapExists && mapGenerationLoop < 30) {
					//Find the minimum distance between start and end
					level.pathFinder.findPath(startX, pathStartY, (byte)(level.mapSize - 1), endY, level, tempUnit);
					// The path arrays run from the end reached back toward the start, and each
					// cell on them is marked 20.
					while (pathLoop < level.pathFinder.pathX.length) {
						someTiles[level.pathFinder.pathX[pathLoop]][level.pathFinder.pathY[pathLoop]] = 20;
						//Try to place a new tile
						while (placeLoop < 3) {
							byte counter = 0;
							// counter only takes 0 and 1, so the negating branches below are never
							// used.
							while (counter < 2) {
								if (counter == 2) {
									placeLoop = (byte)(0 - placeLoop);
								}
								byte tileLoop = 0;
								while (tileLoop < pathWidth) {
									if (counter == 2) {
										tileLoop = (byte)(0 - tileLoop);
									}
									if (level.pathFinder.pathX[pathLoop] + tileLoop + placeLoop * pathWidth < someTiles.length && level.pathFinder.pathX[pathLoop] + tileLoop + placeLoop * pathWidth > 0 && level.pathFinder.pathY[pathLoop] + tileLoop + placeLoop * pathWidth < someTiles.length) {
										//The value depends on the distance from the path
										if (placeLoop == 0) {
											if (someTiles[level.pathFinder.pathX[pathLoop] + tileLoop + placeLoop * pathWidth][level.pathFinder.pathY[pathLoop] + tileLoop + placeLoop * pathWidth] < (byte)15) {
												someTiles[level.pathFinder.pathX[pathLoop] + tileLoop + placeLoop * pathWidth][level.pathFinder.pathY[pathLoop] + tileLoop + placeLoop * pathWidth] = (byte)17;
											}
										}
										else if (placeLoop == 1 || placeLoop == -1) {
											if (someTiles[level.pathFinder.pathX[pathLoop] + tileLoop + placeLoop * pathWidth][level.pathFinder.pathY[pathLoop] + tileLoop + placeLoop * pathWidth] < (byte)10) {
												someTiles[level.pathFinder.pathX[pathLoop] + tileLoop + placeLoop * pathWidth][level.pathFinder.pathY[pathLoop] + tileLoop + placeLoop * pathWidth] = (byte)12;
											}
										}
										else {
											if (someTiles[level.pathFinder.pathX[pathLoop] + tileLoop + placeLoop * pathWidth][level.pathFinder.pathY[pathLoop] + tileLoop + placeLoop * pathWidth] < (byte)2) {
												someTiles[level.pathFinder.pathX[pathLoop] + tileLoop + placeLoop * pathWidth][level.pathFinder.pathY[pathLoop] + tileLoop + placeLoop * pathWidth] = (byte)2;
											}
										}
									}
									if(counter == 2) {
										tileLoop = (byte)(0 - tileLoop);
									}
									tileLoop++;
								}
								if(counter == 2) {
									placeLoop = (byte)(0 - placeLoop);
								}
								counter++;
							}
							placeLoop++;
						}
						placeLoop = 0;
						pathLoop++;
					}
					if (level.pathFinder.pathX.length == 0) break; //Sealed off: try another map
					//Continue from where the last search ended
					startX = level.pathFinder.pathX[0];
					pathStartY = level.pathFinder.pathY[0];
					pathLoop = 0;
					mapGenerationLoop++;
					if (startX == level.mapSize - 1 && pathStartY == endY) { // A* has found a valid path
						validMapExists = true;
					}
				}
				//Turn every empty tile, including the start, into tile 23
				someTiles[0][startY] = 0;
				byte column = 0;
				// Stops one short of mapSize, so the last row and column are never changed here.
				while (column < level.mapSize - 1) {
					byte row = 0;
					while (row < level.mapSize - 1) {
						if (someTiles[column][row] == 0) {
							someTiles[column][row] = 23;
						}
						row++;
					}
					column++;
				}
				//Number of extra roads, counted down to zero
				byte numPaths = (byte)(((byte)(Math.abs(rand.nextInt())) % 2 + 2));
				byte lastPath = 0;
				//Carve extra roads across the map
				while (numPaths >= 0) {
					//Width of this road
					byte randomPathWidth = (byte)(((byte)(Math.abs(rand.nextInt())) % 2 + 1) + 1);
					// Moves each road further along by a random step taken from an equal share of
					// the remaining width, so the roads move steadily across the map.
					lastPath += (byte)(Math.abs(rand.nextInt()) % ((level.mapSize - 2 - lastPath) / (numPaths + 1)));
					//Stay 10 tiles away from both ends
					byte baseHeight = 10;
					while(baseHeight < level.mapSize - 10) {
						//Clear the road tile
						if (someTiles[lastPath][baseHeight] > 0 && someTiles[lastPath][baseHeight] < 21) {
							someTiles[lastPath][baseHeight] = 0;
						}
						//Clear the road next to it
						if (lastPath + 1 < level.mapSize) {
							if (someTiles[lastPath + 1][baseHeight] > 0 && someTiles[lastPath + 1][baseHeight] < 21) {
								someTiles[lastPath + 1][baseHeight] = 0;
							}
							//Clear the high-valued tiles around the road
							byte baseTileY = -4;
							// Looks 4 cells up and down, which stays inside the array because
							// baseHeight is kept between 10 and mapSize - 11.
							while (baseTileY < 5) {
								if (someTiles[lastPath][baseHeight + baseTileY] > 20) {
									someTiles[lastPath][baseHeight + baseTileY] = 0;
								}
								if (someTiles[lastPath + 1][baseHeight + baseTileY] > 20) {
									someTiles[lastPath + 1][baseHeight + baseTileY] =  0;
								}
								baseTileY++;
							}
						}
						if (lastPath + 2 < level.mapSize) {
							//Widen the road
							if (someTiles[lastPath + 2][baseHeight] > 0 && someTiles[lastPath + 2][baseHeight] < 21) {
								someTiles[lastPath + 2][baseHeight] = 0;
							}
							// randomPathWidth is 2 or 3, so the fourth column is never cleared.
							if (randomPathWidth > 2) {
								if (lastPath + 3 < level.mapSize) {
									if (someTiles[lastPath + 3][baseHeight] > 0 && someTiles[lastPath + 3][baseHeight] < 21) {
										someTiles[lastPath + 3][baseHeight] = 0;
									}
									if (randomPathWidth > 3) {
										if (lastPath + 4 < level.mapSize) {
											if (someTiles[lastPath + 4][baseHeight] > 0 && someTiles[lastPath + 4][baseHeight] < 21) {
												someTiles[lastPath + 4][baseHeight] = 0;
											}
										}
									}
								}
							}
						}
						baseHeight++;
					}
					numPaths--;
				}
			}
			if (!validMapExists) {
				someTiles = generateTiles((byte)0);
			}
		}
		else if (mapType == 2) {
			//Roughly 7 in 20 tiles get value 6, the rest 26
			byte x = 1;
			byte y = 1;
			while (x < level.mapSize - 1) {
				while (y < level.mapSize - 1) {
					int randomNumber = Math.abs(rand.nextInt());
					if (randomNumber % 20 < 7) {
						someTiles[x][y] = 6;
					}
					else {
						someTiles[x][y] = 26;
					}
					y++;
				}
				y = 1;
				x++;
			}
		}
		return someTiles;
	}

	/**
	 * Counts how many of the eight surrounding tiles have the same value as this tile.
	 * Tiles with a value of 2 or less count no neighbors.
	 * @param someTiles The tiles that will be counted
	 * @param x The tile's x position
	 * @param y The tile's y position
	 * @return The number of identical neighbors, as a byte
	 */
	public byte countSameNeighbors(byte[][] someTiles, byte x, byte y) {
		byte neighbors = 0;
		// Tiles valued 2 or less return 0, so removeLoneTiles always removes them.
		if (someTiles[x][y] > 2) {
			if (someTiles[x][y + 1] == someTiles[x][y]) {
				neighbors += 1;
			}
			if (someTiles[x][y - 1] == someTiles[x][y]) {
				neighbors += 1;
			}
			if (someTiles[x + 1][y] == someTiles[x][y]) {
				neighbors += 1;
			}
			if (someTiles[x + 1][y + 1] == someTiles[x][y]) {
				neighbors += 1;
			}
			if (someTiles[x + 1][y - 1] == someTiles[x][y]) {
				neighbors += 1;
			}
			if (someTiles[x - 1][y] == someTiles[x][y]) {
				neighbors += 1;
			}
			if (someTiles[x - 1][y + 1] == someTiles[x][y]) {
				neighbors += 1;
			}
			if (someTiles[x - 1][y - 1] == someTiles[x][y]) {
				neighbors += 1;
			}
		}
		return neighbors;
	}

	/**
	 * Copies the tiles in the tiles array over to the actual level.
 	 */
	public void copyTilesToLevel() {
		byte x = level.mapSize;
		while (--x >= 0) {
			byte y = level.mapSize;
			while (--y >= 0) {
				// level.tileMap.buildings is overwritten cell by cell in place; the arrays have to
				// be at least mapSize in both dimensions.
				level.tileMap.cells[x][y] = tiles[x][y];
			}
		}
	}
}
