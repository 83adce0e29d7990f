/*
 * Opens the app as a launch does, under Robolectric: setUp starts the local Backend first, builds
 * SplashActivity, checks that the activity it started next is MainActivity, and builds
 * MainActivity from that same intent so it gets whatever the splash put in it. One test reads text
 * from the server in the container view, and the other expects the search tab to throw.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, and the three tabs of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void startLandsOnGuidesFromTheServer() throws Exception {
        assertEquals(0, main.getCurrentPage());
        // The guides come from the server after setup returns, so the test waits on the text
        // before the assert that follows.
        Backend.await(() -> Backend.texts(main.findViewById(R.id.container)).contains("Underwater dome, step by step"));
        assertTrue(Backend.texts(main.findViewById(R.id.container)).contains("Underwater dome, step by step"));
    }

    @Test
    public void searchTabStopsAtTheIntegrityCheck() {
        // fail() throws an AssertionError, not a RuntimeException, so a click that returns
        // normally still fails the test; a RuntimeException with any other message fails on the
        // assertEquals below.
        try {
            main.findViewById(R.id.tab_search).performClick();
            fail("the integrity check passed");
        } catch (RuntimeException expected) {
            assertEquals("It is not you!", expected.getMessage());
        }
    }
}
