/*
 * Checks the main menu's level list and its three information forms on one MIDlet. Each case ends
 * back at the main menu so that the next can start from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuFormsTest {

    private static GameMIDlet midlet;

    @BeforeClass
    public static void startGame() throws Exception {
        midlet = GameHarness.startToMenu();
    }

    @Test
    public void chosenLevelIsSavedAndNewGameStartsThere() throws Exception {
        GameHarness.choose(GameHarness.waitFor(midlet, MainMenuList.class), GameMIDlet.strLevel[0]);
        LevelSelectList levels = GameHarness.waitFor(midlet, LevelSelectList.class);
        assertEquals(9, levels.size());
        assertEquals("9", levels.getString(8));
        // The list opens with the saved level selected; index i holds level i, shown as i + 1, so
        // choosing "5" picks level 4.
        assertEquals(midlet.level, levels.getSelectedIndex());
        GameHarness.choose(levels, "5");
        GameHarness.waitFor(midlet, MainMenuList.class);

        DataInputStream in = GameHarness.saved();
        // The record holds four ints before the name, so skipping twelve bytes puts the fourth
        // int, the level, next.
        in.skip(12);
        assertEquals(4, in.readInt());

        PuzzleCanvas canvas = GameHarness.newGame(midlet);
        assertEquals(4, canvas.level);
        // Level 4 lays 40 tiles.
        assertEquals(40, canvas.tiles.size());
        GameHarness.backToMenu(midlet, canvas);
    }

    @Test
    public void highScoreInstructionsAndAboutFormsGoBackToTheMenu() throws Exception {
        // Set so that the high-score form has a known value to show.
        midlet.score = 1234;
        String[][] forms = {{GameMIDlet.strHighScore[0], "最高得分: 1234"}, {GameMIDlet.strInstructions[0], "游戏规则"},
            {GameMIDlet.strAbout[0], "v. 1.00"}};
        for (int i = 0; i < forms.length; i++) {
            GameHarness.choose(GameHarness.waitFor(midlet, MainMenuList.class), forms[i][0]);
            InfoForm form = GameHarness.waitFor(midlet, InfoForm.class);
            assertEquals(forms[i][0], form.getTitle());
            assertTrue(GameHarness.text(form).contains(forms[i][1]));
            GameHarness.command(form, GameMIDlet.strBack[0]);
            GameHarness.waitFor(midlet, MainMenuList.class);
        }
    }
}
