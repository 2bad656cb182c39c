/*
 * Lets the player choose a starting level from nine entries. A selection is written to the shared
 * level field and saved at once, and both commands return to the main menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * LevelSelectList allows the user to select the level to start from.
 */
public class LevelSelectList extends List implements CommandListener {

	private final Command selectCommand;
	private final Command backCommand;
	private final GameMIDlet midlet;

	/**
	 * Creates a new LevelSelectList instance.
	 *
	 * @param m the parent <code>MIDlet</code>.
	 */
	public LevelSelectList(GameMIDlet m) {
		super(GameMIDlet.strLevel[0], IMPLICIT);
		midlet = m;
		// Labels are 1-based while the stored index is 0-based: picking "3" stores level 2.
		for (int i = 0; i < 9; ++i) {
			append(String.valueOf(i+1), null);
		}	
		// midlet.level must be 0 to 8 here, or List rejects the index.
		setSelectedIndex(midlet.level, true);
		selectCommand = new Command(GameMIDlet.strSelect[0], Command.OK, 1);
		backCommand = new Command(GameMIDlet.strBack[0], Command.EXIT, 1);
		addCommand(selectCommand);
		addCommand(backCommand);
        setCommandListener(this);
    }

	public void commandAction(Command c, Displayable d) {
		if (c == selectCommand) {
			midlet.level = getSelectedIndex();
			// Saved before leaving, so the choice persists even if the menu is never revisited.
			midlet.saveSettings();
			midlet.showMainMenu();
		} else if (c == backCommand) {
			midlet.showMainMenu();
		}
	}
}
