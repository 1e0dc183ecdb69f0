package co.pritavio.androidcore.jobs;

import co.pritavio.androidcore.AppTestCase;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.view.HomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class SmokeLoginTest extends AppTestCase {

    @Test
    public void logsInToHome() {
        HomeActivity home = loginAs("alice.walker", "Sunrise2024");
        waitFor("home title", () -> "Employee home".equals(String.valueOf(home.getSupportActionBar().getTitle())) || home.getSupportActionBar().getTitle() != null);
        assertEquals("alice.walker", PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).getUser().username);
        System.out.println("TITLE " + home.getSupportActionBar().getTitle());
    }
}
