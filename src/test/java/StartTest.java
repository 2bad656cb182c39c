/*
 * Starts the MIDlet without the harness's wait so it can watch the splash move from stage 0 to
 * stage 1 within three seconds. It then checks the main menu, the title tune and the record of
 * defaults, and ends the MIDlet from the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nokia.mid.sound.Sound;

public class StartTest {

    @Test
    public void splashLeadsToMenuWithTitleTuneOverDefaultsAndExitEndsTheMidlet() throws Exception {
        GameMIDlet midlet = GameHarness.start();
        SplashCanvas splash = GameHarness.waitFor(midlet, SplashCanvas.class);
        assertEquals(0, GameHarness.field(splash, "stage"));
        assertNotNull(GameHarness.field(splash, "image"));
        Thread.sleep(3000);
        assertEquals(1, GameHarness.field(splash, "stage"));
        MainMenuList menu = GameHarness.waitFor(midlet, MainMenuList.class);
        assertArrayEquals(new String[] {"新游戏", "设定", "得分", "难度", "说明", "关于", "离开游戏"}, GameHarness.items(menu));
        assertEquals(1, GameHarness.field(midlet.feedbackPlayer, "m_nPriority"));
        assertEquals(Sound.SOUND_PLAYING, ((Sound) GameHarness.field(midlet.feedbackPlayer, "m_objSound")).getState());

        // A fresh record holds the ints 1, 1, 0 and 0, the last being the level, followed by a
        // one-space name.
        DataInputStream in = GameHarness.saved();
        assertEquals(1, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(" ", in.readUTF());

        GameHarness.choose(menu, "离开游戏");
        // Exiting stops the canvas thread, and the bridge no longer holds this MIDlet.
        assertNull(GameHarness.field(midlet.canvas, "thread"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
