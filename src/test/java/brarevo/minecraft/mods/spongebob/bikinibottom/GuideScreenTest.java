/*
 * Goes the same way a user does, from the splash screen to MainActivity to the first guide, and
 * checks that the full-screen button switches the requested orientation to landscape and then back
 * to portrait.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A guide opened from the guide list. */
@RunWith(RobolectricTestRunner.class)
public class GuideScreenTest {

    @Test
    public void fullScreenButtonTurnsToLandscapeAndBack() throws Exception {
        Backend.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // MainActivity is built from the intent the splash screen started, not on its own.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        Backend.await(() -> main.findViewById(R.id.img_thumbnail) != null);
        ((View) main.findViewById(R.id.img_thumbnail).getParent()).performClick();
        Intent guide = shadowOf(main).getNextStartedActivity();
        GuideDetailActivity screen = Robolectric.buildActivity(GuideDetailActivity.class, guide).setup().get();
        Backend.playerReady(screen);
        View fullScreenButton = screen.findViewById(R.id.fullscreen_button);

        // The button toggles, so two clicks give landscape first and portrait second.
        fullScreenButton.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        fullScreenButton.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
    }
}
