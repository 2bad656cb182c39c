/*
 * Tests score submission and the ranking against a local score board server. The JVM's proxy
 * properties send the game's HTTP, and the test's own URL requests, to that server. closeBoard, or
 * a hand-made socket, swaps the port to make connections fail or break off. The forms fetch on
 * their own, so the tests poll a done flag or the shown screen for up to ten seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Submission and ranking against the score board stand-in, which the JVM's proxy settings point at. */
public class ScoreBoardTest {

    private static GameMIDlet midlet;
    private static String port;

    @BeforeClass
    public static void startBoardAndGame() throws Exception {
        // Port 0 lets the server take any free port, whose number the proxy settings then carry.
        port = String.valueOf(ScoreBoardServer.start(0).getAddress().getPort());
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", port);
        midlet = GameHarness.startToMenu();
    }

    /**
     * Polls until an Alert with exactly this text is shown, and fails after ten seconds.
     */
    private static Alert waitForAlert(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!(GameHarness.current(midlet) instanceof Alert
                && ((Alert) GameHarness.current(midlet)).getString().equals(text))) {
            assertTrue("no alert " + text, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return (Alert) GameHarness.current(midlet);
    }

    /** Waits until the form has its answer from the board, and gives its text. */
    private static String answer(Form form, String doneField) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The flag is read by reflection; the form sets it once its request has ended, whether it
        // succeeded or failed.
        while (!((Boolean) GameHarness.field(form, doneField)).booleanValue()) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return GameHarness.text(form);
    }

    /** Points the game's HTTP at a port where nothing listens. */
    private static void closeBoard() throws Exception {
        // Binding port 0 finds a free port, and closing it at once leaves nothing listening there,
        // so connections to it are refused.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
    }

