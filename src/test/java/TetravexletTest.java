/*
 * Plays the Tetravex MIDlet through the emulator's display as a user would: key presses go in as
 * device key codes and menu choices as command actions, and each one is followed by a wait for the
 * event queue so the board's state can be read straight after. The board canvas is captured once
 * at start-up and shared by all tests, which read its cursor, slots, tiles, selecting and solved
 * fields directly. Most tests begin a new game, so they hold in any order.
 */
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the real MIDlet in the emulator, headless, and plays it through its keys and commands.
 * Runs in name order: the board as started is checked first, and exit ends the MIDlet last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TetravexletTest {
	/**
	 * Tests assume this canvas stays the current screen, which the first and help tests check with
	 * assertSame.
	 */
	private static TetravexBoard board;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// Set before the emulator starts, so AWT never tries to open a window.
		System.setProperty("java.awt.headless", "true");
		// Loading the MIDlet through the system class loader keeps TetravexBoard the same class
		// this test casts to; otherwise the cast below would fail.
		Headless.main(new String[] { "--appclassloader", "system", "Tetravexlet" });
		// Start-up events must be handled before the current screen is read.
		sync();
		board = (TetravexBoard) display().getCurrent();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits until the emulator's event queue has handled everything put in before. */
	private static void sync() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// callSerially runs only after earlier queued events, so reaching countDown shows the
		// queue got past them.
		display().getDisplay().callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		// Fails the test instead of hanging if the queue stalls.
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private static void press(int gameAction) throws InterruptedException {
		// Converting the game action to the device's key code lets the board's own key mapping
		// run.
		display().keyPressed(board.getKeyCode(gameAction));
		sync();
	}

	private static Command find(String label) {
		for (Object ui : display().getCurrentUI().getCommandsUI()) {
			Command c = ((CommandUI) ui).getCommand();
			if (c.getLabel().equals(label)) {
				return c;
			}
		}
		// A missing label gives null, and command() then passes null on to commandAction.
		return null;
	}

	private static void command(String label) throws InterruptedException {
		display().commandAction(find(label), display().getCurrent());
		sync();
	}

	/** Moves the cursor with the arrows from where it stands to slot p. */
	private static void moveTo(int p) throws InterruptedException {
		int at = board.cursor;
		// Columns first, then rows; only one loop of each pair runs. From 7 to 2 that is one RIGHT
		// and two UP, and each press must move exactly one cell.
		for (int col = at % 3; col < p % 3; col++) press(Canvas.RIGHT);
		for (int col = at % 3; col > p % 3; col--) press(Canvas.LEFT);
		for (int row = at / 3; row < p / 3; row++) press(Canvas.DOWN);
		for (int row = at / 3; row > p / 3; row--) press(Canvas.UP);
	}

	/** Picks and places tiles until every tile stands in its own slot. */
	private static void solveWithKeys() throws InterruptedException {
		for (int p = 0; p < 9; p++) {
			int q = 0;
			while (board.slots[q] != p) q++;
			// Slots before p already hold their own tiles, so q is never below p and a swap never
			// undoes earlier work.
			if (q != p) {
				moveTo(q);
				press(Canvas.FIRE);
				moveTo(p);
				press(Canvas.FIRE);
			}
		}
		assertTrue(board.solved);
	}

	/** Paints a board into an image of the given size and gives the colour at x, y. */
	private static int paintedPixel(TetravexBoard b, int width, int height, int x, int y) {
		Image image = Image.createImage(width, height);
		b.paint(image.getGraphics());
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte so the result compares with plain RGB constants.
		return pixel[0] & 0xFFFFFF;
	}

	private static void assertShuffled() {
		boolean[] seen = new boolean[9];
		for (int p = 0; p < 9; p++) {
			// No tile may start at home, on top of the set being a permutation; a value outside 0
			// to 8 fails on the index below.
			assertNotEquals("tile in its own slot", p, board.slots[p]);
			seen[board.slots[p]] = true;
		}
		for (boolean s : seen) assertTrue("not a permutation", s);
		assertFalse(board.solved);
	}

	@Test
	public void test1StartShowsShuffledBoardOfMatchingTiles() {
		assertSame(board, display().getCurrent());
		assertNotNull(find("Nachat'"));
		assertNotNull(find("Vykhod"));
		assertNotNull(find("Spravka"));
		assertShuffled();
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				for (int i = 0; i < 4; i++) {
					assertTrue(board.tiles[row][col][i] >= 1 && board.tiles[row][col][i] <= 9);
				}
				// Index 1 is a tile's right edge and 3 its left; 2 is the bottom and 0 the top.
				if (col < 2) assertEquals(board.tiles[row][col][1], board.tiles[row][col + 1][3]);
				if (row < 2) assertEquals(board.tiles[row][col][2], board.tiles[row + 1][col][0]);
			}
		}

		// On a 240 px screen the board starts at 79, 79; the last cell's diagonals cross at 146, 146.
		Rectangle screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayPaintable();
		int width = screen.width, height = screen.height;
		// Only a board built while the paint area reads 240 by 240 gets that size; the area is
		// restored for later tests.
		screen.width = screen.height = 240;
		TetravexBoard wide = new TetravexBoard();
		screen.width = width;
		screen.height = height;
		assertEquals(0x000000, paintedPixel(wide, 240, 240, 146, 146));
	}

	@Test
	public void test2ArrowsMoveCursorOneCellAndStopAtEdge() throws Exception {
		// UP then LEFT put the cursor in slot 0 from any start.
		command("Nachat'");
		press(Canvas.UP);
		press(Canvas.LEFT);
		assertEquals(0, board.cursor);
		press(Canvas.RIGHT);
		assertEquals(1, board.cursor);
		press(Canvas.DOWN);
		// Slot index is row times three plus column: row 1, column 1 gives 4.
		assertEquals(4, board.cursor);
		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		// From 4, the second RIGHT stops at the edge in 5, one DOWN reaches 8, and the next stops
		// there.
		assertEquals(8, board.cursor);
		press(Canvas.LEFT);
		press(Canvas.UP);
		assertEquals(4, board.cursor);
	}

	@Test
	public void test3FireMoveFireSwapsTwoTiles() throws Exception {
		command("Nachat'");
		byte first = board.slots[0], second = board.slots[1];
		press(Canvas.FIRE);
		assertTrue(board.selecting);
		press(Canvas.RIGHT);
		press(Canvas.FIRE);
		assertEquals(second, board.slots[0]);
		assertEquals(first, board.slots[1]);
		assertFalse(board.selecting);

		byte[] before = board.slots.clone();
		// Selecting and placing on the same cell leaves the slots unchanged.
		press(Canvas.FIRE);
		press(Canvas.FIRE);
		assertArrayEquals(before, board.slots);
	}

	@Test
	public void test4PuttingEveryTileHomeWinsAndStopsKeys() throws Exception {
		command("Nachat'");
		solveWithKeys();
		byte cursor = board.cursor;
		byte[] before = board.slots.clone();
		press(Canvas.LEFT);
		press(Canvas.UP);
		press(Canvas.FIRE);
		press(Canvas.RIGHT);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		// Once solved, every arrow and fire press is ignored.
		assertEquals(cursor, board.cursor);
		assertArrayEquals(before, board.slots);

		// The emulator painted the end screen already; painting again still gives it.
		assertEquals(0xFFFF00, paintedPixel(board, board.getWidth(), board.getHeight(), 0, 0));
	}

	@Test
	public void test5WinNeedsEveryRightAndEveryBottomEdgeToMatch() throws Exception {
		command("Nachat'");
		// Puts each tile home directly, and the fire pairs below make the board check again
		// without moving a tile.
		for (byte p = 0; p < 9; p++) board.slots[p] = p;
		// Changes the bottom-middle tile's right edge, so it no longer matches its neighbour.
		board.tiles[2][1][1]++;
		press(Canvas.FIRE);
		press(Canvas.FIRE);
		assertFalse("a right edge differs", board.solved);
		board.tiles[2][1][1]--;
		// Changes the middle-right tile's bottom edge, so it no longer matches the tile below.
		board.tiles[1][2][2]++;
		press(Canvas.FIRE);
		press(Canvas.FIRE);
		assertFalse("a bottom edge differs", board.solved);
		board.tiles[1][2][2]--;
		press(Canvas.FIRE);
		press(Canvas.FIRE);
		assertTrue(board.solved);
	}

	@Test
	public void test6NewGameAfterWinShufflesAndTakesKeys() throws Exception {
		// Minimising and restoring the window pauses and resumes the MIDlet; the menu keeps one of each.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		// Three means pausing and resuming added no second copy of any command.
		assertEquals(3, display().getCurrentUI().getCommandsUI().size());
		command("Nachat'");
		solveWithKeys();
		command("Nachat'");
		assertShuffled();
		press(Canvas.RIGHT);
		// The new game took the cursor back to 0 and accepts keys again.
		assertEquals(1, board.cursor);
		// The shuffle's last slot has a branch of its own: many games reach it.
		for (int i = 0; i < 50; i++) {
			command("Nachat'");
			assertShuffled();
		}
	}

	@Test
	public void test7HelpShowsRulesAndOkReturnsToBoard() throws Exception {
		command("Spravka");
		Alert help = (Alert) display().getCurrent();
		// The help screen is an Alert whose text holds this phrase.
		assertTrue(help.getString().contains("Cel' igry"));
		command("OK");
		assertSame(board, display().getCurrent());
	}

	@Test
	public void test8ExitEndsMidletAndLauncherTakesOver() throws Exception {
		command("Vykhod");
		// After exit the emulator's launcher is the current MIDlet, so this test must run last.
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
