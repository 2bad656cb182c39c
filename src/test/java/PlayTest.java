/*
 * Plays single moves on a new game for each test, laying small boards by hand so the outcome of
 * each pick is known. Picks go through keyPressed, and frames run the canvas and the feedback
 * player as the thread would. The feedback player's priority shows what a pick set off. Each test
 * ends with backToMenu, so the next newGame starts from the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    /**
     * Kind 0 at (4, 3) and (6, 2), walled in so that only a line of three bends joins them, and a
     * pair of kind 5 at (8, 4) and (8, 5), the one pair that can be taken off.
     */
    private static final int[][] WALLED_IN = {{0, 4, 3}, {0, 6, 2}, {1, 3, 3}, {2, 4, 2}, {3, 5, 3}, {4, 6, 3},
        {5, 8, 4}, {5, 8, 5}};

    private static GameMIDlet midlet;
    /**
     * Set before each test and paused back to the menu after it.
     */
    private PuzzleCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        midlet = GameHarness.startToMenu();
    }

    @Before
    public void newGame() throws Exception {
        canvas = GameHarness.newGame(midlet);
    }

    @After
    public void backToMenu() throws Exception {
        GameHarness.backToMenu(midlet, canvas);
    }

    /**
     * In these tests the priority is 3 after a refused pick, 2 after a taken pair, and stays 0
     * with sound off.
     */
    private int priority() throws Exception {
        return ((Integer) GameHarness.field(midlet.feedbackPlayer, "m_nPriority")).intValue();
    }

    @Test
    public void newGameOpensTheChosenLevelWithTheKeyHintAndNoClock() {
        assertEquals(0, canvas.level);
        assertEquals(24, canvas.tiles.size());
        assertEquals(2, canvas.state);
        int timeLeft = canvas.timeLeft;
        GameHarness.frames(midlet, 20);
        assertEquals(timeLeft, canvas.timeLeft);
        assertEquals(2, canvas.state);
    }

    @Test
    public void boardsOfAllLevelsHoldEveryKindInPairsInsideTheirArea() {
        int[] sizes = {24, 30, 36, 32, 40, 48, 40, 50, 60};
        // For each level, every tile must sit in the grid cell its fields name, lie inside the
        // level's area, and hold its kind an even number of times across the board; at least one
        // joinable pair must be left.
        for (int level = 0; level < 9; level++) {
            canvas.generateBoard(level);
            assertEquals(sizes[level], canvas.tiles.size());
            int[] counts = new int[28];
            for (int i = 0; i < canvas.tiles.size(); i++) {
                Tile tile = (Tile) canvas.tiles.elementAt(i);
                assertSame(tile, canvas.grid[tile.col][tile.row]);
                assertTrue(tile.col >= canvas.firstCol && tile.col <= canvas.lastCol);
                assertTrue(tile.row >= canvas.firstRow && tile.row <= canvas.lastRow);
                counts[tile.kind]++;
            }
            for (int kind = 0; kind < 28; kind++) {
                assertEquals(0, counts[kind] % 2);
            }
            assertTrue(canvas.hasMatchingPair());
            // Only level 0 leaves the board in state 2; the others start in state 4.
            assertEquals(level == 0 ? 2 : 4, canvas.state);
        }
    }

    @Test
    public void cursorMovesWithDigitsAndArrowsAndWrapsInsideTheBoard() {
        canvas.cursorCol = canvas.firstCol;
        canvas.cursorRow = canvas.firstRow;
        // From the first column, 4 wraps to the last and 6 wraps back; 2 and 8 do the same for
        // rows, and the arrows step by one.
        canvas.keyPressed('4');
        assertEquals(canvas.lastCol, canvas.cursorCol);
        canvas.keyPressed('6');
        assertEquals(canvas.firstCol, canvas.cursorCol);
        canvas.keyPressed('2');
        assertEquals(canvas.lastRow, canvas.cursorRow);
        canvas.keyPressed('8');
        assertEquals(canvas.firstRow, canvas.cursorRow);
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(canvas.firstCol + 1, canvas.cursorCol);
        assertEquals(canvas.firstRow + 1, canvas.cursorRow);
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        assertEquals(canvas.firstCol, canvas.cursorCol);
        assertEquals(canvas.firstRow, canvas.cursorRow);
    }

    @Test
    public void joinedPairIsTakenOffWithBonusAndTimeAndOtherPickRefused() throws Exception {
        // Two tiles of kind 0 with one of kind 1 between: the line bends twice through the ring.
        GameHarness.lay(canvas, new int[][] {{0, 3, 2}, {1, 4, 2}, {0, 5, 2}, {1, 4, 4}});
        // State 4 makes the picks count; timeLeft and pairBonus are fixed so that the gains can be
        // checked.
        canvas.state = 4;
        canvas.timeLeft = 100;
        canvas.pairBonus = 80;

        GameHarness.pick(canvas, 3, 2);
        // Kinds 0 and 1 differ, so the pick is refused and nothing is taken or scored.
        GameHarness.pick(canvas, 4, 2);
        assertEquals(3, canvas.pickMode);
        assertEquals(3, priority());
        GameHarness.frames(midlet, 2);
        assertEquals(4, canvas.state);
        assertEquals(4, canvas.tiles.size());
        assertEquals(0, canvas.levelScore);

        GameHarness.pick(canvas, 3, 2);
        GameHarness.pick(canvas, 5, 2);
        assertEquals(2, canvas.pickMode);
        assertEquals(2, priority());
        // The pair scores the bonus of 80; then the bonus grows to 100 and the clock gains 30,
        // from 100 to 130.
        assertEquals(80, canvas.levelScore);
        assertEquals(100, canvas.pairBonus);
        assertEquals(130, canvas.timeLeft);
        // The path holds its corner points (3, 2), (3, 1), (5, 1) and (5, 2), so its second point
        // lies in row 1, above the tiles.
        assertEquals(4, canvas.pathLength);
        assertEquals(1, canvas.pathRows[1]);
        GameHarness.frames(midlet, 4);
        assertEquals(2, canvas.tiles.size());
        assertNull(canvas.grid[3][2]);
        assertNull(canvas.grid[5][2]);
        assertEquals(4, canvas.state);
    }

    @Test
    public void routesBendAtMostTwice() {
        GameHarness.lay(canvas, WALLED_IN);
        canvas.state = 4;
        // One route inside the walls goes down to (4, 4), right to (7, 4), up to (7, 2) and left
        // to (6, 2), which is three bends, so the pick is refused.
        GameHarness.pick(canvas, 4, 3);
        GameHarness.pick(canvas, 6, 2);
        assertEquals(3, canvas.pickMode);
        GameHarness.frames(midlet, 2);

        // With (4, 2) gone, one bend does.
        canvas.tiles.removeElement(canvas.grid[4][2]);
        canvas.grid[4][2] = null;
        // Now the route goes up to (4, 2) and right to (6, 2): three points with one bend.
        GameHarness.pick(canvas, 4, 3);
        GameHarness.pick(canvas, 6, 2);
        assertEquals(2, canvas.pickMode);
        assertEquals(3, canvas.pathLength);
    }

    /** Takes off the one pair that WALLED_IN leaves to take, and gives what was printed meanwhile. */
    private String takeOffTheOnePair() {
        // The kind-5 tiles at (8, 4) and (8, 5) touch, so they come off and leave only the
        // walled-in tiles.
        GameHarness.lay(canvas, WALLED_IN);
        canvas.state = 4;
        return GameHarness.printedWhile(new Runnable() {
            public void run() {
                GameHarness.pick(canvas, 8, 4);
                GameHarness.pick(canvas, 8, 5);
                GameHarness.frames(midlet, 4);
            }
        });
    }

    @Test
    public void boardWithNoJoinablePairLeftIsShuffled() throws Exception {
        assertTrue(takeOffTheOnePair().contains("DeviceControl: vibra 100% for 200 ms"));
        // The shuffle keeps all six tiles that are left, each in the cell it names, and leaves a
        // joinable pair.
        assertEquals(6, canvas.tiles.size());
        assertTrue(canvas.hasMatchingPair());
        for (int i = 0; i < canvas.tiles.size(); i++) {
            Tile tile = (Tile) canvas.tiles.elementAt(i);
            assertSame(tile, canvas.grid[tile.col][tile.row]);
        }
    }

    @Test
    public void feedbackOnlyWhileSwitchedOn() throws Exception {
        midlet.soundEnabled = false;
        midlet.vibrationEnabled = false;
        try {
            GameHarness.lay(canvas, WALLED_IN);
            canvas.state = 4;
            // The tiles at (3, 3) and (4, 3) differ in kind, so the pick is refused, yet with
            // sound off the priority stays 0.
            GameHarness.pick(canvas, 3, 3);
            GameHarness.pick(canvas, 4, 3);
            assertEquals(3, canvas.pickMode);
            assertEquals(0, priority());
            assertFalse(takeOffTheOnePair().contains("DeviceControl: vibra 100%"));
        } finally {
            midlet.soundEnabled = true;
            midlet.vibrationEnabled = true;
        }
    }
}
