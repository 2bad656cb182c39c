/*
 * Main menu whose entries change with state: "Continue game" appears only while the game is
 * paused, and the ranking entry only once a player name is stored. Because positions shift, a
 * choice is identified by comparing the selected entry's text with the fixed label table, then
 * passed to the matching GameMIDlet navigation method. The exit command quits whatever is
 * selected.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenuList extends List implements CommandListener {

    private final GameMIDlet midlet;
    private final Command selectCommand;
    private final Command exitCommand;
    /**
     * Fixed order used by both the constructor and commandAction: index 1 and index 4 are the
     * optional entries.
     */
    private static final String menuItems[] = {
    	GameMIDlet.strNewGame[0], 
    	GameMIDlet.strContinueGame[0], 
    	GameMIDlet.strSettings[0], 
    	GameMIDlet.strHighScore[0], 
    	GameMIDlet.strRanking[0],
    	GameMIDlet.strLevel[0], 
    	GameMIDlet.strInstructions[0], 
    	GameMIDlet.strAbout[0], 
    	GameMIDlet.strExit[0]};

    MainMenuList(GameMIDlet pmidlet) {
        super(GameMIDlet.strMenuTitle[0], IMPLICIT);
        midlet = pmidlet;
        append(menuItems[0], null);
        if (midlet.paused){
            append(menuItems[1], null);
        }
        // Settings and high score are always shown.
        for (int i = 2; i < 4; i++)
                append(menuItems[i], null);
        if(!midlet.playerName.trim().equals("")){
        	append(menuItems[4], null);
        }
        for (int i = 5; i < menuItems.length; i++)
                append(menuItems[i], null);

        setSelectedIndex(0, true);
        selectCommand = new Command(GameMIDlet.strSelect[0], Command.OK, 1);
        exitCommand = new Command(GameMIDlet.strExit2[0], Command.EXIT, 1);
        addCommand(selectCommand);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // Matching by text rather than position is needed because optional entries shift indexes:
        // with no pause and no name, "Settings" sits at list index 1, not 2.
        String label = getString(getSelectedIndex());
        if (c == selectCommand) {
            if (label.equals(menuItems[0])) {
               midlet.newGame();
	       } else if (label.equals(menuItems[1])) {
                midlet.continueGame();
            } else if (label.equals(menuItems[2])) {
                midlet.showSettings(0);
            } else if (label.equals(menuItems[3])) {
                midlet.showHighScore();
            } else if (label.equals(menuItems[4])) {
                midlet.showRanking();
            } else if (label.equals(menuItems[5])) {
                midlet.showLevelSelect();
            } else if (label.equals(menuItems[6])) {
                midlet.showInstructions();
            } else if (label.equals(menuItems[7])) {
                midlet.showAbout();
            } else if (label.equals(menuItems[8])) {
                midlet.quitGame();
            }
        } else if (c == exitCommand) {
            // Quits regardless of the highlighted entry.
            midlet.quitGame();
        }
    }
}
