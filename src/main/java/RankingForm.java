/*
 * Builds a form that, 500 ms after it is constructed, fetches the player's ranking over HTTP on a
 * timer thread and appends the outcome to itself. The constructor calls requestRanking, whose
 * one-shot task runs fetchRanking. fetchRanking builds the query from the midlet's playerName and
 * its encodeNumber result, then stores the reply in the shared response field. The task then sets
 * finished, which commandAction checks before letting Back return to the title screen.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/*
Queries the ranking server for the current player's ranking and shows the
result. The player name is sent together with an encoded form of it.
*/
class RankingForm extends Form implements CommandListener {
    private final GameMIDlet midlet;
    private Command backCommand;
    private Timer timer;
    private boolean finished;
    String response = null;

    public RankingForm(GameMIDlet midlet) {
        super("Ranking");
        this.midlet = midlet;
        finished = false;
        append("Connecting to server......\n\n");
        backCommand = new Command("Back", Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);

        // initial the connection and load the ranking from the server
        requestRanking();
    }

    /**
     * Back does nothing until the timer task has set finished, which it does after either a reply
     * or an error.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (finished) {
            midlet.showTitle();
        }
    }

    private static String encodeNumber(String str1) {
        // Left-pads the number to ten characters with zeros. Input longer than ten makes substring
        // throw, and any non-digit makes parseInt throw; both reach the task's catch and show as a
        // connection error.
        String str2 = "0000000000".substring(0, 10 - str1.length()) + str1;

        String[] substring = {
            "20", "18", "24", "14", "15", "22", "11", "24", "14", "11"
        };

        // m + 5 is 4, the divisor used for both output characters below.
        int m = -1;

        String outputstr = "";

        // each padded digit is shifted and written as two base-4 digits
        for (int i = 0; i < str2.length(); i++) {
            // For example, digit 5 at position 0 gives j = 48 + 5 - 20 = 33, written as 33 / 4 = 8
            // and 33 % 4 = 1, so "81". Each quotient and remainder is written in hex, so every
            // digit yields two characters, twenty in all.
            int j = 48 + Integer.parseInt(str2.substring(i, i + 1)) - Integer.parseInt(substring[i]);
            String str3 = "";
            str3 = str3 + Integer.toHexString(j / (m + 5));
            String str4 = "";
            str4 = str4 + Integer.toHexString(j % (m + 5));
            outputstr = outputstr + str3 + str4;

        }

        return outputstr;
    }

    private void fetchRanking() throws IOException {
        HttpConnection objConnection = null;
        InputStream objIn = null;
        int nCharacter;
        StringBuffer objBuffer = new StringBuffer();
        String urlstring = "";
        try {
            urlstring = "http://www.scoreboard.example/rank.jsp?gameid=" + "4" + "&msisdn=" + midlet.playerName.trim() + "&enmsisdn=" + encodeNumber(midlet.playerName.trim());
            System.out.println(urlstring);
            objConnection = (HttpConnection) Connector.open(urlstring);
            objIn = objConnection.openInputStream();

            // Reading stops at a zero byte or at end of stream, and each byte becomes one char, so
            // multi-byte text is not decoded.
            while (((nCharacter = objIn.read()) != 0) && (nCharacter != -1)) {
                objBuffer.append((char) nCharacter);
            }

            response = objBuffer.toString();

        } finally {
            if (objIn != null) {
                objIn.close();
            }
            if (objConnection != null) {
                objConnection.close();
            }

        }
    }

    public void requestRanking() {
        timer = new Timer();
        // The network call runs on the timer's thread after 500 ms, so it does not block the
        // constructor. Cancelling at the start of run makes the task run only once.
        timer.schedule(new TimerTask() {
            public void run() {
                //stop the timer
                timer.cancel();
                try {
                    fetchRanking();
                } catch (Exception exception) {
                    append("Error connecting to server!");
                    finished = true;
                    return;
                }

                //the server reports an error
                if (response.toLowerCase().trim().equals("system error.")) {
                    append("System Error!");

                } else {
                    //query was successful
                    append("Success!\n");
                    append("Your ranking is: " + response.trim() + "\n");
                    append("Please go to http://digi.scoreboard.example to check the whole ranking status.\n");
                }

                finished = true;
            }
        }, 500);
    }
}
