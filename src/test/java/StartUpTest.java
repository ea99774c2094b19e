/*
 * Boots the game and follows its start-up path. It polls until the sound question (screen 50)
 * appears, recording on the way whether the intro showed a loaded image and whether the loading
 * bar stepped. It then answers yes and checks the title screen, the sound bit, the menu music
 * stream and the main menu's first item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {
    /** Intro over image g, loading with its bar, "yes" to the sound question, title, any key. */
    @Test
    public void startUpReachesTheMainMenu() throws Exception {
        Phone.start();
        boolean intro = false, loading = false;
        // Polls every 5 ms for at most 30 seconds; the flags are or-ed, so one sighting of each
        // passing screen is enough.
        for (long end = System.currentTimeMillis() + 30000; Phone.state() != 50 && System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (Phone.state() == 1) {
                intro |= Phone.value("gameImage") != null;
            }
            if (Phone.state() == 21) {
                int step = Phone.get("animStep");
                // A step counts only within 0 to dealBase - 1.
                loading |= step >= 0 && step < Phone.get("dealBase");
            }
        }
        assertTrue("intro over image g", intro);
        assertTrue("loading screen with a moving bar", loading);
        assertEquals("sound question", 50, Phone.state());
        assertEquals(175, ((String[]) Phone.value("labels")).length);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("title screen", Phone.waitState(54, 5000));
        // Bit 16 of optionFlags holds the sound setting.
        assertEquals("yes turns the sound on", 16, Phone.get("optionFlags") & 16);
        Thread.sleep(500);
        // the sound worker has asked for track 0, the menu music
        assertNotNull(((Object[]) Phone.value("musicStreams"))[0]);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("any key opens the main menu", Phone.waitState(11, 5000));
        assertEquals(0, Phone.get("menuLevel"));
        assertEquals(0, Phone.get("menuItem"));
    }
}