    @Test
    public void submitFormChecksTheEntryAndSendsTheTopScore() throws Exception {
        // The single-space name is the one a fresh record holds; with it, cancelling leads to a
        // menu without Ranking.
        midlet.playerName = " ";
        midlet.score = 300;
        midlet.showSubmitScreen();
        GameHarness.command(GameHarness.waitFor(midlet, ScoreSubmitForm.class), "取消");
        GameHarness.waitFor(midlet, SplashCanvas.class);
        assertFalse(Arrays.asList(GameHarness.items(GameHarness.waitFor(midlet, MainMenuList.class))).contains("Ranking"));

        midlet.showSubmitScreen();
        ScoreSubmitForm form = GameHarness.waitFor(midlet, ScoreSubmitForm.class);
        assertTrue(GameHarness.text(form).contains("Score: 300"));
        ((TextField) GameHarness.field(form, "phoneField")).setString("1234567");
        ((TextField) GameHarness.field(form, "nameField")).setString("小明");
        GameHarness.command(form, "上传");
        // Seven digits are refused as a phone number; after that, an eight-digit number with a
        // blank name is refused because of the name.
        waitForAlert("Invalid Phone No!");
        ((TextField) GameHarness.field(form, "phoneField")).setString("12345678");
        ((TextField) GameHarness.field(form, "nameField")).setString(" ");
        GameHarness.command(form, "上传");
        waitForAlert("Empty Name!");
        ((TextField) GameHarness.field(form, "nameField")).setString("小明");
        GameHarness.command(form, "上传");

        // A good entry leads to a second form, so the wait skips the form that was just used.
        ScoreSubmitForm status = GameHarness.waitForNew(midlet, ScoreSubmitForm.class, form);
        String text = answer(status, "submitted");
        assertTrue(text, text.contains("Success!") && text.contains("Your score is: 300"));
        // The phone number becomes the player name and is stored after the record's four ints, at
        // byte 16.
        assertEquals("12345678", midlet.playerName);
        DataInputStream in = GameHarness.saved();
        in.skip(16);
        assertEquals("12345678", in.readUTF());

        GameHarness.command(status, "OK");
        GameHarness.waitFor(midlet, SplashCanvas.class);
        MainMenuList menu = GameHarness.waitFor(midlet, MainMenuList.class);
        // Once a name is known, the menu offers Ranking.
        assertTrue(Arrays.asList(GameHarness.items(menu)).contains("Ranking"));

        midlet.showSubmitScreen();
        form = GameHarness.waitForNew(midlet, ScoreSubmitForm.class, status);
        ((TextField) GameHarness.field(form, "phoneField")).setString("87654321");
        ((TextField) GameHarness.field(form, "nameField")).setString("小明");
        // With the board closed the submission fails, and the stored name stays the earlier one.
        closeBoard();
        try {
            GameHarness.command(form, "上传");
            text = answer(GameHarness.waitForNew(midlet, ScoreSubmitForm.class, form), "submitted");
            assertTrue(text, text.contains("Error connecting to score board website!") && !text.contains("Success!"));
            assertEquals("12345678", midlet.playerName);
        } finally {
            // The proxy port is put back even on failure, so that the other test still reaches the
            // server.
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void rankingShowsThePlaceOrTheBoardsErrorOrNoConnection() throws Exception {
        // Two entries are recorded through the same proxy, the second with the lower score, so
        // player 22222222 ranks second.
        for (String entry : new String[] {"11111111&score=90000", "22222222&score=40000"}) {
            URL record = new URL("http://www.brightplay.example/record.jsp?gameid=4&name=x&msisdn=" + entry);
            InputStream in = record.openStream();
            in.close();
        }
        midlet.playerName = "22222222";
        MainMenuList menu = GameHarness.waitFor(midlet, MainMenuList.class);
        // A fresh menu is shown and waited for as a screen distinct from the old one.
        midlet.showMainMenu();
        GameHarness.choose(GameHarness.waitForNew(midlet, MainMenuList.class, menu), "Ranking");
        RankingForm ranking = GameHarness.waitFor(midlet, RankingForm.class);
        assertTrue(GameHarness.text(ranking).startsWith("Connecting to server......"));
        // Back while the request is still running leaves the ranking form on screen; once the
        // answer has come, Back leads to the title.
        GameHarness.command(ranking, "Back");
        assertSame(ranking, GameHarness.current(midlet));
        assertTrue(answer(ranking, "finished").contains("Your ranking is: 2"));
        GameHarness.command(ranking, "Back");
        GameHarness.waitFor(midlet, SplashCanvas.class);
        GameHarness.waitFor(midlet, MainMenuList.class);

        midlet.playerName = "33333333";
        midlet.showRanking();
        ranking = GameHarness.waitForNew(midlet, RankingForm.class, ranking);
        // A name that the board holds no entry for gets the board's error text.
        assertTrue(answer(ranking, "finished").contains("System Error!"));

        closeBoard();
        try {
            midlet.showRanking();
            ranking = GameHarness.waitForNew(midlet, RankingForm.class, ranking);
            String text = answer(ranking, "finished");
            assertTrue(text, text.contains("Error connecting to server!"));

            // The answer breaks off: its chunk promises 16 bytes and the connection ends after one.
            final ServerSocket breaking = new ServerSocket(0);
            System.setProperty("http.proxyPort", String.valueOf(breaking.getLocalPort()));
            new Thread() {
                public void run() {
                    try (Socket socket = breaking.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        // Reads the request up to the blank line that ends its headers, then
                        // answers.
                        while (request.readLine().length() > 0) {
                        }
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\n1".getBytes());
                        // Closing the listener, and the accepted socket by try-with-resources,
                        // ends the connection mid-chunk; any error in this thread is dropped.
                        breaking.close();
                    } catch (Exception e) {
                    }
                }
            }.start();
            midlet.showRanking();
            text = answer(GameHarness.waitForNew(midlet, RankingForm.class, ranking), "finished");
            assertTrue(text, text.contains("Error connecting to server!"));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }
}
