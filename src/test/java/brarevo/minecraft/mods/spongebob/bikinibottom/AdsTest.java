package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.consent.AdDisplayHelper;
import app.reviews.AppFlags;

/** The ads the app shows as it runs (no Play services; the ad flags off unless a test sets one). */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        ApiClient.getInstance().setContext(MyApplication.getContext());
    }

    /** The add-on screen as a suggestion card opens it. */
    private AddonDetailActivity openFromCard() throws Exception {
        AddonDetailActivity byId = Robolectric.buildActivity(AddonDetailActivity.class,
                new Intent(MyApplication.getContext(), AddonDetailActivity.class).putExtra("ADDONID", "a1")).setup().get();
        ViewGroup cards = byId.findViewById(R.id.main_suggestion_container);
        Backend.await(() -> cards.getChildCount() > 0);
        cards.getChildAt(0).findViewById(R.id.btn_more).performClick();
        Intent card = shadowOf(byId).getNextStartedActivityForResult().intent;
        AddonDetailActivity screen = Robolectric.buildActivity(AddonDetailActivity.class, card).setup().get();
        Backend.await(() -> screen.findViewById(R.id.nativeAdView).getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void addonScreenShowsItsNativeAdBannerAndInterstitial() throws Exception {
        AddonDetailActivity screen = openFromCard();
        assertEquals(Arrays.asList("ca-app-pub-0000000000000000/0000000000", "Ad", "Install"), Backend.texts(screen.findViewById(R.id.nativeAdView)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.largeBannerAdView).getVisibility());
        // The first screen may open before the interstitial has loaded; the next one shows it.
        AddonDetailActivity next = openFromCard();
        assertTrue(screen.getSharedPreferences("my_prefs", 0).getLong("LAST_TIME_SHOW_ADS", 0) > 0);
        // Shown once, the ad is used up: a second show before the next load lets its caller go on.
        boolean[] skipped = {false};
        AdDisplayHelper.showInterstitialWithFallback(null, next);
        AdDisplayHelper.showInterstitialWithFallback(() -> skipped[0] = true, next);
        assertTrue(skipped[0]);
        // Loading the screen's native ad again shows the new one.
        next.nativeAdLoader.loadAds("reloaded");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reloaded", Backend.texts(next.findViewById(R.id.nativeAdView)).get(0));
    }

    @Test
    public void adsManagerTellsEachCallerAndShowsAnInterstitialOnce() throws Exception {
        AppFlags.thirdFlag = true;
        try {
            AddonDetailActivity first = openFromCard();
            openFromCard();
            List<String> told = new ArrayList<>();
            AdsManager.getInstance().showInterstitial(first, 1, () -> told.add("dismissed"), first);
            shadowOf(Looper.getMainLooper()).idle();
            // The next interstitial loads for the later screen; the first has none left and is told at once.
            AdsManager.getInstance().showInterstitial(first, 1, () -> told.add("none"), first);
            assertEquals(2, told.size());
            AdsManager.getInstance().loadNativeAds(first, null);
            shadowOf(Looper.getMainLooper()).idle();
            AdsManager.getInstance().loadNativeAds(first, (success, ad, ads) -> told.add("native"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("dismissed", "none", "native", "native", "native"), told);
        } finally {
            AppFlags.thirdFlag = false;
        }
    }

    @Test
    public void fullScreenAdShowsAQueuedAdAndClosesOnlyByItsButton() {
        assertTrue(Robolectric.buildActivity(FullscreenAdsActivity.class).setup().get().isFinishing());
        // What initInterstitial does when Play services are there.
        AdsManager.getInstance().prepareFullscreenNative(MyApplication.getContext());
        shadowOf(Looper.getMainLooper()).idle();
        FullscreenAdsActivity screen = Robolectric.buildActivity(FullscreenAdsActivity.class).setup().get();
        assertTrue(Backend.texts(screen.findViewById(R.id.ads_container)).contains("YOUR_NATIVE_AD_UNIT_ID"));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.btn_close).performClick();
        assertTrue(screen.isFinishing());

        // Taking the last queued ad loads three more.
        Robolectric.buildActivity(FullscreenAdsActivity.class).setup();
        Robolectric.buildActivity(FullscreenAdsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, AdsManager.getInstance().fullscreenNativeAds.size());
    }
}
