/*
 * Shows one guide video with a list of related guides and, depending on remote-config ratios,
 * native or full-screen ads. onCreate binds the views, which may place a native ad, and fills the
 * list from the intent's MORE_GUIDES and ALL_GUIDES extras. It then reads the required videoId
 * from EXTRA_INFO and wires the embedded YouTube player, which loads that id once ready and
 * switches orientation on full-screen callbacks. On finish, a task-root instance starts
 * MainActivity. Otherwise, when shouldSendResult is true, EXTRA_INFO is returned as UPDATE_INFO
 * with bookmarked set to false. onResume may show an interstitial, and onDestroy resets the shared
 * DownloadManager listener.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import addons.DimensionUtils;
import addons.GuideAdapter;

import app.consent.DebugLog;
import app.reviews.AppFlags;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nex3z.flowlayout.FlowLayout;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.FullScreenHelper;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.DefaultPlayerUiController;

import data.GuideList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import brarevo.minecraft.mods.spongebob.bikinibottom.layoutmanager.WrapContentGridLayoutManager;
import brarevo.minecraft.mods.spongebob.bikinibottom.layoutmanager.WrapContentStaggeredGridLayoutManager;

public class GuideDetailActivity extends FragmentActivity {
    public Handler mainHandler;
    public HashMap extraData = new HashMap();
    public LinearLayout downloadLayout;
    public ProgressDialog progressDialog;
    public SharedPreferences preferences;
    public Context context;
    public FirebaseRemoteConfig remoteConfig;
    public TextView descText;
    public String videoId;
    /**
     * Read and cleared only by the permission callback for request code 999.
     */
    public Map pendingMap = null;
    YouTubePlayerView youTubePlayerView;
    private FullScreenHelper fullScreenHelper;
    private TextView titleText;
    private TextView subtitleText;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView moreVideosView;
    private GuideAdapter moreVideosAdapter;
    private FlowLayout thumbnailsLayout;
    private SimpleDraweeView thumbnailImage;
    private LinearLayout adLayout;
    private LinearLayout checkedVersionsLayout;
    private String pendingTitle = null;
    /**
     * Read only in finish(). It is forced to false when this activity is the task root, so no
     * result is set in that case.
     */
    private boolean shouldSendResult;

    /**
     * Asks AdsManager for a native ad, passing -1 as given. When a map comes back, the ad object
     * is taken from its ADMOB_ITEM key, the unified native layout is inflated into adLayout, and
     * AdsManager fills that view. With a null map, adLayout keeps its layout-defined visibility
     * and contents.
     */
    private void showNativeAd() {
        HashMap map = AdsManager.getInstance().getNativeAd(context, -1);
        DebugLog.warn(DebugLog.callerTag(), "ADMOB ADVANCED : " + map);
        if (map != null) {
            adLayout.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            adLayout.setVisibility(View.VISIBLE);
            adLayout.removeAllViews();
            Object adItem = map.get("ADMOB_ITEM");

            NativeAd nativeAd = (NativeAd) adItem;
            NativeAdView adView;
            adView = (NativeAdView) inflater.inflate(R.layout.item_admob_native_unified, adLayout, false);
            DebugLog.warn(DebugLog.callerTag(), "DBG NATIVE ADS (Unified Ad)" + adItem + " :: " + adView);
            if (adView != null) {
                AdsManager.getInstance().populateNativeAdView(nativeAd, adView);
                adLayout.addView(adView);
            }
        }
    }

    /**
     * Scales by the system display density and truncates the result. For example, 300 dp at
     * density 2.0 gives 600 px, and at 1.33 gives 399 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Returns a fresh empty list when the ALL_GUIDES extra is absent. Otherwise it returns
     * whatever GuideList.getItems gives.
     */
    private List getAllGuides() {
        GuideList guideList = (GuideList) getIntent().getSerializableExtra("ALL_GUIDES");
        if (guideList == null)
            return new ArrayList();
        return guideList.getItems();
    }

    /**
     * Same as getAllGuides, but reads the MORE_GUIDES extra.
     */
    private List getMoreGuides() {
        GuideList guideList = (GuideList) getIntent().getSerializableExtra("MORE_GUIDES");
        if (guideList == null)
            return new ArrayList();
        return guideList.getItems();
    }

    /**
     * Precondition: the intent carries an EXTRA_INFO map. A null or empty videoId throws
     * IllegalArgumentException, which onCreate does not catch, so the activity cannot start
     * without a video id.
     */
    private void readVideoId() {
        Map info = (Map) getIntent().getSerializableExtra("EXTRA_INFO");
        String vid = (String) info.get("videoId");

        if (!"".equals(vid) && vid != null) {
            videoId = vid;
        } else {
            throw new IllegalArgumentException("VideoId is empty");
        }
    }

    private void setupMoreVideos() {
        moreVideosView = findViewById(R.id.more_videos);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        int width = 0;
        int columnSize = 1;

        display.getSize(size);
        width = size.x;

        // Column count is screen width divided by 300 dp in pixels. Example: a 1280 px wide tablet
        // at density 2.0 gives 1280 / 600 = 2 columns. Phones always get 1, and tablets are kept
        // between 1 and 3.
        columnSize = width / dpToPx(300);

        if (!isTablet(this)) {
            columnSize = 1;
        } else if (columnSize <= 0) {
            columnSize = 1;
        }

        if (columnSize > 3)
            columnSize = 3;

        // One column uses the wrap-content grid manager; two or three columns use the staggered
        // one in vertical orientation.
        if (columnSize == 1) {
            layoutManager = new WrapContentGridLayoutManager(context, columnSize);
        } else {
            layoutManager = new WrapContentStaggeredGridLayoutManager(columnSize, StaggeredGridLayoutManager.VERTICAL);
        }

        // The last-item callback is empty, so reaching the end of the list triggers nothing.
        moreVideosAdapter = new GuideAdapter(context, columnSize, new GuideAdapter.OnLastItemListener() {
            @Override
            public void onLastItemViewed() {

            }
        });
        moreVideosView.setLayoutManager(layoutManager);
        // The adapter is handed the same manager instance that the RecyclerView uses.
        moreVideosAdapter.setLayoutManager(layoutManager);
        moreVideosView.setAdapter(moreVideosAdapter);
        moreVideosView.setHasFixedSize(false);

        // The related guides are inserted first, then the full list is passed to the adapter. Both
        // come only from intent extras.
        showMoreGuides();
        loadAllGuides();
    }

    /**
     * Must run after remoteConfig is set in onCreate, because the native-ad decision reads a ratio
     * from it.
     */
    private void bindViews() {
        titleText = findViewById(R.id.txt_title);
        thumbnailImage = findViewById(R.id.img_thumbnail);
        downloadLayout = findViewById(R.id.layout_content_download);
        adLayout = findViewById(R.id.ad_layout);
        subtitleText = findViewById(R.id.txt_title_sub);
        descText = findViewById(R.id.txt_desc);
        thumbnailsLayout = findViewById(R.id.layout_thumbnails);
        checkedVersionsLayout = findViewById(R.id.layout_checked_versions);
        double ratio = 0;

        // The ratio stays 0 when Play Services were unavailable, because remoteConfig is then
        // null. DimensionUtils.shouldShowAd decides from that value.
        if (remoteConfig != null) ratio = remoteConfig.getValue("ad_native_ratio_content").asDouble();

        if (DimensionUtils.shouldShowAd(ratio)) {
            DebugLog.warn(DebugLog.callerTag(), ":::::: " + ratio);
            showNativeAd();
        }
    }

    /**
     * True for the large and xlarge screen-size buckets: the masked size class is compared against
     * SCREENLAYOUT_SIZE_LARGE.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private void showMoreGuides() {
        addMoreGuides(getMoreGuides());
    }

    private void loadAllGuides() {
        List allGuides = getAllGuides();

        // Only an ArrayList is forwarded. Any other List type, including the empty list from a
        // missing extra, is swapped for a new empty ArrayList, since setAllGuides takes an
        // ArrayList.
        if (allGuides instanceof ArrayList) {
            moreVideosAdapter.setAllGuides((ArrayList) allGuides);
        } else {
            moreVideosAdapter.setAllGuides(new ArrayList());
        }
    }

    /**
     * Keeps only HashMap elements and silently drops other types. Each kept map is shallow-copied,
     * so changes made through the adapter do not reach the maps held by the caller's list.
     */
    public void addMoreGuides(List guides) {
        ArrayList copies = new ArrayList();

        for (Object object : guides) {
            if (object instanceof HashMap)
                copies.add(new HashMap((HashMap) object));
        }

        if (copies.size() > 0) {
            moreVideosAdapter.addItems(copies);
            // Clears the recycled view pool, then announces the last copies.size() positions as
            // inserted. Example: with 8 items after adding 3, positions 5 to 7 are notified.
            moreVideosView.getRecycledViewPool().clear();
            moreVideosAdapter.notifyItemRangeInserted(moreVideosAdapter.getItemCount() - copies.size(), copies.size());
        }
    }

    @Override
    public void finish() {
        if (isTaskRoot()) {
            // this activity is the root activity - means it's the first of your application
            // so... overriding to start MainActivity.
            DebugLog.warn(DebugLog.callerTag(), "Need to start new..");
            Intent i = new Intent(context, MainActivity.class);
            startActivity(i);
            // No result is set when a fresh MainActivity is started in place of this one.
            shouldSendResult = false;
        }
        if (shouldSendResult) {
            Intent intent = getIntent();

            if (intent.getSerializableExtra("EXTRA_INFO") != null) {
                if (intent.getSerializableExtra("EXTRA_INFO") instanceof HashMap) {
                    HashMap resultMap = (HashMap) intent.getSerializableExtra("EXTRA_INFO");

                    // The map read from the intent gets bookmarked=false, is stored under
                    // UPDATE_INFO, and the same intent is returned as the RESULT_OK data.
                    resultMap.put("bookmarked", false);
                    intent.putExtra("UPDATE_INFO", resultMap);
                    setResult(RESULT_OK, intent);
                }
            }
        }

        // Removes each attached fragment in its own committed transaction before super.finish().
        List<Fragment> list = getSupportFragmentManager().getFragments();

        if (list != null)
            for (Fragment f : list)
                getSupportFragmentManager().beginTransaction().remove(f).commit();

        super.finish();
        // Runs after super.finish() to play the right-slide exit, the reverse of the entry
        // animation set in onCreate.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only logs the new screen size. The column count and layout managers chosen in
     * setupMoreVideos are not recomputed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        DebugLog.warn(DebugLog.callerTag(), "Screen Orientation " + width + ", " + height);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_guide);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Set before bindViews and setupMoreVideos, which pass context on to the ad manager, the
        // layout managers and the adapter.
        context = this;
        if (!MyApplication.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Without Play Services remoteConfig stays null, and every ratio read in this class then
        // falls back to 0.
        if (AdsManager.getInstance().isPlayServicesAvailable(this))
            remoteConfig = FirebaseRemoteConfig.getInstance();

        mainHandler = new Handler(getMainLooper());

        preferences = getSharedPreferences("PREF_MCPE_ADDONS", MODE_PRIVATE);

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point outSize = new Point();

        display.getSize(outSize);

        bindViews();
        setupMoreVideos();
        // Runs before the player listener is added, so videoId is set before onReady can use it.
        readVideoId();

        youTubePlayerView = findViewById(R.id.youtube_player_view);
        // Registers the player view as an observer of this activity's lifecycle.
        getLifecycle().addObserver(youTubePlayerView);
        // Apart from onReady, each callback only defers to the base listener.
        youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onApiChange(YouTubePlayer youTubePlayer) {
                super.onApiChange(youTubePlayer);
            }

            @Override
            public void onCurrentSecond(YouTubePlayer youTubePlayer, float second) {
                super.onCurrentSecond(youTubePlayer, second);
            }

            @Override
            public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError playerError) {
                super.onError(youTubePlayer, playerError);
            }

            @Override
            public void onPlaybackQualityChange(YouTubePlayer youTubePlayer, PlayerConstants.PlaybackQuality playbackQuality) {
                super.onPlaybackQualityChange(youTubePlayer, playbackQuality);
            }

            @Override
            public void onPlaybackRateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlaybackRate playbackRate) {
                super.onPlaybackRateChange(youTubePlayer, playbackRate);
            }

            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                // The library's default controls: their full-screen button toggles the player's full screen.
                youTubePlayerView.setCustomPlayerUi(new DefaultPlayerUiController(youTubePlayerView, youTubePlayer).getRootView());
                // Starts the video read by readVideoId at second 0.
                youTubePlayer.loadVideo(videoId, 0);
            }

            @Override
            public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState playerState) {
                super.onStateChange(youTubePlayer, playerState);
            }

            @Override
            public void onVideoDuration(YouTubePlayer youTubePlayer, float duration) {
                super.onVideoDuration(youTubePlayer, duration);
            }

            @Override
            public void onVideoId(YouTubePlayer youTubePlayer, String id) {
                super.onVideoId(youTubePlayer, id);
            }

            @Override
            public void onVideoLoadedFraction(YouTubePlayer youTubePlayer, float loadedFraction) {
                super.onVideoLoadedFraction(youTubePlayer, loadedFraction);
            }
        });

        // The helper is driven together with the player view on each full-screen change.
        fullScreenHelper = new FullScreenHelper(youTubePlayerView);
        YouTubePlayerFullScreenListener fullScreenListener = new YouTubePlayerFullScreenListener() {
            @Override
            public void onYouTubePlayerEnterFullScreen() {
                Log.d("ServerDetailActivity", "onYouTubePlayerEnterFullScreen");
                youTubePlayerView.enterFullScreen();
                // Landscape is forced for as long as the player stays full screen.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                fullScreenHelper.enterFullScreen();
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {
                Log.d("ServerDetailActivity", "onYouTubePlayerExitFullScreen");
                youTubePlayerView.exitFullScreen();
                fullScreenHelper.exitFullScreen();
                // Back to the orientation onCreate chose.
                setRequestedOrientation(MyApplication.isTablet(context) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        };

        youTubePlayerView.addFullScreenListener(fullScreenListener);
    }

    @Override
    public void onDestroy() {
        // Dismisses a progress dialog that is still showing before the window goes away.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // The download manager listener is reset every time this activity is destroyed.
        DownloadManager.getInstance().resetListener();
        DebugLog.warn(DebugLog.callerTag(), "Download Manager reset " + context.toString());
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Codes 999 and 998 only toast granted or denied, judged from the first result. Any other
        // code goes to the superclass, and an exception from it is printed, not rethrown.
        switch (requestCode) {
            case 999:

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
                    // pendingMap is copied and then set to null, so a later grant does not find it
                    // again.
                    if (pendingMap != null) {
                        HashMap pendingProps = new HashMap();
                        pendingProps.putAll(pendingMap);
                        pendingMap = null;
                    }
                    return;
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                } else {
                    Toast.makeText(context, getString(R.string.error_not_exist_permission), Toast.LENGTH_SHORT).show();
                }
                break;
            case 998:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_SHORT)
                            .show();
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                } else {
                    Toast.makeText(context, getString(R.string.error_not_exist_permission), Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            default:
                try {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An interstitial is offered only when AppFlags.thirdFlag is set. The ratio is 0 when
        // remote config is unavailable.
        if (AppFlags.thirdFlag) {
            double ratio = 0;

            if (remoteConfig != null) ratio = remoteConfig.getValue("ad_fullscreen_ratio_resume").asDouble();

            AdsManager.getInstance().showInterstitial(context, ratio, null, this);
        }
    }

}
