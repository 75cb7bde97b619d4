/*
 * Runs a 3x3 Tetravex puzzle on a MIDP canvas. generateTiles builds nine tiles whose touching
 * edges share digits when each tile sits at its home position, and shufflePlacement then scatters
 * them. The slots array maps board positions to tile ids, and tiles holds each tile's four digits.
 * keyPressed moves the cursor, swaps two slots after a pair of FIRE presses and rechecks every
 * edge. paint draws the board from slots and tiles or, once solved or timedOut is set, an end
 * message.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The board of game.
 * 
 */
class TetravexBoard extends Canvas {
	/**
	 * Origin coordinates of board
	 */

	private int originX;

	private int originY;

	/**
	 * Tiles and their placement
	 */

	byte tiles[][][] = null;

	/**
	 * Slot index row*3+col holds the id of the tile shown there; an id decodes to
	 * tiles[id/3][id%3].
	 */
	byte slots[] = new byte[9];

	/**
	 * Game state flags
	 */
	boolean active = false;
	boolean selecting = false;
	boolean solved = false;
	boolean timedOut = false;

	/**
	 * Cursor and selected are slot indexes from 0 to 8; selected only matters while selecting is
	 * true.
	 */
	byte cursor;
	byte selected;

	public TetravexBoard() {

		
		int w = this.getWidth();
		int h = this.getHeight();
		

		// Centres the 81-pixel board, which is three 26-pixel cells on a 27-pixel pitch; a 176x208
		// canvas gives origin (47, 63).
		originX = (w - 81) / 2;
		originY = (h - 81) / 2;

		restart();
	}

	private void drawCell(Graphics g, byte tile, int x, int y) {

		boolean highlighted = false;
		int oldColor = 0;
		// Highlights are matched by tile id, which works because each id appears in slots once;
		// the black selection fill wins over the blue cursor fill when both apply.
		if (slots[cursor] == tile
				|| (slots[selected] == tile && selecting)) {

			oldColor = g.getColor();

			highlighted = true;
			if (slots[selected] == tile && selecting) {
				g.setColor(0, 0, 0);
			} else {
				g.setColor(0, 0, 255);
			}
			g.fillRect(x, y, 26, 26);
			// Text goes white on the fill, and the caller's colour is restored at the end so later
			// cells draw black again.
			g.setColor(255, 255, 255);
		}

		byte row = (byte) (tile / 3);
		byte col = (byte) (tile % 3);
		g.drawString(String.valueOf(tiles[row][col][0]), x + 10, y + 10,
				Graphics.BASELINE | Graphics.LEFT);
		g.drawString(String.valueOf(tiles[row][col][3]), x + 2, y + 18,
				Graphics.BASELINE | Graphics.LEFT);
		g.drawString(String.valueOf(tiles[row][col][1]), x + 18, y + 18,
				Graphics.BASELINE | Graphics.LEFT);
		g.drawString(String.valueOf(tiles[row][col][2]), x + 10, y + 26,
				Graphics.BASELINE | Graphics.LEFT);

		// The two diagonals split the cell into the four triangles that hold the side digits.
		g.drawLine(x, y, x + 26, y + 26);
		g.drawLine(x, y + 26, x + 26, y);
		g.drawRect(x, y, 26, 26);

		if (highlighted) {
			g.setColor(oldColor);
		}
	}

	private void drawBoard(Graphics g) {
		int y = 0, x = 0;
		byte i = 0;

		for (byte row = 0; row < 3; row++) {
			y = originY + 27 * row;
			for (byte col = 0; col < 3; col++) {
				x = originX + 27 * col;
				drawCell(g, slots[i], x, y);
				i++;
			}
		}
		g.drawRect(originX - 2, originY - 2, 84, 84);

	}

