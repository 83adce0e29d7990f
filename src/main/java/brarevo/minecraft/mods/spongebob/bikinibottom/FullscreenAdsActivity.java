package brarevo.minecraft.mods.spongebob.bikinibottom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.consent.DebugLog;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Full-screen activity that shows a native ad and hides the system UI.
 */
public class FullscreenAdsActivity extends AppCompatActivity {

	/**
	 * The view whose system UI visibility is set to hide the status and
	 * navigation bars.
	 */
	public View contentView;


	/**
	 * The foreground view, which overlays the screen
	 */
	public View controlsView;

	private boolean visible;

	private NativeAd nativeAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen_ads);

		if (!MyApplication.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}
		
		visible = false;
		controlsView = findViewById(R.id.fullscreen_content_controls);
		contentView = findViewById(R.id.fullscreen_content);
		contentView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DebugLog.debug(DebugLog.callerTag(), "Interstitial Debug] Fullscreen clicked.. background");
			}
		});
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();			
			}
		});

		// May finish the activity right away when no ad is available; onCreate still returns
		// normally.
		setupNativeAd();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Trigger the initial hide() shortly after the activity has been
		// created.
		delayedHide(100);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Hides at once on every resume, so bars that came back while the activity was away
		// disappear again.
		delayedHide(0);
	}

	@Override
	public void onDestroy() {
		// The polled ad is this screen's alone: it is released with the screen.
		if (nativeAd != null) {
			nativeAd.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Skipping the default handling keeps the back key from closing the ad; btn_close is
			// the way out.
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Touch listener to use for in-layout UI controls to delay hiding the
	 * system UI.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			{
				delayedHide(TOUCH_AUTO_HIDE_DELAY_MILLIS);
			}
			return false;
		}
	};

	/**
	 * The number of milliseconds to wait after user interaction before
	 * hiding the system UI.
	 */
	private static final int TOUCH_AUTO_HIDE_DELAY_MILLIS = 3000;

	private final Handler hideHandler = new Handler();

	private final Runnable hideSystemUiRunnable = new Runnable() {

		@SuppressLint("InlinedApi")
		@Override
		public void run() {

				// With IMMERSIVE_STICKY a swipe shows the bars only briefly before they hide
				// again.
				contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	};

	/**
	 * Schedules a call to hide() in [delay] milliseconds, canceling any
	 * previously scheduled calls.
	 */
	
	public void delayedHide(int delayMillis) {
		
		// Removing first leaves only one pending hide, so each call restarts the delay.
		hideHandler.removeCallbacks(hideControlsRunnable);
		hideHandler.postDelayed(hideControlsRunnable, delayMillis);
	}

	private final Runnable hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			
			hide();
			
		}
	};
	/**
	 * Delay in milliseconds between hiding the controls and hiding the
	 * status and navigation bar.
	 */
	private static final int UI_ANIMATION_DELAY = 300;
	
	private final Runnable showControlsRunnable = new Runnable() {
		@Override
		public void run() {
			// Delayed display of UI elements
			if (getSupportActionBar() != null) {
				getSupportActionBar().show();
			}

			controlsView.setVisibility(View.VISIBLE);
		}
	};
	
	public void hide() {
		// Hide UI first

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.hide();
		}

		controlsView.setVisibility(View.GONE);
		visible = false;

		// Schedule a runnable to remove the status and navigation bar after a delay
		hideHandler.removeCallbacks(showControlsRunnable);
		// The bars go 300 ms after the controls are hidden.
		hideHandler.postDelayed(hideSystemUiRunnable, UI_ANIMATION_DELAY);
	}

	private void setupNativeAd() {

		nativeAd = AdsManager.getInstance().pollFullscreenNative();

		// With no ad to show, the activity closes before any view is inflated.
		if (nativeAd == null)
		{
			finish();
			return;
		}

		ViewGroup adsContainer = findViewById(R.id.ads_container);

		LayoutInflater inflater =
			(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without attaching, so it gets the container's layout params but is added only
		// after being populated.
		NativeAdView nativeAdView = (NativeAdView) inflater.inflate(R.layout.item_admob_native_unified_fullscreen, adsContainer, false);

		DebugLog.debug(DebugLog.callerTag(), "Interstitial Debug] Fullscreen Native activity init (Unified Ad)" + nativeAd + " :: " + nativeAdView);

		if (nativeAdView != null)
		{
			AdsManager.getInstance().populateNativeAdView(nativeAd, nativeAdView);
			adsContainer.addView(nativeAdView);
		}
	}

}
