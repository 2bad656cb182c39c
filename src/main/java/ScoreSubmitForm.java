import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * ScoreSubmitForm prompts the user to enter his/her phone number and name
 * for submitting his/her highscore to the score board website.
 * The submission runs in a timer in order not to block the main UI thread.
 */
class ScoreSubmitForm extends Form implements CommandListener {

	private TextField nameField;
	private TextField phoneField;
	private Command uploadCommand;
	private Command cancelCommand;
	private Command okCommand;
	private final GameMIDlet midlet;
	private final int mode;

	private Timer timer;
	private String phoneNumber;
	private String playerName;
	private boolean submitted;

	/**
	 * Initializes the ScoreSubmitForm.
	 *
	 * @param m GameMIDlet object
	 * @param mode form mode, 0 = in game submit mode, 1 = score submission status mode
	 */
	public ScoreSubmitForm(GameMIDlet m, int mode) {
		super("上传得分");
		this.midlet = m;
		this.mode = mode;
		if (mode == 0) {
			buildForm();
		}
	}

	/**
	 * Initializes the ScoreSubmitForm in submission status mode.
	 */
	public ScoreSubmitForm(GameMIDlet m, int mode, String phoneNumber, String playerName) {
		this(m, mode);
		this.phoneNumber = phoneNumber;
		this.playerName = playerName;
		this.submitted = false;
		append("Connecting to server......\n\n");
		okCommand = new Command("OK", Command.OK, 1);
		addCommand(okCommand);
        setCommandListener(this);
        startUploadTimer();
	}

	public void commandAction(Command c, Displayable d) {
		//if in score submit mode
		if (mode == 0) {
			if (c == uploadCommand) {
				if (validateInput())
					midlet.submitScore(phoneField.getString().trim(), nameField.getString().trim());
			} else if (c == cancelCommand) {
				midlet.showTitle();
			}
		//if in score submission status mode
		}  else {
			if (submitted)
				midlet.showTitle();
		}
	}

	/**
	 * Validates if the user has entered all the required fields, displays an error
	 * message if the fields are incomplete.
	 */
	private boolean validateInput() {
		if (phoneField.getString().trim().length() != 8)  {
			Display.getDisplay(midlet).setCurrent(new Alert("", "Invalid Phone No!", null,  AlertType.ERROR), this);
			return false;
		} else if (nameField.getString().trim().length() <= 0) {
			Display.getDisplay(midlet).setCurrent(new Alert("", "Empty Name!", null,  AlertType.ERROR), this);
			return false;
		}
		return true;
	}
	/**
	 * Encodes a phone number for the score board request.
	 *
	 * @param phone phone number to encode
	 *
	 * @return the encoded String.
	 */
	private static String encodePhone(String phone) {
		phone = "0000000000".substring(0, 10 - phone.length()) + phone;
    	String magicNoStr[]={"20", "18", "24", "14", "15", "22", "11", "24", "14", "11"};
        String s2 = "";
        for(int i = 0; i < phone.length(); i++) {
            int j = 48 + Integer.parseInt(phone.substring(i, i + 1)) - Integer.parseInt(magicNoStr[i]);
			String s1 = ""+Integer.toHexString(j / 4);
			s1 += ""+Integer.toHexString(j % 4);
			s2 += s1;
        }
		return s2;
    }
	/**
	 * Percent-encodes a value as UTF-8 for use in a URL query.
	 */
	private static String urlEncode(String value) throws IOException {
		String hex = "0123456789ABCDEF";
		byte[] bytes = value.getBytes("UTF-8");
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')) {
				buffer.append((char) b);
			} else {
				buffer.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 0x0f));
			}
		}
		return buffer.toString();
	}
	/**
	 * Uploads the current score with the specified phone number and name
	 * to the score board web server; the input values are not validated here.
	 *
	 * @param phoneNo the user's phone number
	 * @param name the user's name
	 */
	private void uploadScore(String phoneNo, String name)
	throws IOException {
	
		HttpConnection c = null;
		InputStream in = null;
		try {
			
			c = (HttpConnection)Connector.open("http://www.brightplay.example/record.jsp?gameid=4&msisdn="+phoneNo+"&score="+midlet.score+"&name="+urlEncode(name)+"&enmsisdn="+encodePhone(phoneNo));
			in = c.openInputStream();
			c.getType();

		} finally {
			if (in != null) {
				in.close();
			}
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Creates the submit score form user interface.
	 */
	private void buildForm() {
		
		phoneField = new TextField("Phone No:", "", 8, TextField.NUMERIC);
		nameField = new TextField("Name:","",20, TextField.ANY);
		append("Score: " + midlet.score + "\n");
		append(phoneField);
		append(nameField);
		append("Press \"Submit\" to submit score.");
		uploadCommand = new Command("上传",Command.OK, 1);
		cancelCommand = new Command("取消",Command.BACK, 1);
		addCommand(uploadCommand);
		addCommand(cancelCommand);
        setCommandListener(this);
	}
	/**
	 * Starts a timer in order not to block the main thread.
	 */
	public void startUploadTimer() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				timer.cancel();
				try {
					uploadScore(phoneNumber, playerName);
				} catch (Exception e) {
					append("Error connecting to score board website!");
					submitted = true;
					return;
				}
				midlet.playerName = phoneNumber.trim();
				midlet.saveSettings();
				append("Success!\n");
				append("Your score is: "+midlet.score+"\n");
				append("submitted to score board website.\n");
				append("Please go to http://scores.brightplay.example to check the whole ranking status.\n");
				submitted = true;
			}
		}, 500);
	}
}