	protected void paint(Graphics g) {

		if (active || solved || timedOut) {

			g.setColor(0xFFFF00);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());

			g.setColor(0xFF00);
			
			g.fillRect(originX, originY, 81, 81);
			g.setColor(0x000000);

			Font boardFont = null;

			if (solved || timedOut) {
				String overString;
				if (solved){overString = "Igra zakonchena";}
				else {overString = "Vashe vremya isteklo";}
				

				Font f = g.getFont();
				g.drawString(overString, (this.getWidth() - f
						.stringWidth(overString)) / 2, this.getHeight() / 2,
						Graphics.BASELINE | Graphics.LEFT);
				// Clearing active here stops keyPressed from handling keys once the end screen has
				// been painted, until restart sets it again.
				active = false;
			} else {
				boardFont = Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_PLAIN, Font.SIZE_SMALL);
				if (boardFont != null) {
					g.setFont(boardFont);
				}

				drawBoard(g);
			}

		}

	}

	protected void keyPressed(int keyCode) {
		if (active) {
			byte row = (byte) (cursor / 3);
			byte col = (byte) (cursor % 3);

			boolean processed = true;

			boolean modify = false;

			switch (getGameAction(keyCode)) {
			case Canvas.UP:
				// Moves are clamped to the grid, and modify records whether the cursor actually
				// moved.
				if(row>0){row--;modify = true;}
				break;
			case Canvas.LEFT:
				if(col>0){col--;modify = true;}
				break;

			case Canvas.RIGHT:
				if(col<2){col++;modify = true;}
				break;
			case Canvas.DOWN:
				if(row<2){row++;modify = true;}
				break;
			case Canvas.FIRE:
				if (!selecting) {
					selecting = true;
					selected = cursor;
				} else {
					selecting = false;
					boolean matching = true;

					// The second FIRE swaps the selected and cursor slots, even when they are the
					// same slot, and then rechecks the whole board.
					byte picked = slots[selected];
					slots[selected] = slots[cursor];
					slots[cursor] = picked;

					// Each slot is compared only with its right and lower neighbours, so every
					// shared edge is checked once; the loop stops at the first mismatch.
					for (byte i = 0; i < 9 && matching; i++) {
						byte slotRow = (byte) (i / 3);

						byte slotCol = (byte) (i % 3);
						byte tile = slots[i];

						byte tileRow = (byte) (tile / 3);
						byte tileCol = (byte) (tile % 3);

						if (slotCol < 2) {
							byte right = slots[slotRow * 3 + slotCol + 1];
							byte rightRow = (byte) (right / 3);
							byte rightCol = (byte) (right % 3);
							// The right side of this tile must equal the left side of the tile to
							// its right.
							if (tiles[tileRow][tileCol][1] != tiles[rightRow][rightCol][3]) {
								matching = false;
							}
						}

						if (slotRow < 2) {
							byte below = slots[(slotRow + 1) * 3 + slotCol];
							byte belowRow = (byte) (below / 3);
							byte belowCol = (byte) (below % 3);
							if (tiles[tileRow][tileCol][2] != tiles[belowRow][belowCol][0]) {
								matching = false;
							}
						}
					}
					// A true result makes paint show the end message instead of the board.
					solved = matching;

				}
				break;
			default:
				processed = false;
				break;
			}

			// Unmapped keys skip the repaint.
			if (processed) {
				if (modify) {
					cursor = (byte) (row * 3 + col);
				}
				repaint();
			}

		}
	}

	public void restart() {

		solved = false;
		timedOut = false;
		active = false;

		generateTiles();

		if (tiles != null) {
			active = true;
			repaint();
		}
	}

	private boolean isFree(byte row, byte col, byte digit) {

		// Zero is never accepted, so every tile side is a digit from 1 to 9, and no digit repeats
		// within one tile.
		if (digit == 0) {
			return false;
		}

		for (byte i = 0; i < 4; i++) {
			if (tiles[row][col][i] == digit) {
				return false;
			}
		}

		return true;

	}

	private void shufflePlacement(Random rnd) {
		if (tiles != null) {

			byte[] placement = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
			byte id = 0, pos = 0;

			do {
				int value = rnd.nextInt();

				if (value < 0) {
					value *= -1;
				}

				id = (byte) (value % 9);

				// A tile may not take the slot matching its own id, so no tile starts at its home
				// position; ids already used in earlier slots are rejected and another random id
				// is drawn.
				if (id != pos && placement[pos] != 9) {
					boolean freeId = true;

					for (byte i = 0; i < pos; i++) {
						if (slots[i] == id) {
							freeId = false;
							break;
						}
					}

					if (freeId) {
						placement[pos] = 9;
						slots[pos++] = id;
					}
				} else if (id == 8 && pos == 8) {
					// only the last tile is left for the last slot: trade it with the first slot
					boolean lastFree = true;
					for (byte i = 0; i < pos; i++) {
						if (slots[i] == id) {
							lastFree = false;
							break;
						}
					}
					if (lastFree) {
						// Slot 8 takes slot 0's tile and tile 8 moves to slot 0, which keeps both
						// away from their home slots.
						slots[pos++] = slots[0];
						slots[0] = id;
					}
				}

			} while (pos < 9);

		}

	}

	public void generateTiles() {
		tiles = null;
		tiles = new byte[3][3][4];

		Random rnd = new Random();
		byte digit = 0;
		for (byte row = 0; row < 3; row++) {
			for (byte col = 0; col < 3; col++) {
				for (byte i = 0; i < 4; i++) {

					// Sides already copied from the left or upper neighbour are nonzero and are
					// kept.
					if (tiles[row][col][i] == 0) {

						do {
							int value = rnd.nextInt();

							if (value < 0) {
								value *= -1;
							}

							digit = (byte) (value % 10);
						} while (!isFree(row, col, digit));
						tiles[row][col][i] = digit;
						// Copying the right and bottom digits into the neighbours' left and top
						// sides makes the unshuffled layout a solution.
						if (i == 1 && col < 2) {
							tiles[row][col + 1][3] = digit;
						} else if (i == 2 && row < 2) {
							tiles[row + 1][col][0] = digit;
						}
					}

				}
			}
		}
		// Slots is fully rewritten here, and the cursor and selection are reset, so restart leaves
		// no state from the previous game.
		shufflePlacement(rnd);
		cursor = 0;
		selecting = false;
	}

}
