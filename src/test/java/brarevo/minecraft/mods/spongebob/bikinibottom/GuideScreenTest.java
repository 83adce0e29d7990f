package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J3: a guide opened from the guide list. */
@RunWith(RobolectricTestRunner.class)
public class GuideScreenTest {

    @Test
    public void leavingFullScreenReturnsToPortrait() throws Exception {
        Backend.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        Backend.await(() -> main.findViewById(R.id.img_thumbnail) != null);
        ((View) main.findViewById(R.id.img_thumbnail).getParent()).performClick();
        Intent guide = shadowOf(main).getNextStartedActivity();
        GuideDetailActivity screen = Robolectric.buildActivity(GuideDetailActivity.class, guide).setup().get();
        YouTubePlayerView player = screen.findViewById(R.id.youtube_player_view);

        player.enterFullScreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        player.exitFullScreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
    }
}
