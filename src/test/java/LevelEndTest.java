/*
 * Drives one MIDlet through the ends of levels. A cleared board leads on to the next level, or to
 * the title after the ninth. A timed-out game either offers its total for submission or goes
 * straight back to the title. Each case lays its own last pair and runs frames by hand, since
 * newGame stops the game thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelEndTest {

    private static GameMIDlet midlet;

    @BeforeClass
    public static void startGame() throws Exception {
        midlet = GameHarness.startToMenu();
    }

    /** Lays one pair and takes it off, as the last pair of the level. */
    private static void takeLastPair(PuzzleCanvas canvas) {
        // The two tiles of kind 7 sit side by side in the area's first row, so a straight line
        // joins them on any level.
        GameHarness.lay(canvas, new int[][] {{7, canvas.firstCol, canvas.firstRow}, {7, canvas.firstCol + 1, canvas.firstRow}});
        // Setting state 4 makes the picks count, as the level-0 board opens in state 2.
        canvas.state = 4;
        GameHarness.pick(canvas, canvas.firstCol, canvas.firstRow);
        GameHarness.pick(canvas, canvas.firstCol + 1, canvas.firstRow);
        GameHarness.frames(midlet, 4);
    }

    @Test
    public void levelsEndInNextLevelOrGameOverAndATopScoreIsOfferedForSubmission() throws Exception {
        // newGame opens midlet.level, and score is the top score that the total is compared with;
        // both are set because the tests share one MIDlet.
        midlet.level = 0;
        midlet.score = 0;
        final PuzzleCanvas first = GameHarness.newGame(midlet);
        String printed = GameHarness.printedWhile(new Runnable() {
            public void run() {
                takeLastPair(first);
            }
        });
        assertTrue(printed.contains("DeviceControl: vibra 100% for 200 ms"));
        PuzzleCanvas canvas = first;
        assertEquals(6, canvas.state);
        // One pair from a total of 0 gives 100, and that also becomes the top score.
        assertEquals(100, canvas.totalScore);
        assertEquals(100, midlet.score);
        GameHarness.frames(midlet, 8);
        // Eight frames lead on to level 1, whose board holds 30 tiles.
        assertEquals(1, canvas.level);
        assertEquals(30, canvas.tiles.size());
        assertEquals(4, canvas.state);

        // Time out: the total equals the top score, so the game offers to submit it.
        canvas.timeLeft = 1;
        GameHarness.frames(midlet, 1);
        assertEquals(5, canvas.state);
        GameHarness.frames(midlet, 8);
        GameHarness.command(GameHarness.waitFor(midlet, ScoreSubmitForm.class), "取消");
        GameHarness.waitFor(midlet, SplashCanvas.class);

        // A new game starts from 0, and a game that scored nothing goes back to the title.
        canvas = GameHarness.newGame(midlet);
        assertEquals(0, canvas.totalScore);
        // The clock runs once the level-0 intro is over.
        canvas.state = 4;
        canvas.timeLeft = 1;
        GameHarness.frames(midlet, 10);
        assertEquals(0, canvas.totalScore);
        GameHarness.waitFor(midlet, SplashCanvas.class);
        // A game that scored nothing stops the canvas thread, returns the feedback player to
        // priority 1 and keeps the top score of 100.
        assertNull(GameHarness.field(canvas, "thread"));
        assertEquals(1, GameHarness.field(midlet.feedbackPlayer, "m_nPriority"));
        assertEquals(100, midlet.score);
    }

    @Test
    public void lastPairOfTheNinthLevelEndsInAllPassed() throws Exception {
        midlet.level = 8;
        PuzzleCanvas canvas = GameHarness.newGame(midlet);
        assertEquals(60, canvas.tiles.size());
        midlet.score = 1000;
        takeLastPair(canvas);
        // Level 8 is the last, so its last pair leads to state 8 and then to the title rather than
        // to another level.
        assertEquals(8, canvas.state);
        GameHarness.frames(midlet, 8);
        GameHarness.waitFor(midlet, SplashCanvas.class);
    }
}
