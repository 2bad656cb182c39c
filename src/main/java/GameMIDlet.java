/*
 * Runs the game's top-level control: it holds the state shared by every screen (chosen level,
 * pause flag, player name, sound and vibration flags, score) and decides which screen the display
 * shows. Each screen gets this instance and calls back into its show, new-game or continue
 * methods, so all navigation passes through here. The constructor must build the canvas, settings
 * store and feedback player before it loads settings, and it checks the sound flag only after
 * loading. The first startApp shows the stage-0 splash. A pause stops the canvas thread and shows
 * the pause menu until a continue, new game or title choice follows.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	/**
	 * Zero-based level index, 0 to 8 as offered by LevelSelectList, passed to canvas.startLevel by
	 * newGame.
	 */
	public int level = 0;
	/**
	 * Each label array holds five translations in the same order; every screen reads only index 0.
	 */
	public static final String[] strMenuTitle ={"目录", "目錄", "Menu", "Menù", "Menü"};
	public static final String[] strNewGame ={"新游戏", "新遊戲", "New game", "Gioco nuovo", "Neues Spiel"};
	public static final String[] strContinueGame ={"继续游戏", "繼續遊戲", "Continue game", "Continuare il gioco", "Spiel fortsetzen"};
	public static final String[] strSettings ={"设定", "設定", "Settings", "Impostazioni", "Einstellungen"};
	public static final String[] strHighScore ={"得分", "最高分數", "High score", "Risultato più alto", "Hohes Ergebnis"};
	public static final String[] strLevel ={"难度", "難度", "Level", "Livello", "难度"};
	public static final String[] strInstructions ={"说明", "說明", "Instructions", "Istruzioni", "Anweisungen"};	
	public static final String[] strRanking ={"Ranking","","Instructions","Istruzioni","Anweisungen"};	
	public static final String[] strAbout ={"关于", "關於", "About", "A proposito", "Über"};
	public static final String[] strExit ={"离开游戏", "離開遊戲", "Exit game", "Uscire dal gioco", "Spiel verlassen"};

	public static final String[] strPauseMenuTitle ={"暂停", "暫停", "Paused", "Fermato", "gepaust"};
	public static final String[] strResume ={"继续游戏", "Resume game", "Continue game", "Riprendere il gioco", "Spiel wieder aufnehmen"};
	public static final String[] strMainMenu ={"返回目录", "主目錄", "Back to title", "Tornare al titolo", "Zurück zum Titel"};
	
	public static final String[] strSound ={"音效", "Sound", "Sound", "Suono", "音效"};
	public static final String[] strVibrate ={"震动", "震動", "Vibration", "Vibrazione", "震动"};
	
	public static final String[] strSelect ={"选择", "選擇", "Select", "Selezionare", "Auswählen"};
	public static final String[] strExit2 ={"离开", "離開", "Exit", "Uscita", "Ausgang"};
	public static final String[] strOk ={"确定", "確定", "Ok", "OK", "OK"};
	public static final String[] strBack ={"返回", "Back", "Back", "Indietro", "Zurück"};

	public static final String[] strPressFive1 ={"", "", "", "Premere '5' per", "Auf '5' drücken, um"};
	public static final String[] strPressFive2 ={"按中键选择麻雀", "按'5'選擇麻雀", " Press 5 to select tile ", "selezionare il mattone", "eine Platte auszuwählen"};
	public static final String[] strNoMoreMove ={"没有麻雀可配对了!", "沒有麻雀可配對了!", "No More Moves", "Non ci sono più mosse", "Keine Züge mehr"};
	public static final String[] strGameOver ={"游戏完结", "遊戲完結", "Game Over", "Fine gioco", "Das Spiel ist aus"};
	public static final String[] strNextLevel ={"下一版", "Next Level", "Next Level", "Prossimo livello", "Nachster Level"};
	public static final String[] strAllPassed ={"爆机!", "爆機!", "All Passed", "Tutto finito", "Erfolgreich bestandene Probe"};
	public static final String strLevelScore[] ={"得分: ", "Level Score: ", "Level Score: ", "Risultato livello: ", "Levelergebnis: "};
	public static final String strTopScore[] ={"最高得分: ", "Top Score: ", "Top Score: ", "Risultato più alto: ", "Spitzenergebnis: "};
	public static final String strTotalScore[] ={"总得分: ", "總得分: ", "Total Score: ", "Risultato totale: ", "Gesamtergebnis: "};
	
	/**
	 * Set by pauseGame and cleared by startApp, continueGame and newGame; MainMenuList offers
	 * "Continue game" only while it is true.
	 */
	public boolean paused;
	/**
	 * Starts as a single space so that it trims to empty and MainMenuList hides the ranking entry
	 * until a score upload stores a phone number here.
	 */
	public String playerName;
	public boolean soundEnabled;
	public boolean vibrationEnabled;
	/**
	 * Read by InfoForm's score view and by the score upload screens.
	 */
	public int score = 0;

	public PuzzleCanvas canvas;
	public SettingsStore settingsStore;
	public FeedbackPlayer feedbackPlayer;

	public GameMIDlet()
	{
		paused = false;
		playerName = " ";
		canvas = new PuzzleCanvas(this);
		settingsStore = new SettingsStore(this);
		feedbackPlayer = new FeedbackPlayer();
		// Loaded before the sound check below, so the check sees whatever value loadSettings
		// stores.
		settingsStore.loadSettings();
		if(soundEnabled){
			feedbackPlayer.resume();
			feedbackPlayer.playFirstSound();
		}
	}

	public void saveSettings()
	{
		settingsStore.saveSettings();
	}

	public void startApp()
	{
		paused = false;
		// getCurrent is null only before anything has been set, so this separates first launch
		// from a resume.
		Displayable dable = Display.getDisplay(this).getCurrent();
		if (dable == null)
		{
			Display.getDisplay(this).setCurrent(new SplashCanvas(this, 0));
		} else
		{
			Display.getDisplay(this).setCurrent(dable);
			// The canvas thread is restarted only when the game canvas itself is the screen being
			// resumed.
			if (canvas != null && dable == canvas)
				canvas.startThread();
		}
	}

	public void pauseApp()
	{
		pauseGame();
	}

	/**
	 * Does nothing if no canvas exists; otherwise it stops the game thread before showing the
	 * pause menu.
	 */
	public void pauseGame()
	{
		if (canvas != null)
		{
			paused = true;
			canvas.stopThread();
			Display.getDisplay(this).setCurrent(new PauseMenuList(this));
		}
	}

	public void destroyApp(boolean flag)
	{
		// Only pauses the canvas thread; quitGame calls this before notifyDestroyed.
		if (canvas != null)
			canvas.pauseThread();
	}

	
	public void showMainMenu()
	{
		System.gc();
		Display.getDisplay(this).setCurrent(new MainMenuList(this));
	}

	public void quitGame()
	{
		System.gc();
		destroyApp(false);
		notifyDestroyed();
	}

	public void continueGame()
	{
		System.gc();
		paused = false;
		// Resumes the existing level, while newGame restarts from the stored level index.
		canvas.resume();
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void newGame()
	{
		System.gc();
		paused = false;
		canvas.startLevel(level);
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void returnToTitle()
	{
		System.gc();
		showTitle();
	}

	public void showTitle()
	{
		Display.getDisplay(this).setCurrent(new SplashCanvas(this, 1));
	}

	public void showInstructions()
	{
		Display.getDisplay(this).setCurrent(new InfoForm(this, 0, strInstructions[0]));
	}

	public void showHighScore()
	{
		Display.getDisplay(this).setCurrent(new InfoForm(this, 2, strHighScore[0]));
	}

	public void showAbout()
	{
		Display.getDisplay(this).setCurrent(new InfoForm(this, 1, strAbout[0]));
	}

	/**
	 * Flag 0 comes from the main menu and 1 from the pause menu; SettingsForm returns to the game
	 * on 1 and to the main menu otherwise.
	 */
	public void showSettings(int flag)
	{
		Display.getDisplay(this).setCurrent(new SettingsForm(this, canvas, flag));
	}
	
	public void showLevelSelect(){
		System.gc();
		Display.getDisplay(this).setCurrent(new LevelSelectList(this));
	}
	public void showSubmitScreen(){
		System.gc();
		System.out.println("Submit Screen");
		Display.getDisplay(this).setCurrent(new ScoreSubmitForm(this, 0));
	}
	public void submitScore(String phoneNo, String name){
		System.gc();
		Display.getDisplay(this).setCurrent(new ScoreSubmitForm(this, 1, phoneNo, name));
	}
	public void showRanking(){
		System.gc();
		Display.getDisplay(this).setCurrent(new RankingForm(this));
	}
}
