/*
 * Settings form with two independent check boxes bound to the sound and vibration flags, pre-set
 * from their current values. On OK it writes both flags back, starts or stops sound to match,
 * saves, then returns to the game or main menu depending on the mode it was opened with.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class SettingsForm
    extends Form
    implements CommandListener
{

    public SettingsForm(GameMIDlet pmidlet, PuzzleCanvas pcanvas, int pmode)
    {
        super(GameMIDlet.strSettings[0]);
        midlet = pmidlet;
        canvas = pcanvas;
        mode = pmode;
        // MULTIPLE lets both options be on at once; index 0 is sound and index 1 is vibration,
        // which commandAction relies on.
        optionGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        optionGroup.append(GameMIDlet.strSound[0], null);
        optionGroup.setSelectedIndex(0, pmidlet.soundEnabled);
        optionGroup.append(GameMIDlet.strVibrate[0], null);
        optionGroup.setSelectedIndex(1, pmidlet.vibrationEnabled);
        
        append(optionGroup);
        // The OK command has type CANCEL, so commandAction identifies it by label rather than by
        // type.
        addCommand(new Command(GameMIDlet.strOk[0], Command.CANCEL, 1));
        setCommandListener(this);            
        
    }

    public void commandAction(Command c, Displayable d)
    {
        String label = c.getLabel();
        if (label.equals(GameMIDlet.strOk[0]))
        {
            // Keeping the previous value lets the code detect an off-to-on change.
            boolean sndEnabled = midlet.soundEnabled;
            midlet.soundEnabled = optionGroup.isSelected(0);
            // The first sound starts only when sound is switched on from the main menu (mode 0);
            // from the pause menu the game resumes without it.
            if(mode==0&&!sndEnabled&&midlet.soundEnabled){
                midlet.feedbackPlayer.resume();
                midlet.feedbackPlayer.playFirstSound();
            }
            // Runs whenever sound ends up off, even if it was already off.
            if(!midlet.soundEnabled){
                midlet.feedbackPlayer.stopAll();
            }            
            midlet.vibrationEnabled = optionGroup.isSelected(1);
             // Saved before navigating, so a failure in the navigation below does not lose the
             // settings.
             midlet.saveSettings();
             try{
                 if(mode==1){
                     midlet.continueGame();
                 }
                 else{
                     midlet.showMainMenu();
                 }
                     
            }catch(Exception e){
                System.out.println("error3="+e);
            }
        }
    }
    private ChoiceGroup optionGroup;
    private final PuzzleCanvas canvas;
    private final GameMIDlet midlet;
    private final int mode;
}
