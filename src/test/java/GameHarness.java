import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet as the host does and works its screens as a player would. MIDletBridge is
 * static, so each test class, in a JVM of its own, starts one MIDlet.
 */
class GameHarness {

    static GameMIDlet start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet and waits until the splash has led to the main menu. */
    static GameMIDlet startToMenu() throws Exception {
        GameMIDlet midlet = start();
        waitFor(midlet, MainMenuList.class);
        return midlet;
    }

    static Displayable current(GameMIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    static <T> T waitFor(GameMIDlet midlet, Class<T> type) throws InterruptedException {
        return waitForNew(midlet, type, null);
    }

    /** Waits until a screen of that type, other than the one given, is shown. */
    @SuppressWarnings("unchecked")
    static <T> T waitForNew(GameMIDlet midlet, Class<T> type, Object previous) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!type.isInstance(current(midlet)) || current(midlet) == previous) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + type.getName() + " shown, but " + current(midlet));
            }
            Thread.sleep(20);
        }
        return (T) current(midlet);
    }

    /** Gives the command of that label to the screen's listener, as its soft key does. */
    static void command(Displayable screen, String label) throws Exception {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(screen);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) screen).commandAction(c, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    static String[] items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    /** Moves the list's selection to the item and presses Select. */
    static void choose(List list, String item) throws Exception {
        list.setSelectedIndex(java.util.Arrays.asList(items(list)).indexOf(item), true);
        command(list, GameMIDlet.strSelect[0]);
    }

    /** Everything that the form shows as text, one string. */
    static String text(Form form) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                text.append(((StringItem) form.get(i)).getText());
            }
        }
        return text.toString();
    }

    /** Starts a new game from the menu and stops the game thread, so the test runs the frames. */
    static PuzzleCanvas newGame(GameMIDlet midlet) throws Exception {
        choose(waitFor(midlet, MainMenuList.class), GameMIDlet.strNewGame[0]);
        PuzzleCanvas canvas = waitFor(midlet, PuzzleCanvas.class);
        canvas.stopThread();
        Thread.sleep(300);
        midlet.feedbackPlayer.resume();
        return canvas;
    }

    /** Pauses the game and goes back to the title, which leads to the main menu. */
    static MainMenuList backToMenu(GameMIDlet midlet, PuzzleCanvas canvas) throws Exception {
        canvas.keyPressed('*');
        choose(waitFor(midlet, PauseMenuList.class), GameMIDlet.strMainMenu[0]);
        return waitFor(midlet, MainMenuList.class);
    }

    /** The one record that the game keeps in its record store, to read. */
    static DataInputStream saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("MahjongMatching", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    /** Empties the board and lays tiles given as {kind, col, row}, inside the current level's area. */
    static void lay(PuzzleCanvas canvas, int[][] tiles) {
        canvas.tiles.removeAllElements();
        for (int col = 0; col < 12; col++) {
            for (int row = 0; row < 8; row++) {
                canvas.grid[col][row] = null;
            }
        }
        for (int i = 0; i < tiles.length; i++) {
            canvas.placeTile(tiles[i][1], tiles[i][2], tiles[i][0]);
        }
    }

    /** Moves the cursor to the cell and presses 5, as the player picks a tile. */
    static void pick(PuzzleCanvas canvas, int col, int row) {
        canvas.cursorCol = col;
        canvas.cursorRow = row;
        canvas.keyPressed('5');
    }

    /** Runs frames as the game thread does. */
    static void frames(GameMIDlet midlet, int count) {
        for (int i = 0; i < count; i++) {
            midlet.canvas.update();
            midlet.feedbackPlayer.update();
        }
    }

    /** Runs the play and gives what it printed, as the Nokia stand-ins tell what the phone would do. */
    static String printedWhile(Runnable play) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            play.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
