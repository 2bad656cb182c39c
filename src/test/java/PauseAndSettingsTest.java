/*
 * Works the pause menu and the settings form of one MIDlet. Pausing, by '*', '#' or another screen
 * taking the display, stops the canvas thread and shows the pause menu. Resuming, or leaving
 * settings, restarts the thread. Settings are saved as the record's first two ints and switch the
 * title tune on or off at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class PauseAndSettingsTest {

    private static GameMIDlet midlet;

    @BeforeClass
    public static void startGame() throws Exception {
        midlet = GameHarness.startToMenu();
    }

    /**
     * True only while the feedback player's sound is playing at priority 1, the state the main
     * menu is shown in after start.
     */
    private static boolean titleTunePlaying() throws Exception {
        Sound sound = (Sound) GameHarness.field(midlet.feedbackPlayer, "m_objSound");
        return sound.getState() == Sound.SOUND_PLAYING
            && ((Integer) GameHarness.field(midlet.feedbackPlayer, "m_nPriority")).intValue() == 1;
    }

    @Test
    public void pauseMenuResumesGoesToSettingsAndBackToTitle() throws Exception {
        PuzzleCanvas canvas = GameHarness.newGame(midlet);
        // newGame stops the thread, so it is restarted here to give the pause something to stop.
        canvas.startThread();
        canvas.keyPressed('*');
        PauseMenuList pause = GameHarness.waitFor(midlet, PauseMenuList.class);
        assertNull(GameHarness.field(canvas, "thread"));
        GameHarness.choose(pause, GameMIDlet.strResume[0]);
        GameHarness.waitFor(midlet, PuzzleCanvas.class);
        assertNotNull(GameHarness.field(canvas, "thread"));

        // The '#' key opens the same pause menu as '*'.
        canvas.keyPressed('#');
        GameHarness.choose(GameHarness.waitFor(midlet, PauseMenuList.class), GameMIDlet.strSettings[0]);
        GameHarness.command(GameHarness.waitFor(midlet, SettingsForm.class), GameMIDlet.strOk[0]);
        GameHarness.waitFor(midlet, PuzzleCanvas.class);
        assertNotNull(GameHarness.field(canvas, "thread"));

        // Another screen, such as a call, hides the game.
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        // The display change alone, with no key pressed, brings up the pause menu.
        pause = GameHarness.waitFor(midlet, PauseMenuList.class);
        assertNull(GameHarness.field(canvas, "thread"));
        GameHarness.choose(pause, GameMIDlet.strMainMenu[0]);
        GameHarness.waitFor(midlet, SplashCanvas.class);
        assertTrue(titleTunePlaying());
        MainMenuList menu = GameHarness.waitFor(midlet, MainMenuList.class);
        // Leaving a game for the menu adds a continue item, which goes back to the same canvas
        // with its thread running.
        assertTrue(Arrays.asList(GameHarness.items(menu)).contains(GameMIDlet.strContinueGame[0]));
        GameHarness.choose(menu, GameMIDlet.strContinueGame[0]);
        GameHarness.waitFor(midlet, PuzzleCanvas.class);
        assertNotNull(GameHarness.field(canvas, "thread"));
        GameHarness.backToMenu(midlet, canvas);
    }

    @Test
    public void settingsSwitchSoundAndVibrationAndAreSavedAndLoadedAgain() throws Exception {
        // The test expects to start at the main menu with the title tune playing.
        MainMenuList menu = GameHarness.waitFor(midlet, MainMenuList.class);
        assertTrue(titleTunePlaying());
        GameHarness.choose(menu, GameMIDlet.strSettings[0]);
        SettingsForm settings = GameHarness.waitFor(midlet, SettingsForm.class);
        ChoiceGroup options = (ChoiceGroup) GameHarness.field(settings, "optionGroup");
        // Clearing both boxes switches both options off, and OK stops the tune at once.
        options.setSelectedFlags(new boolean[] {false, false});
        GameHarness.command(settings, GameMIDlet.strOk[0]);
        GameHarness.waitFor(midlet, MainMenuList.class);
        assertFalse(titleTunePlaying());

        DataInputStream in = GameHarness.saved();
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        // The fields are set true first, so the reload has to bring back the saved false values.
        midlet.soundEnabled = true;
        midlet.vibrationEnabled = true;
        midlet.settingsStore.loadSettings();
        assertFalse(midlet.soundEnabled);
        assertFalse(midlet.vibrationEnabled);

        GameHarness.choose(GameHarness.waitFor(midlet, MainMenuList.class), GameMIDlet.strSettings[0]);
        settings = GameHarness.waitFor(midlet, SettingsForm.class);
        options = (ChoiceGroup) GameHarness.field(settings, "optionGroup");
        assertFalse(options.isSelected(0));
        // Ticking both boxes again restarts the tune and saves true for both.
        options.setSelectedFlags(new boolean[] {true, true});
        GameHarness.command(settings, GameMIDlet.strOk[0]);
        GameHarness.waitFor(midlet, MainMenuList.class);
        assertTrue(titleTunePlaying());
        midlet.settingsStore.loadSettings();
        assertTrue(midlet.soundEnabled);
        assertTrue(midlet.vibrationEnabled);
    }
}
