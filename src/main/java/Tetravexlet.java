/*
 * Starts the game as a MIDlet. The constructor builds the board and a help alert, startApp
 * attaches the start and exit commands and shows the board, and commandAction handles all three
 * commands.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Tetravexlet extends MIDlet implements CommandListener {
	private TetravexBoard board = null;
	private boolean started;
	private Alert helpAlert=new Alert("Spravka");
	private Command helpCommand;
	
	public Tetravexlet() {
		
		 // With no timeout, the help text stays until the user dismisses it, after which the
		 // display returns to the board that was current.
		 helpAlert.setTimeout(Alert.FOREVER);
		 helpAlert.setString("Tetravexlet\n Cel' igry: rasstav'te kvadratiki tak, chtoby odinakovye cifry soprikasalis' drug s drugom. Dlya etogo vybirayte kvadrat s pomosch'yu strelok i nazhmite na nyom klavishu 5. Posle, viberite mesto, kuda ego ustanovit': peremestites' na nuzhnoe mesto i nazhmite klavishu 5. Zhelaem udachi!");
		 helpCommand=new Command("Spravka",Command.HELP,1);
		board = new TetravexBoard();
		board.addCommand(helpCommand);
		
		started = true;
	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {

	}
	private Command startCommand = null;
	private Command exitCommand = null;

	public void startApp() {
		Display disp = Display.getDisplay(this);
		// startApp runs again on resume: the commands are made once, so the board keeps one of each.
		if (startCommand == null) {
			startCommand = new Command("Nachat'", Command.SCREEN, 2);
			exitCommand = new Command("Vykhod", Command.EXIT, 2);
		}
		
		board.addCommand(startCommand);
		board.addCommand(exitCommand);
		board.setCommandListener(this);
		disp.setCurrent(board);
	}

	/**
	 * Exit ends the MIDlet, start deals a fresh shuffled puzzle, and help shows the alert over the
	 * board.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		}

		if (c == startCommand) {
			board.restart();
		}
		if(c==helpCommand){
		Display disp = Display.getDisplay(this);
		disp.setCurrent(helpAlert);
		}
	}
}
