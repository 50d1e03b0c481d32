package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The program starts in MicroEmulator with the first-run wizard's first page, and Decline ends it. */
public class StartTest {
    @Test
    public void firstPageThenDeclineExits() throws Exception {
        EmulatorDriver d = EmulatorDriver.start("com.pelvitec.client.Z7Socrates", "z7socrates.jad");
        assertTrue(d.text(), d.waitForText("License agreement", 5000));
        assertTrue(d.text().indexOf("Decline") >= 0);
        assertEquals(-1, d.text().indexOf("???"));
        d.key(EmulatorDriver.SOFT_RIGHT);
        assertTrue(d.waitForExit(5000));
    }
}
