/*
 * Pause menu shown by GameMIDlet.pauseGame with three fixed entries: resume, settings and return
 * to title. Choices are matched by label text. Settings opens in mode 1 so that confirming it
 * resumes the game, and returning to title replays the first sound when sound is on.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class PauseMenuList
    extends List
    implements CommandListener
{

    public PauseMenuList(GameMIDlet pmidlet)
    {
        super(GameMIDlet.strPauseMenuTitle[0], IMPLICIT);
        midlet = pmidlet;
        for (int i = 0; i < menuItems.length; i++)
            append(menuItems[i], null);

        selectCommand = new Command(GameMIDlet.strSelect[0], Command.OK, 1);
        addCommand(selectCommand);
        setCommandListener(this);
    }
 
    public void commandAction(Command c, Displayable d)
    {
        String label = getString(getSelectedIndex());
        if (c == selectCommand)
        {
            // Only the select command exists, so no other command needs handling.
            if (label.equals(menuItems[0]))
                midlet.continueGame();
            else if (label.equals(menuItems[1]))
                midlet.showSettings(1);
            else if (label.equals(menuItems[2])){
            	// Mirrors the start-up sequence in the GameMIDlet constructor before going back to
            	// the title.
            	if(midlet.soundEnabled){
            		midlet.feedbackPlayer.resume();
            		midlet.feedbackPlayer.playFirstSound();
            	}
                // The title splash moves to the main menu after its timer, and since paused stays
                // true, that menu still offers "Continue game".
                midlet.showTitle();
            }
        }
    }

    private final GameMIDlet midlet;
    private final Command selectCommand;
private static final String[] menuItems={GameMIDlet.strResume[0], GameMIDlet.strSettings[0], GameMIDlet.strMainMenu[0]};
}
