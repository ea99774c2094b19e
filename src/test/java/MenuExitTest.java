import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import org.junit.Test;

public class MenuExitTest {
    /** The exit question: "no" returns to the menu, "yes" closes the record store and the MIDlet. */
    @Test
    public void exitAsksThenClosesTheMidletAndItsStore() throws Throwable {
        Phone.toMainMenu();
        MenuJobsTest.started = true;
        MenuJobsTest.menu(8);
        Phone.press(Phone.FIRE);
        MenuJobsTest.at(38, 0, 8);
        // no saved game: the plain question (the other text needs autoPlay or autoMove)
        assertTrue(!(Boolean) Phone.value("autoPlay") && !(Boolean) Phone.value("autoMove"));
        Phone.press(Phone.LEFT_SOFT);
        MenuJobsTest.at(11, 0, 8);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Thread.sleep(300);
        assertNotSame("MIDlet destroyed", Phone.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
        Object store = Phone.value("recordStore");
        try {
            store.getClass().getMethod("getNumRecords").invoke(store);
            throw new AssertionError("record store still open");
        } catch (InvocationTargetException e) {
            assertEquals("RecordStoreNotOpenException", e.getCause().getClass().getSimpleName());
        }
    }
}
