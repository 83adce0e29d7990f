/*
 * Shows one suggestion card built from the serialized addon map passed as the "ADDON" argument: a
 * native ad slot when the map has an "ADS" key, otherwise an addon card with thumbnail, title,
 * kind, rating stars, review and download counts and a badge. onCreateView reads the map and picks
 * the layout, then onActivityCreated runs initViews followed by bindData, which depend on the same
 * nativeAd flag. The card's click listeners start detail (request 500) or review (600) activities
 * through the host activity, and onActivityResult handles results with those codes, rebinding when
 * an updated map is returned. An empty subscriber object is registered on the main-thread bus
 * between onStart and onStop.
 */
package app.addon.suggestion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.reviews.AdHelper;
import app.reviews.AppFlags;
import app.reviews.MainThreadBus;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import addons.DimensionUtils;

import app.consent.AnalyticsTracker;
import app.consent.DebugLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import brarevo.minecraft.mods.spongebob.bikinibottom.AddonDetailActivity;
import brarevo.minecraft.mods.spongebob.bikinibottom.AdsManager;
import brarevo.minecraft.mods.spongebob.bikinibottom.MyApplication;
import brarevo.minecraft.mods.spongebob.bikinibottom.R;
import brarevo.minecraft.mods.spongebob.bikinibottom.ReviewActivity;

public class AddonSuggestionFragment extends Fragment {
    /**
     * Taken from getContext in onCreateView and cast to Activity in initViews and both listeners,
     * so the host must be an Activity.
     */
    public Context context;
    public ProgressDialog progressDialog;
    /**
     * Left null when Play Services are unavailable; the detail listener then uses an interstitial
     * ratio of 0.00.
     */
    public FirebaseRemoteConfig remoteConfig;
    private ImageView newBadge;
    private SimpleDraweeView thumbnail;
    private RelativeLayout reviewImages;
    private TextView titleText;
    private TextView kindText;
    private Button moreButton;
    private TextView reviewCount;
    private TextView downloadCount;

    private LinearLayout adsContainer;

    /**
     * Raw map of the addon or ad slot; the card branch reads "id", "title", "type", "images",
     * "stat" and "badge", while the ad branch reads "ID", "AD_UNIT_ID", "WIDTH" and "HEIGHT".
     */
    private HashMap addonInfo;
    private Handler handler;

    /**
     * Set from "WIDTH" and "HEIGHT" only in ad mode; bindData subtracts 20dp from each before
     * checking the minimum ad size.
     */
    private int adWidth;
    private int adHeight;
    private int screenWidth;
    private int screenHeight;

    /**
     * Chosen in onCreateView from the "ADS" key; initViews and bindData must take the same branch,
     * because each branch only finds and uses its own views.
     */
    private boolean nativeAd;
    /**
     * Compared with the addon id returned by the review or detail screen, so a "RATE" result is
     * applied only to this card.
     */
    private String addonId;

    private int horizontalMargin;

    /**
     * Registered in onStart and unregistered in onStop, so the bus holds it only while the
     * fragment is started.
     */
    private Object subscriber = new Object() {
    };

    private int initialValue = 1;
    /**
     * Shared by the more button and the thumbnail's parent; both are tagged with addonInfo, so the
     * tag is the map sent as EXTRA_INFO.
     */
    private View.OnClickListener detailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (AppFlags.thirdFlag) {
                // The interstitial is offered before the detail screen opens, using the remote
                // config ratio when available.
                double ratio = (remoteConfig != null) ? remoteConfig.getValue("ad_fullscreen_ratio_more").asDouble() : 0.00;
                AdsManager.getInstance().showInterstitial(context, ratio, null, requireActivity());
            }
            HashMap info = (HashMap) v.getTag();
            Intent intent = new Intent(context, AddonDetailActivity.class);
            intent.putExtra("EXTRA_INFO", info);
            Activity activity = (Activity) context;
            // Request code 500 is one of the two codes onActivityResult accepts.
            activity.startActivityForResult(intent, 500);

