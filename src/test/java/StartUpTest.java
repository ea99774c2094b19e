import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void startUpReachesTheMainMenu() throws Exception {
        Phone.toMainMenu();
        assertEquals(0, Phone.get("menuLevel"));
        assertEquals(175, ((String[]) Phone.value("labels")).length);
        // "no" to the sound question leaves the sound bit clear
        assertEquals(0, Phone.get("optionFlags") & 16);
    }
}
