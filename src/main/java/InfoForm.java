/*
 * Read-only form that shows one of three texts chosen by infoType (0 rules, 1 credits, 2 score);
 * its single Back command returns to the main menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class InfoForm
    extends Form
    implements CommandListener
{

    public InfoForm(GameMIDlet pmidlet, int infoType, String title)
    {
        super(title);
        midlet = pmidlet;
        addCommand(new Command(GameMIDlet.strBack[0], Command.BACK, 1));
        setCommandListener(this);
        // Any other infoType leaves the form empty apart from the Back command.
        if(infoType==0)
        	showRules();
        else  if(infoType==1)
        	showCredits();
        else if(infoType==2)
        	showScore();
    }

    public void commandAction(Command c, Displayable d)
    {
        // The command is not inspected, since Back is the only one added.
        midlet.showMainMenu();
    }

    private void showRules()
    {
    	append("游戏规则：选择一对相同的图案连线，要求此连线在避开其他图案后，呈现的路径不超过两次转弯，如符合规定则消除此对图案而得分。每一局里玩家需要在规定的时间内消除所有的图案，完成任务后，方能进行下一关。当出现所有图案均无法按要求相连时，游戏会自动打乱图案。");
    }

    private void showCredits()
    {
        append("Brightplay\n");
        append("麻将连连看 \n");
        append("v. 1.00\n\n");
        append("Program by Brightplay\n");
        append("(c) Brightplay 2004.\n\n");
        append("Lumo修改\nlumo@mail.example");                
    }

    private void showScore()
    {
        // Reads midlet.score when the form is built, so later score changes do not show until the
        // form is reopened.
        append(GameMIDlet.strTopScore[0]+String.valueOf(midlet.score));//得分
    }

    private final GameMIDlet midlet;
}