            // Gson parses the single-quoted literal leniently into a one-entry map used as event
            // parameters.
            Map<String, Object> params = new Gson().fromJson("{'from':'suggetion'}", Map.class);
            AnalyticsTracker.getInstance().logCustomEvent("Open Detail Addon", params);
        }
    };

    private View.OnClickListener reviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Views without a tag are ignored; reviewImages is tagged with addonInfo in bindData.
            if (view.getTag() != null) {
                Map<String, Object> info = (Map<String, Object>) view.getTag();
                // String.valueOf turns a missing id into the text "null" instead of failing.
                String addonId = String.valueOf(info.get("id"));

                Intent reviewIntent = new Intent(context, ReviewActivity.class);
                reviewIntent.putExtra("EXTRA_ADDON_ID", addonId);
                // Creators are forwarded only when present, and the value must be Serializable for
                // the cast to succeed.
                if (info.containsKey("creators")) {
                    reviewIntent.putExtra("EXTRA_CREATOR", (Serializable) info.get("creators"));
                }

                Activity activity = (Activity) context;
                activity.startActivityForResult(reviewIntent, 600);

                Map<String, Object> params = new Gson().fromJson("{'from':'addon suggestion view'}", Map.class);
                AnalyticsTracker.getInstance().logCustomEvent("Open Review", params);
            }
        }
    };

    /**
     * The screen size is read from the activity's default display and used by bindData to size the
     * card, so this must run first.
     */
    private void initViews(@NonNull View view) {
        WindowManager wm = ((Activity) context).getWindowManager();

        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        screenWidth = point.x;
        screenHeight = point.y;

        horizontalMargin = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);
        // The margin resource is read in pixels and converted to dp.
        horizontalMargin = DimensionUtils.pxToDp(horizontalMargin);

        if (nativeAd) {
            adsContainer = view.findViewById(R.id.ads_container);
        } else {
            thumbnail = view.findViewById(R.id.img_thumbnail);
            titleText = view.findViewById(R.id.txt_title);
            kindText = view.findViewById(R.id.txt_kind);
            moreButton = view.findViewById(R.id.btn_more);

            reviewImages = view.findViewById(R.id.review_images);
            reviewCount = view.findViewById(R.id.txt_review_count);
            downloadCount = view.findViewById(R.id.txt_download_count);

            newBadge = view.findViewById(R.id.badge_new);
        }
    }

    private void bindData() {
        if (nativeAd) {
            final LinearLayout container = adsContainer;
            // The tag holds "ID:" plus the id of the ad last loaded into this container; when it
            // no longer ends with the current ID, the old ad view is removed so a new one is
            // requested.
            if (container.getTag() != null && !container.getTag().toString().endsWith(addonInfo.get("ID").toString()) && container.getChildCount() > 0) {
                container.removeAllViews();
            }
            // Loading only starts on an empty container, so rebinding the same slot keeps the ad
            // already shown.
            if (container.getChildCount() == 0) {
                final String adUnitId = addonInfo.get("AD_UNIT_ID").toString();

                // Example: adWidth 900 at density 3 gives 900 - 60 = 840, which passes the 280
                // minimum; sizes below either minimum only log and load nothing.
                int adRealWidth = (adWidth - DimensionUtils.dpToPx(20));
                int adRealHeight = (adHeight - DimensionUtils.dpToPx(20));

                if (adRealWidth >= 280 && adRealHeight >= 132) {

                    final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);
                    builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            // The ad view is inflated without a parent and added once populated;
                            // the tag is set here so the next bind can compare ids.
                            NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.item_admob_native_unified, null);
                            String id = String.valueOf(addonInfo.get("ID"));
                            container.setTag("ID:" + id);
                            AdsManager.getInstance().populateNativeAdView(nativeAd, adView);
                            container.addView(adView);
                        }
                    });

                    builder.withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                        }
                    });

                    builder.build().loadAd(new AdRequest.Builder().build());

                } else {
                    DebugLog.debug(DebugLog.callerTag(), "Not match size :: " + adRealWidth + " :: " + adRealHeight);
                }
            }
        } else {
            // A missing images list, url or parent view raises NullPointerException, which skips
            // only the thumbnail setup; the text and stats below are still bound. An empty images
            // list leaves the thumbnail empty.
            try {
                ArrayList images = (ArrayList) addonInfo.get("images");

                thumbnail.setClickable(false);

                // Example at density 3 on a 1080px phone: 1080 - 96 = 984, minus 48 gives 936
                // wide, thumbnail 936 / 1.333 = 702 high, card 702 + 300 = 1002 high.
                int layoutWidth = screenWidth - DimensionUtils.dpToPx(32);

                if (MyApplication.isTablet(context)) {
                    // Tablets narrow the card to 90% on small tablets and 70% on larger ones
                    // before the 16dp inset.
                    layoutWidth = MyApplication.isSmallTablet(context) ? Math.round(layoutWidth * 0.9f) : Math.round(layoutWidth * 0.7f);
                }
                layoutWidth = layoutWidth - DimensionUtils.dpToPx(16);

                // Dividing by 1.3333 gives a 4:3 thumbnail.
                int thumbnailHeight = Math.round(layoutWidth / 1.3333333333f);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(layoutWidth, (thumbnailHeight + DimensionUtils.dpToPx(100)));
                params.setMargins(DimensionUtils.dpToPx(8), 0, DimensionUtils.dpToPx(8), 0);

                RelativeLayout.LayoutParams thumbnailParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                // The thumbnail's grandparent must be a LinearLayout; a different type throws
                // ClassCastException, which this try block does not catch.
                LinearLayout parentLayout = (LinearLayout) thumbnail.getParent().getParent();
                parentLayout.setLayoutParams(params);
                thumbnail.setLayoutParams(thumbnailParams);

                ((RelativeLayout) thumbnail.getParent()).setClickable(true);
                ((RelativeLayout) thumbnail.getParent()).setTag(addonInfo);
                ((RelativeLayout) thumbnail.getParent()).setOnClickListener(detailClickListener);

                if (images.size() > 0) {
                    // Only the first image's "url" is shown.
                    thumbnail.setImageURI(((Map) images.get(0)).get("url").toString());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }


            // A missing title or type is shown as the text "null".
            titleText.setText(String.valueOf(addonInfo.get("title")));
            kindText.setText(AdHelper.formatKind(String.valueOf(addonInfo.get("type"))));

            moreButton.setOnClickListener(detailClickListener);
            moreButton.setTag(addonInfo);

            float averageRate = 0;
            int totalReviewCount = 0;
            int totalDownloadCount = 0;

            // The nested stat maps are read only when each key exists; counts must be Integer and
            // the average may be Integer, Float or any value whose text parses as a float, such as
            // a Double 4.5.
            if (addonInfo.containsKey("stat")) {
                Map stat = (Map) addonInfo.get("stat");
                if (stat.containsKey("rate")) {
                    Map rate = (Map) stat.get("rate");
                    if (rate.containsKey("count")) {
                        // The review count shown on the card comes from stat.rate.count.
                        totalReviewCount = (Integer) rate.get("count");
                    }
                    if (rate.containsKey("sum")) {
                        double rateSum = (Double) rate.get("sum");
                    }
                    if (rate.containsKey("avg")) {
                        if (rate.get("avg") instanceof Integer) {
                            averageRate = (Integer) rate.get("avg");
                        } else {
                            averageRate = (rate.get("avg") instanceof Float) ? ((Float) rate.get("avg")) : Float.parseFloat(String.valueOf(rate.get("avg")));
                        }
                    }
                }
                if (stat.containsKey("review")) {
                    Map review = (Map) stat.get("review");
                    if (review.containsKey("count")) {
                        int count = (Integer) review.get("count");

                        // The download count is only read when a review count is present
                        if (stat.containsKey("download")) {
                            Map download = (Map) stat.get("download");
                            if (download.containsKey("count")) {
                                totalDownloadCount = (Integer) download.get("count");
                            }
                        }
                    }
                }
            }

            // Without a "stat" entry the average stays 0, so every star is shown unselected.
            updateRatingStars(averageRate);

            reviewImages.setTag(addonInfo);
            reviewImages.setClickable(true);
            reviewImages.setOnClickListener(reviewClickListener);

            reviewCount.setText(AdHelper.formatCount(totalReviewCount, true));
            downloadCount.setText(AdHelper.formatCount(totalDownloadCount, true));

            // Without a badge the view is hidden; with one, updateBadge only sets its selected
            // state.
            if (addonInfo.containsKey("badge")) {
                updateBadge();
            } else {
                newBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Each star is selected while the remaining rate is positive; a partially filled star stays enabled
    private void updateRatingStars(float averageRate) {

        ViewGroup layout = reviewImages;
        // Example with five star images and 3.5: stars one to three see 3.5, 2.5 and 1.5 and are
        // disabled and selected, star four sees 0.5 and is enabled and selected, star five sees
        // -0.5 and is disabled and unselected; non-image children do not use up any rate.
        for (int index = 0; index < layout.getChildCount(); index++) {
            if (layout.getChildAt(index) instanceof ImageView) {
                ImageView image = (ImageView) layout.getChildAt(index);

                if (averageRate <= 0.00f || averageRate >= 1.00f) {
                    image.setEnabled(false);
                    image.setSelected(averageRate <= 0.00f ? false : true);
                } else {
                    image.setEnabled(true);
                    image.setSelected(true);
                }
                averageRate -= 1;
            }
        }
    }

    /**
     * The badge is selected when its type is "dark", ignoring case; a missing type throws
     * NullPointerException, which is caught and leaves the previous state.
     */
    private void updateBadge() {
        if (addonInfo.containsKey("badge")) {
            try {
                Map badge = (Map) addonInfo.get("badge");
                newBadge.setSelected(badge.get("type").toString().equalsIgnoreCase("dark"));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // onCreateView has already inflated the layout, so getView returns it for initViews and
        // bindData.
        super.onActivityCreated(savedInstanceState);
        View v = getView();
        initViews(v);
        bindData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.logWarningText(DebugLog.callerTag(), "Activity Result..." + data + ", " + requestCode);
        // Only successful results from the detail (500) or review (600) screens are handled.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 500 || requestCode == 600) {
                if (data != null) {
                    if (data.hasExtra("UPDATE_INFO")) {
                        // The map is replaced and the card is bound again from it.
                        addonInfo = (HashMap) data.getSerializableExtra("UPDATE_INFO");
                        bindData();
                    } else {
                        String addonId = data.hasExtra("EXTRA_ADDON_ID") ? data.getStringExtra("EXTRA_ADDON_ID") : null;

                        if (addonId != null && addonId.length() != 0) {
                            // A "RATE" result is stored under "rate" without rebinding; bindData
                            // reads ratings from "stat", so the card is not redrawn here.
                            if (addonId.equals(this.addonId) && data.hasExtra("RATE")) {
                                HashMap<String, Object> rate = (HashMap) data.getSerializableExtra("RATE");
                                addonInfo.put("rate", rate);
                            }
                        } else {
                            DebugLog.error(DebugLog.callerTag(), "Update falied... empty addonId " + addonId);
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The "ADDON" argument is required; its "id" value must be a String or null for the cast
        // to succeed.
        addonInfo = (HashMap) getArguments().getSerializable("ADDON");
        addonId = (String) addonInfo.get("id");
        context = getContext();

        // Remote config is only used when Play Services are available.
        if (AdsManager.getInstance().isPlayServicesAvailable(context)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        handler = new Handler(Looper.getMainLooper());

        int layoutId = R.layout.item_addon_suggetion;
        if (addonInfo.containsKey("ADS")) {
            // WIDTH and HEIGHT must be Integer values for the unboxing casts to succeed.
            adWidth = (int) addonInfo.get("WIDTH");
            adHeight = (int) addonInfo.get("HEIGHT");
            layoutId = R.layout.item_admob_native_express_suggetion;
            nativeAd = true;
        }

        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onDestroy() {
        // A dialog still showing is dismissed before the fragment is destroyed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        MainThreadBus.getInstance().register(subscriber);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregistering here balances the registration made in onStart.
        MainThreadBus.getInstance().unregister(subscriber);
    }
}
