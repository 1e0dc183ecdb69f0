package co.pritavio.androidcore.view.login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The minimum-version check that decides whether the force-update dialog shows. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityVersionTest {

    @Test
    public void versionsCompareByNumericPartsThenLength() {
        assertEquals(0, LoginActivity.versionCompare("1.11.16", "1.11.16"));
        // numeric, not lexical: "1.9" < "1.11" although "9" > "1"
        assertEquals(-1, LoginActivity.versionCompare("1.9.0", "1.11.16"));
        assertEquals(1, LoginActivity.versionCompare("1.11.16", "1.9"));
        assertEquals(1, LoginActivity.versionCompare("10.0", "9.9"));
        // the first differing part decides, whatever follows
        assertEquals(-1, LoginActivity.versionCompare("1.2.9", "1.3"));
        // a shared prefix: the longer one is the newer
        assertEquals(-1, LoginActivity.versionCompare("1.2", "1.2.1"));
        assertEquals(1, LoginActivity.versionCompare("1.2.1", "1.2"));
    }
}
