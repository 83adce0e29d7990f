/*
 * Shows the detail screen for one add-on and lets the user download, install, review, share or
 * translate it. The add-on arrives as a Map in the EXTRA_INFO extra, or is fetched on a worker
 * thread when only ADDONID is given. loadAddonInfo then fills the title, images and inline videos,
 * tags, linked description, rating and download counts, and game-version notes, builds one
 * download row per file, and requests same-type suggestions. Rows are keyed in downloadViews by
 * file name, so downloadListener's callbacks, posted onto uiHandler, can update progress and
 * switch a row between download and install. onCreate must set appContext, uiHandler and prefs and
 * run initViews before loadAddonInfo writes into those views.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.addon.suggestion.AddonSuggestionFragment;
import app.reviews.AdHelper;
import app.reviews.AppFlags;
import app.reviews.Messages;
import app.reviews.Review;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.nex3z.flowlayout.FlowLayout;

import app.consent.AdDisplayHelper;
import app.consent.AnalyticsTracker;
import app.consent.ClickableLinkSpan;
import app.consent.DebugLog;
import app.consent.JsonUtils;
import app.consent.NativeAdLoader;
import app.consent.ValueConverter;

import addons.DimensionUtils;
import utils.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.TextViewFixTouchConsume;

public class AddonDetailActivity extends FragmentActivity {
    /**
     * Main-thread handler. Callbacks from ApiClient and DownloadManager post their view changes
     * through it, because they may run on worker threads.
     */
    public Handler uiHandler;
    public FirebaseRemoteConfig remoteConfig;
    public TextView descText;
    public LinearLayout downloadContentLayout;
    public String addonId;
    /**
     * Single spinner dialog, created lazily by showProgress or hideProgress and reused after that.
     */
    public ProgressDialog progressDialog;
    public SharedPreferences prefs;
    /**
     * Raw download entries copied from the add-on map. Null until loadAddonInfo runs, and
     * refreshDownloadList returns early while it is null.
     */
    public ArrayList downloads;
    public ArrayList changelogs;
    /**
     * Maps the file name from AdHelper.toFileName(url) to its row view, so progress and completion
     * callbacks that only know the url can find the row. Entries are added on each refresh and are
     * not removed in this class.
     */
    public HashMap downloadViews = new HashMap<String, View>();
    /**
     * Set to this activity in onCreate, which is why several places can cast it back to Activity.
     */
    public Context appContext;
    FrameLayout nativeAdFrame;
    NativeAdLoader nativeAdLoader;
    private FrameLayout bannerAdFrame;

    private TextView titleText;
    private TextView titleSubText;
    private TextView reviewCountText;
    private TextView downloadCountText;
    private TextView referenceText;
    private FlowLayout typesLayout;
    private FlowLayout thumbnailsLayout;
    private SimpleDraweeView thumbnailView;
    private ImageView newBadge;
    private View reviewImages;
    private View reviewForm;
    private View reviewFormAgain;
    private Boolean loadedFlag = false;
    private LinearLayout historyLayout;
    private String addonTitle;
    private String thumbnailUrl;
    /**
     * The add-on's share map. Its presence decides whether showMoreOptions lists Share.
     */
    private HashMap shareInfo;
    /**
     * Set once a rating result has updated the stored add-on map. finish returns UPDATE_INFO only
     * while it is true, and clears it when this screen is the task root.
     */
    private boolean bookmarkChanged;
    private LinearLayout checkedVersionsLayout;
    private LinearLayout adLayout;
    private String[] menuOptions;
    /**
     * A Review built from the whole add-on map plus its download items. startDownload saves it
     * when a download starts with a progress bar.
     */
    private Review downloadInfo;
    private View topBarContainer;
    private View scrollMain;
    private View scrollRight;
    private LinearLayout mainSuggestionContainer;
    private LinearLayout subSuggestionContainer;
    private View layoutMain;
    private View downloadLayoutMain;
    private View downloadLayoutSub;
    private static boolean useSideLayout;

    /**
     * Holds the skin entry the user chose to save, so a permission grant for request 999 can run
     * handleSkinImport again with it.
     */
    public Map pendingSkinMap = null;
    private HashMap extraMap;
    /**
     * Set by showMcVersionCheck when the game cannot be found or is older than required.
     * installFile then asks for confirmation before launching.
     */
    private boolean hasVersionWarning;

    public AddonDetailActivity() {
        extraMap = new HashMap<>();
        hasVersionWarning = false;
    }



    /**
     * Decides what a tap on a download row does. A running download goes to stopDownload's
     * confirmation. Otherwise a .png entry is handed to handleSkinImport. A file not yet on disk
     * is downloaded with the entry's md5, if it has one. A file already on disk is installed,
     * after a notice dialog unless DO_NOT_SHOW_AGAIN is stored.
     */
    private void handleDownloadClick(View button, String url, ProgressBar progressBar, String fileName) {
        boolean isDownloading = DownloadManager.getInstance().isRunning(url);

        boolean isDownloaded = DownloadManager.getInstance().isDownloaded(appContext, addonId, url);
        DebugLog.warn(DebugLog.callerTag(), "Download ::: " + button.getTag() + " ::: " + isDownloaded);
        if (isDownloading) {
            stopDownload(url);
        } else if(isDownloading && !isDownloaded) {
            DebugLog.warn(DebugLog.callerTag(), "Downloading ::: " + fileName);
        } else {
            // The tag is the raw download entry map that refreshDownloadList set on the button.
            // The request-700 result path passes the same button, so it reads the same entry.
            HashMap info = (HashMap) button.getTag();
            // 스킨 팩 포맷에 해당할 경우 해당 업무를 수행하고 그외에는 리턴 값이 false 이다.
            if (!handleSkinImport(info)) {
                if (!isDownloaded) {
                    String md5Value = null;
                    if (info.containsKey("md5")) {
                        md5Value = info.get("md5").toString();
                    }
                    // Passing the row's progress bar lets startDownload show progress, mark the
                    // download and log the start. A null bar skips those steps.
                    startDownload(addonId, url, md5Value, progressBar);
                } else {
                    if(prefs.getBoolean("DO_NOT_SHOW_AGAIN", false)) {
                        startDownloadOrInstall(url);
                    } else {
                        try {
                            new MaterialDialog.Builder(appContext)
                                    .content(R.string.dialg_black_out_content)
                                    .positiveText(R.string.dialg_black_out_btn_ok)
                                    .positiveColorRes(R.color.slate)
                                    .negativeText(R.string.dialg_black_out_btn_do_not_show_again)
                                    .negativeColorRes(R.color.warm_pink)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            dialog.dismiss();
                                            startDownloadOrInstall(url);
                                        }
                                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    // commit writes the flag synchronously before the install
                                    // starts, so later taps skip this dialog and go straight to
                                    // startDownloadOrInstall.
                                    prefs.edit().putBoolean("DO_NOT_SHOW_AGAIN", true).commit();
                                    startDownloadOrInstall(url);
                                }
                            }).show();
                        } catch (MaterialDialog.DialogException e) {
                            // If the dialog cannot be shown, the tap does nothing beyond printing
                            // the stack trace.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the layout's ImageView children in order and subtracts one from the rate per star.
     * Example with rate 3.5 and five stars: the first three see 3.5, 2.5 and 1.5 and become
     * disabled and selected. The fourth sees 0.5 and becomes enabled and selected. The fifth sees
     * -0.5 and becomes disabled and unselected. Non-image children are skipped without using up
     * any of the rate.
     */
    private void updateRatingStars(RelativeLayout layoutRating, float rate) {
        for(int i=0; i<layoutRating.getChildCount(); i++) {
            if(!(layoutRating.getChildAt(i) instanceof ImageView)) {
                continue;
            }
            ImageView view = (ImageView) layoutRating.getChildAt(i);
            if(rate <= 0.0f || rate >= 1.0f) {
                view.setEnabled(false);
                view.setSelected(rate > 0.0f);
            } else {
                view.setEnabled(true);
                view.setSelected(true);
            }
            rate = rate - 1.0f;
        }
    }

    /**
     * Joins downloadDir, separator, folderName, separator and fileName in that order. With
     * downloadDir "/d", separator "/", folder "42" and file "a.mcpack" the result is
     * "/d/42/a.mcpack".
     */
    private StringBuilder buildDownloadPath(String folderName, String downloadDir, String separator, String fileName) {
        String path = downloadDir + separator + folderName + separator;
        return new StringBuilder().append(path).append(fileName);
    }

    /**
     * Rebuilds the version notes from the add-on's mcversion map (keys required, tested and
     * dedicated) and the installed game version reported by AdHelper.getInstalledVersion. It also
     * resets hasVersionWarning, which installFile reads. loadAddonInfo passes an empty map when
     * the value has the wrong type.
     */
    private void showMcVersionCheck(Map versionInfo) {
        // Clearing first means a second load, such as after a rating result, does not stack
        // duplicate notes.
        checkedVersionsLayout.removeAllViewsInLayout();
        if (versionInfo == null) {
            checkedVersionsLayout.setVisibility(View.GONE);
        }

        // In the side layout the notes move to the top of the sub download column on large
        // tablets, and to the top of the main column otherwise.
        if(useSideLayout) {
            ((ViewGroup) checkedVersionsLayout.getParent()).removeView(checkedVersionsLayout);
            View target = MyApplication.isTablet(appContext) && MyApplication.isLargeScreen(appContext) ? downloadLayoutSub : downloadLayoutMain;
            ((LinearLayout) target).addView(checkedVersionsLayout, 0);
        }

        String installedVersion = AdHelper.getInstalledVersion(appContext);
        // String.valueOf turns a missing key into the text "null". The checks below compare
        // against that text rather than testing for null.
        String requiredVersion = String.valueOf(versionInfo.get("required"));
        String testedVersion = String.valueOf(versionInfo.get("tested"));
        String dedicatedVersion = null;

        // A dedicated range only applies when both AdHelper.compareToMax and compareToMin hand
        // back the installed version itself. The note then names the range, for example "1.2 -
        // 1.4", or just "1.2" when min and max are equal.
        if(installedVersion != null && versionInfo.containsKey("dedicated")) {
            try {
                Map info = AdHelper.parseDedicated((List)versionInfo.get("dedicated"));
                if(info != null) {
                    String min = String.valueOf(info.get("min"));
                    String max = String.valueOf(info.get("max"));
                    if(AdHelper.compareToMax(installedVersion, max).equalsIgnoreCase(installedVersion)
                            && AdHelper.compareToMin(installedVersion, min).equalsIgnoreCase(installedVersion)) {
                        DebugLog.warn(DebugLog.callerTag(), "MCVERSION : " + "dedicated check " + versionInfo
                                + " : " + installedVersion
                                + " : " + min
                                + " : " + max
                                + " : false");
                        if(!max.equalsIgnoreCase(min)) {
                            dedicatedVersion = min + " - " + max;
                        } else {
                            dedicatedVersion = min;
                        }
                    }
                    DebugLog.warn(DebugLog.callerTag(), "MCVERSION : " + "dedicated check " + versionInfo
                            + " : " + installedVersion
                            + " : " + min
                            + " : " + max
                            + " : true");
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        DebugLog.warn(DebugLog.callerTag(), "MCVERSION : " + versionInfo);
        DebugLog.warn(DebugLog.callerTag(), "MCVERSION : " + installedVersion + " : " + requiredVersion + " : " + testedVersion + " : " + false);
        hasVersionWarning = false;

        // The game version could not be read. A small grey note is added and the install will need
        // confirmation.
        if(installedVersion == null) {
            TextView warning = new TextView(appContext);
            warning.setTextSize(9.0f);
            warning.setText(getString(R.string.error_not_found_mcpe_dir));
            warning.setTextColor(Color.parseColor("#6d6d6d"));
            warning.setPadding(DimensionUtils.dpToPx(3), 2, DimensionUtils.dpToPx(3), 2);
            warning.setMaxLines(2);
            checkedVersionsLayout.addView(warning);

            hasVersionWarning = true;
        }

        // A required version exists. The default text states it. A matching dedicated range
        // replaces that text. Otherwise, when AdHelper.isVersionLower(required, installed) holds,
        // the warning text is used and the install will need confirmation.
        if(!requiredVersion.equalsIgnoreCase("null")) {
            TextView warning = new TextView(appContext);
            warning.setTextSize(12.0f);
            warning.setPadding(DimensionUtils.dpToPx(3), 2, DimensionUtils.dpToPx(3), 2);

            CharSequence msg = Html.fromHtml(String.format(appContext.getString(R.string.warning_version_check_format), requiredVersion));
            if(dedicatedVersion != null) {
                msg = Html.fromHtml(String.format(appContext.getString(R.string.warning_version_check_format_only), dedicatedVersion));
            } else if(AdHelper.isVersionLower(requiredVersion, installedVersion)) {
                hasVersionWarning = true;
                msg = Html.fromHtml(String.format(appContext.getString(R.string.warning_version_check_format_warn), requiredVersion));
                if(!testedVersion.equalsIgnoreCase("null")) {
                    // When a tested version is also given, tapping the warning opens a dialog
                    // showing both versions. Its update button tries the store app link first,
                    // then the web store page, and finally shows a toast.
                    final CharSequence testedText = Html.fromHtml(String.format(appContext.getString(R.string.warning_version_tested_format), new Object[]{requiredVersion, testedVersion}));
                    warning.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Dialog dialog = new Dialog(appContext);
                            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                            // appContext is this activity, so the cast to Activity holds.
                            LayoutInflater inflater = ((Activity) appContext).getLayoutInflater();
                            dialog.setContentView(inflater.inflate(R.layout.dialog_popup_text_update, null));

                            TextView textView = dialog.findViewById(R.id.textView);
                            textView.setText(testedText);

                            View close = dialog.findViewById(R.id.dialog_popup_ok);
                            close.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            View open = dialog.findViewById(R.id.dialog_popup_update);
                            open.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mojang.minecraftpe")));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe")));
                                        } catch (Exception se) {
                                            se.printStackTrace();
                                            Toast.makeText(appContext, "Please download or upgrade 'Minecraft' from Google Play.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    dialog.dismiss();
                                }
                            });


                            dialog.show();
                        }
                    });
                }
            }

            // Exactly one note is added for a required version, whichever of the three texts was
            // chosen.
            warning.setText(msg);
            warning.setMaxLines(2);
            checkedVersionsLayout.addView(warning);
        }
    }

    /**
     * Copies inputPath to outputPath plus fileName in 1 KB chunks, creating the folder and
     * deleting an existing target first. outputPath must end with a separator, because the stream
     * opens outputPath + fileName while the existence check uses File(outputPath, fileName).
     * Errors are only logged, so the caller is not told whether the copy happened.
     */
    private static void copyFile(String inputPath, String fileName, String outputPath) {
        try {
            File dir = new File (outputPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            InputStream in = new FileInputStream(inputPath);
            File file = new File(outputPath, fileName);
            if(file.exists()) {
                file.delete();
            }
            // Listing the existing variable in the try-with-resources header (Java 9 and later)
            // closes both streams even when a read or write throws.
            try (in; OutputStream out = new FileOutputStream(outputPath + fileName)) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }

        } catch (FileNotFoundException e) {
            DebugLog.error(DebugLog.callerTag(), (e.getMessage()));
        } catch (Exception e) {
            DebugLog.error(DebugLog.callerTag(), (e.getMessage()));
        }
    }

    /**
     * Copies a file into an MCPEAddons folder under the public Downloads directory and returns the
     * destination path. The name is whatever follows the last slash, so "/data/x/a.mcworld" gives
     * "a.mcworld". If a file of that name already exists there, its path is returned without
     * copying.
     */
    public static String copyToPublicStorage(String path) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MCPEAddons");
        if(!folder.exists()) {
            folder.mkdir();
        }

        String fileName = path.substring(path.lastIndexOf("/")).replace("/", "");
        String newDir = folder.getAbsolutePath();
        String outputPath = newDir+ "/" + fileName;
        File file = new File(newDir, fileName);
        if(file.exists()) {
            DebugLog.warn(DebugLog.callerTag(), "Copy To Public Storage : Exist : " + file.getAbsolutePath());
            return file.getAbsolutePath();
        }
        copyFile(path, fileName, newDir+"/");
        DebugLog.warn(DebugLog.callerTag(), "Copy To Public Storage : " + path + " :: " + newDir + "/" + fileName);
        // The computed path is returned whatever copyFile did, because copyFile reports nothing
        // back.
        return outputPath;
    }

    /**
     * Adds the suffix at most once: "/d" becomes "/d/", and "/d/" stays as it is.
     */
    private String appendSuffix(String output, String suffix) {
        if (!output.endsWith(suffix)) {
            output += suffix;
        }
        return output;
    }

    private int screenWidth;
    private int screenHeight;

    /**
     * One listener is shared by the review form, the repeat form and the rating stars.
     * loadAddonInfo gives each of them the add-on map as its tag.
     */
    private View.OnClickListener clickListener = view -> onReviewClicked(view);


    /**
     * Binds the layout's views to fields and wires the close and more-options buttons. It must run
     * after setContentView and before loadAddonInfo, which writes into these fields.
     */
    private void initViews() {
        topBarContainer = findViewById(R.id.top_bar_container);
        titleText = findViewById(R.id.txt_title);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close reports RESULT_OK. finish may still replace the result with one that
                // carries UPDATE_INFO.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        View btnRight = findViewById(R.id.btn_right);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdsManager manager = AdsManager.getInstance();
                // Without Remote Config (no Play services) the ratio is 0.0. AdsManager gets the
                // ratio together with this activity before the menu opens.
                double ratio = remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_more").asDouble() : 0.0;
                manager.showInterstitial(appContext, ratio, null, AddonDetailActivity.this);

                showMoreOptions();
            }
        });

        scrollMain = findViewById(R.id.scroll_main);
        scrollRight = findViewById(R.id.scroll_right);

        mainSuggestionContainer = findViewById(R.id.main_suggestion_container);
        subSuggestionContainer = findViewById(R.id.sub_suggestion_container);

        layoutMain = findViewById(R.id.layout_main);
        downloadLayoutMain = findViewById(R.id.download_layout_main);
        downloadLayoutSub = findViewById(R.id.download_layout_sub);
        thumbnailView = findViewById(R.id.img_thumbnail);
        downloadContentLayout = findViewById(R.id.layout_content_download);

        adLayout = findViewById(R.id.ad_layout);

        titleSubText = findViewById(R.id.txt_title_sub);

        referenceText = findViewById(R.id.txt_ref);
        typesLayout = findViewById(R.id.layout_types);
        descText = findViewById(R.id.txt_desc);
        thumbnailsLayout = findViewById(R.id.layout_thumbnails);
        newBadge = findViewById(R.id.badge_new);
        reviewImages = findViewById(R.id.review_images);
        reviewCountText = findViewById(R.id.txt_review_count);
        reviewForm = findViewById(R.id.review_form);
        downloadCountText = findViewById(R.id.txt_download_count);
        reviewFormAgain = findViewById(R.id.review_form_again);
        historyLayout = findViewById(R.id.layout_history);

        checkedVersionsLayout = findViewById(R.id.layout_checked_versions);

        // The native-content ratio is only checked and logged here. The native ad itself is loaded
        // at the end of onCreate.
        double ratio = remoteConfig != null ? remoteConfig.getValue("ad_native_ratio_content").asDouble() : 0.0;
        if(DimensionUtils.shouldShowAd(ratio)) {
            DebugLog.warn(DebugLog.callerTag(), ":::::: " + ratio);
        }

    }



    /**
     * Installs a downloaded file. When installFile reports failure (file missing or no handling
     * app), the rows are redrawn so that a missing file shows as a download again. The spinner is
     * dismissed in both cases.
     */
    private void installAndRefresh(String filePath) {
        if (!installFile(filePath)) {
            refreshDownloadList();
        }
        hideProgress();
    }


    /**
     * Opens ReviewActivity for the add-on in the tapped view's tag, passing its creators when
     * present. Request code 600 lets onActivityResult apply the rating that comes back. A view
     * without a tag does nothing.
     */
    private void onReviewClicked(View view) {

        if (view.getTag() != null) {
            Map info = (Map) view.getTag();
            String addonId = String.valueOf(info.get("id"));
            Intent intent = new Intent(appContext, ReviewActivity.class);
            intent.putExtra("EXTRA_ADDON_ID", addonId);
            if (info.containsKey("creators")) {
                intent.putExtra("EXTRA_CREATOR", (Serializable) info.get("creators"));
            }
            startActivityForResult(intent, 600);

            // The analytics parameters are made by parsing a small JSON string with Gson into a
            // Map.
            AnalyticsTracker.getInstance().logCustomEvent("Open Review", new Gson().fromJson("{'from':'addon detail view'}", Map.class));
        }
    }


    /**
     * Called through the listener that onCreate sets on nativeAdLoader. It shows the loaded ad in
     * nativeAdFrame.
     */
    private void onAdLoaded(int type) {
        nativeAdLoader.showAd(nativeAdFrame, type);

    }


    /**
     * Used when the intent carries only ADDONID. The fetch runs on a plain thread, and its
     * callback is posted to uiHandler because views may only change on the main thread. The
     * spinner shown here is dismissed in that callback before the result is checked.
     */
    private void loadAddonById(String addonId) {
        this.addonId = addonId;
        showProgress();

        new Thread() {
            @Override
            public void run() {
                HashMap params = new HashMap();
                params.put("addonid", addonId);

                ApiClient.getInstance().fetchAddons(params, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, String reason, Object response) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();

                                if (!success) {
                                    Messages.showJsonError(appContext, (JSONObject) response);
                                } else {
                                    try {
                                        List addons = JsonUtils.jsonArrayToList((JSONArray) response);
                                        // The first result is stored as EXTRA_INFO, so finish and
                                        // the rating-result path find it there just as if the
                                        // caller had passed it. An empty list or a non-array
                                        // response throws, which leads to the toast and closes the
                                        // screen.
                                        getIntent().putExtra("EXTRA_INFO", (HashMap) addons.get(0));
                                        loadAddonInfo((Map) addons.get(0));

                                        AnalyticsTracker.getInstance().logCustomEvent("Open Detail Addon", new Gson().fromJson("{'from':'addon id'}", Map.class));
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        Toast.makeText(appContext, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Sets the description. When links is a list, each occurrence of each entry's target text gets
     * a ClickableLinkSpan built from the entry's type and value, and a link movement method makes
     * the spans tappable. Entries that are not maps, or that lack type, target or value, are
     * skipped. Example: in "see wiki and wiki" the target "wiki" is marked at 4..8 and 13..17,
     * then the next search returns -1.
     */
    private void setupLinks(Map info) {
        boolean flag = false;
        if(info.containsKey("links")) {
            DebugLog.warn(DebugLog.callerTag(), "Links :: " + info.get("links"));
            if(info.get("links") instanceof ArrayList) {
                ArrayList items = (ArrayList) info.get("links");
                String text = info.get("text").toString();
                SpannableString spannableString = new SpannableString(text);
                for(Object item : items) {
                    if(item instanceof HashMap) {
                        HashMap linkInfo = (HashMap) item;
                        if(linkInfo.containsKey("type")
                                && linkInfo.containsKey("target")
                                && linkInfo.containsKey("value")) {
                            String target = String.valueOf(linkInfo.get("target"));
                            String linkType = String.valueOf(linkInfo.get("type"));
                            String value = String.valueOf(linkInfo.get("value"));
                            int index = -1;
                            do {
                                // ++index starts each search one past the previous match, so
                                // overlapping matches count as well. For example, target "aa" in
                                // "aaa" matches at 0 and at 1.
                                index = text.indexOf(target, ++index);
                                if(index != -1) {
                                    spannableString.setSpan(new ClickableLinkSpan(linkType, value, appContext), index, index + target.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    flag = true;
                                    break;
                                }
                            } while(true);
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
                descText.setText(spannableString);
                descText.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
            }
        }

        // flag becomes true once any usable link entry has been searched to its end. Without one,
        // the plain text replaces the span text, so a links list with no usable entries shows
        // unlinked text.
        if(!flag) {
            descText.setText(info.get("text").toString());
        }
    }

    /**
     * Fills the tag row and is called on every load, so it clears old chips first. Each map in a
     * tags list becomes a chip through AdHelper.addTag. Without tags, one grey chip reads mcpack
     * when type is "mcpack" and mcworld for any other type. With neither key the row is hidden. A
     * tags value that is not a list leaves the row visible but empty.
     */
    private void setupTags(Map info) {
        typesLayout.removeAllViewsInLayout();
        typesLayout.setVisibility(View.VISIBLE);
        if(info.containsKey("tags")) {
            DebugLog.warn(DebugLog.callerTag(), "Tag Make " + info.get("tags"));
            Object object = info.get("tags");
            if(object instanceof ArrayList) {
                ArrayList list = (ArrayList) object;
                Iterator iterator = list.iterator();
                while(iterator.hasNext()) {
                    Object value = iterator.next();
                    if(value instanceof HashMap) {
                        AdHelper.addTag(appContext, (HashMap) value, typesLayout);
                    }
                }
            }
        } else if(info.containsKey("type")) {
            View view = LayoutInflater.from(appContext).inflate(R.layout.item_tag_type, null);
            TextView textTitle = view.findViewById(R.id.txt_type);
            textTitle.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#9b9b9b"), PorterDuff.Mode.SRC_ATOP));
            String type = info.get("type").toString();
            textTitle.setText(getString(type.contentEquals("mcpack") ? R.string.mcpack : R.string.mcworld));
            typesLayout.addView(view);
        } else {
            typesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shares only the url from the share map. Nothing happens when that map has no url.
     */
    public void shareAddon() {
        if(shareInfo.containsKey("url")) {
            shareText(String.valueOf(shareInfo.get("url")));
        }
    }

    /**
     * Rebuilds the download rows on the main thread from downloads. Each entry with a non-empty
     * url gets a row showing "(title)" plus an optional smaller duration, install or download
     * styling from DownloadManager.isDownloaded, a visible bar if the download is still running,
     * and a tap handler. Each row is registered in downloadViews under its url's file name.
     */
    public void refreshDownloadList() {
        if(downloads==null)
            return;

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                downloadContentLayout.removeAllViewsInLayout();
                int index = 0;
                for(Object object : downloads) {
                    if(!(object instanceof HashMap)) {
                        continue;
                    }
                    HashMap info = (HashMap) object;
                    LayoutInflater inflater = getLayoutInflater();

                    View convertView = inflater.inflate(R.layout.item_download, null, false);

                    String url = ValueConverter.convertOrDefault(info.get("url"), String.class, "");
                    if(url.length() == 0) {
                        continue;
                    }

                    String resultFileName = AdHelper.toFileName(url);

                    String rowTitle = "(" + ValueConverter.convertOrDefault(info.get("title"), String.class, "") + ")";
                    String length = null;
                    if(info.containsKey("length")) {
                        // The length is parsed as a Double, so both "95" and "95.0" work, and it
                        // is truncated to a long before AdHelper formats it.
                        length = " - " + AdHelper.formatDuration((long) Double.parseDouble(String.valueOf(info.get("length"))), true);
                        rowTitle += length;
                    }

                    ImageView imageView = convertView.findViewById(R.id.img_icon);
                    TextView actionText = convertView.findViewById(R.id.txt_ref_type);
                    TextView nameText = convertView.findViewById(R.id.txt_ref_title);

                    if(DownloadManager.getInstance().isDownloaded(appContext, addonId, url)) {
                        convertView.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_install);
                        imageView.setImageResource(R.drawable.ic_install);

                        actionText.setText(getString(R.string.install));
                    } else {
                        convertView.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_downlaod);
                        imageView.setImageResource(R.drawable.ic_download);

                        actionText.setText(getString(R.string.download));
                    }

                    boolean isDownloading = DownloadManager.getInstance().isRunning(url);
                    final ProgressBar progressBar = convertView.findViewById(R.id.progress);
                    progressBar.setVisibility(View.INVISIBLE);
                    progressBar.setTag(url);

                    if (isDownloading) {
                        DebugLog.warn(DebugLog.callerTag(), "Downloading ::: " + url);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(0);
                    }

                    if (length != null) {
                        SpannableString styledTitle = new SpannableString(rowTitle);
                        // The 70% size span covers only the duration part. For rowTitle "(Pack) -
                        // D" with length " - D", it starts at index 6 and ends at 10.
                        int lengthStart = rowTitle.indexOf(length);
                        styledTitle.setSpan(new RelativeSizeSpan(0.7f), lengthStart, (lengthStart+length.length()), 0);
                        nameText.setText(styledTitle, TextView.BufferType.SPANNABLE);
                    } else {
                        nameText.setText(rowTitle);
                    }
                    convertView.findViewById(R.id.btn_content).setTag(info);


                    convertView.findViewById(R.id.btn_content).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleDownloadClick(v, url, progressBar, resultFileName);
                        }
                    });

                    downloadViews.put(resultFileName, convertView);
                    downloadContentLayout.addView(convertView);

                    index++;
                    // A spacer follows each added row while index is below downloads.size().
                    // Skipped entries do not raise index: with two entries where the second has an
                    // empty url, the first row is still followed by a spacer.
                    if(index < downloads.size()) {
                        View blankView = new View(appContext);
                        blankView.setBackgroundColor(Color.TRANSPARENT);

                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.dpToPx(16));
                        blankView.setLayoutParams(params);
                        downloadContentLayout.addView(blankView);
                    }
                }
            }
        });

    }

    /**
     * Builds one ACTION_SEND text intent for each app that accepts plain text, each pinned to its
     * package. A few listed social and mail packages also get a subject line. When no app matches,
     * nothing is shown.
     */
    public void shareText(String text) {

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // find all the apps able to handle the Intent
        PackageManager manager = appContext.getPackageManager();
        List<ResolveInfo> list = manager.queryIntentActivities(shareIntent, 0);
        if (!list.isEmpty()) {
            ArrayList intentList = new ArrayList();

            for (ResolveInfo resInfo : list) {
                String packageName = resInfo.activityInfo.packageName;

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                if ("com.facebook.android".equals(packageName)) {
                    // Only the listed packages get the subject. All other packages receive the
                    // text alone.
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Addons for Minecraft");
                } else if (!"com.twitter.android".equals(packageName)) {
                    // mail apps also get a subject
                    if ("com.google.android.gm".equals(packageName) || "com.android.email".equals(packageName)) {
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Addons for Minecraft");
                    }
                }
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                intent.setPackage(packageName);

                intentList.add(intent);
            }

            // the first intent becomes the chooser's main intent
            Intent mainIntent = (Intent) intentList.remove(0);

            // Create a chooser from the main  intent
            Intent chooserIntent = Intent.createChooser(mainIntent, "Share..");

            // Add all other intents
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) intentList.toArray(new Parcelable[intentList.size()]));

            // The chooser lists the main intent together with the initial intents.
            startActivity(chooserIntent);
        }
    }

    /**
     * Posting to uiHandler makes this safe to call from worker threads. The dialog cannot be
     * cancelled, so it stays until hideProgress runs.
     */
    public void showProgress() {
        try {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(appContext, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks ApiClient to translate the description into lang on a worker thread. The response maps
     * source strings to translations, and each key is replaced throughout the current description
     * in turn. Because the text is rebuilt from a plain String, any link spans set by setupLinks
     * are not carried over.
     */
    public void translateDescription(String lang) {
        showProgress();
        new Thread() {
            @Override
            public void run() {
                ApiClient.getInstance().translate(addonId, lang, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResult(boolean success, String reason, Object response) {
                        DebugLog.warn(DebugLog.callerTag(), "TEST " + success + " ] " + response);
                        // hideProgress posts itself to uiHandler, so calling it from this callback
                        // thread is fine.
                        hideProgress();
                        if(success) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String text = String.valueOf(descText.getText());
                                    try {
                                        Map info = JsonUtils.jsonObjectToMap((JSONObject)response);
                                        for(Object key : info.keySet()) {
                                            String keyText = String.valueOf(key);
                                            text = text.replace(keyText, String.valueOf(info.get(keyText)));
                                        }
                                    } catch (JSONException e) {
                                        // If the response cannot be read as a map, the current
                                        // text is set again unchanged.
                                        e.printStackTrace();
                                    }
                                    descText.setText(text);
                                }
                            });

                        }

                    }
                });
            }
        }.start();
    }

    /**
     * Renders one add-on map into the screen. It can run again on the same screen after a rating
     * result, so each section clears its own earlier content. It also stores the map with
     * AdHelper.saveAddonInfo, builds downloadInfo, registers the download listener for this
     * add-on's urls and requests same-type suggestions. images, downloads and ref are read without
     * guards, and a missing one throws NullPointerException, which onCreate turns into a failure
     * toast.
     */
    public void loadAddonInfo(Map info)  {
        DebugLog.warn(DebugLog.callerTag(), "Load Info ::: " + info);

        if(info.containsKey("id"))
            addonId = info.get("id").toString();

        if(info.containsKey("title")) {
            addonTitle = String.valueOf(info.get("title"));
        }

        if(info.containsKey("share"))
            shareInfo = (HashMap) info.get("share");

        AnalyticsTracker.getInstance().logEvent("Open Addon Detail", new Gson().fromJson("{'addonid':'" + addonId + "'}", Map.class));

        AdHelper.saveAddonInfo(appContext, info);

        if(info.containsKey("mcversion")) {
            // A mcversion value that is not a HashMap becomes an empty map. That yields only the
            // not-found note, and only when the game is missing.
            showMcVersionCheck(ValueConverter.convertOrDefault(info.get("mcversion"), HashMap.class, new HashMap()));
        } else {
            checkedVersionsLayout.setVisibility(View.GONE);
        }

        titleText.setText(ValueConverter.convertOrDefault(info.get("title"), String.class, ""));

        // The list is copied, so removing its first entry below leaves the map's own images list
        // intact.
        ArrayList images = new ArrayList();
        images.addAll((ArrayList) info.get("images"));
        HashMap firstImage = (HashMap) images.get(0);
        thumbnailUrl = String.valueOf(firstImage.get("url"));
        // The first image is the header thumbnail. Its aspect ratio is set only when both width
        // and height are positive.
        thumbnailView.setImageURI(thumbnailUrl);

        if(firstImage.containsKey("width") && firstImage.containsKey("height")) {
            int width = ValueConverter.convertOrDefault(firstImage.get("width"), Integer.class, 0);
            int height = ValueConverter.convertOrDefault(firstImage.get("height"), Integer.class, 0);
            if(width > 0 && height > 0) {
                thumbnailView.setAspectRatio((float) width / height);
            }
        }
        downloads = new ArrayList();
        downloads.addAll((ArrayList) info.get("downloads"));
        refreshDownloadList();

        try {
            String jsonString = String.valueOf(JsonUtils.toJsonCompatible(info));
            // Gson reads the Review from a JSON-compatible form of the whole map, and then each
            // download map is added to it. A failure at either step is only logged.
            downloadInfo = new Gson().fromJson(jsonString, Review.class);

            if(info.containsKey("downloads")) {
                List downloads = (List) info.get("downloads");
                for(Object item : downloads) {
                    if(item instanceof HashMap) {
                        downloadInfo.addItemFromMap((Map) item);
                    }
                }

                DebugLog.warn(DebugLog.callerTag(), "Download Items.." + downloadInfo.getDownloadItems());
                if(downloadInfo.getDownloadItems() != null) {
                    DebugLog.warn(DebugLog.callerTag(), "Download Items.. count : " + downloadInfo.getDownloadItems().size());
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(info.containsKey("changelogs")) {
            // A changelogs value that is not a list becomes null.
            changelogs = ValueConverter.convertOrDefault(info.get("changelogs"), ArrayList.class, null);
        }

        // The images left after the header become gallery tiles: plain images, or tiles with an
        // inline player.
        images.remove(0);
        thumbnailsLayout.removeAllViewsInLayout();
        thumbnailsLayout.setRowSpacing(DimensionUtils.dpToPx(4));
        Iterator iterator = images.iterator();

        while(iterator.hasNext()) {
            Object item = iterator.next();
            if(!(item instanceof HashMap)) {
                continue;
            }
            HashMap imageInfo = (HashMap) item;
            String imageUrl = String.valueOf(imageInfo.get("url"));
            int width = ValueConverter.convertOrDefault(imageInfo.get("width"), Integer.class, -1);
            // The defaults -1 and -2 are never both positive, so a tile without a size falls back
            // to a 4:3 ratio of 1.33. The video tile also uses height as a layout height, where -2
            // means WRAP_CONTENT and -1 means MATCH_PARENT.
            int height = ValueConverter.convertOrDefault(imageInfo.get("height"), Integer.class, -2);

            if(!imageInfo.containsKey("video") && !imageInfo.containsKey("youtube")) {
                SimpleDraweeView imageView = new SimpleDraweeView(appContext);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                imageView.setBackgroundResource(R.drawable.bg_rect_stroke_placeholder);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageURI(imageUrl);
                imageView.setMinimumHeight(DimensionUtils.dpToPx(40));
                imageView.setAspectRatio(width > 0 && height > 0 ? (float) width / height : 1.33f);
                thumbnailsLayout.addView(imageView);
                continue;
            }

            final String videoUrl;
            // A video entry takes its address from video.url. A youtube entry builds a watch
            // address from its id.
            if(imageInfo.containsKey("video") && ((Map) imageInfo.get("video")).get("url") != null) {
                videoUrl = ((Map) imageInfo.get("video")).get("url").toString();
            } else if(imageInfo.containsKey("youtube") && ((Map) imageInfo.get("youtube")).get("id") != null) {
                videoUrl = "https://www.videos.example/watch?v=" + ((Map) imageInfo.get("youtube")).get("id").toString();
            } else {
                // a video entry without a url or id gets no tile
                continue;
            }
            // Entries pointing at the external video host get no tile. Only direct video urls are
            // played inline here.
            final boolean isYoutube = videoUrl.contains("www.videos.example");
            DebugLog.warn(DebugLog.callerTag(), "Video " + isYoutube + " : " + videoUrl);
            if(isYoutube) {
                continue;
            }

            View videoItem = getLayoutInflater().inflate(R.layout.item_imageview_with_video, null);
            SimpleDraweeView videoThumbnail = videoItem.findViewById(R.id.item_image);
            VideoView videoView = videoItem.findViewById(R.id.item_video);
            ImageButton playButton = videoItem.findViewById(R.id.item_btn_play);
            ProgressBar videoProgress = videoItem.findViewById(R.id.item_progress);
            try {
                // A failure while preparing the thumbnail skips the whole tile, so no player is
                // wired for it.
                videoThumbnail.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                videoThumbnail.setImageResource(R.drawable.bg_rect_stroke_placeholder);
                videoThumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
                videoThumbnail.setImageURI(imageUrl);
                videoThumbnail.setMinimumHeight(DimensionUtils.dpToPx(40));
                if(width > 0 && height > 0) {
                    videoThumbnail.setAspectRatio((float) width / height);
                } else {
                    videoThumbnail.setAspectRatio(1.33f);
                }
                videoProgress.setVisibility(View.GONE);
            } catch (Exception e) {
                // the video entry is skipped when its thumbnail cannot be set up
                continue;
            }

            try {
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(isYoutube) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));
                            return;
                        }
                        videoProgress.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.VISIBLE);
                        // The VideoView's tag works as a prepared flag. It stays null until the
                        // first onPrepared stores the controller, so later taps only call start
                        // and do not set the source again.
                        if(videoView.getTag() == null) {
                            final MediaController controller = new MediaController(appContext);
                            controller.setAnchorView(videoView);
                            Uri uri = Uri.parse(videoUrl);
                            videoView.setMediaController(controller);
                            videoView.setVideoURI(uri);
                            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    videoView.start();
                                    videoView.setTag(controller);
                                    videoProgress.setVisibility(View.GONE);
                                }
                            });
                            // Restarting on completion keeps the clip looping until the screen
                            // goes away.
                            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    videoView.start();
                                }
                            });
                        } else {
                            videoView.start();
                        }
                    }
                });
                thumbnailsLayout.addView(videoItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        titleSubText.setText(ValueConverter.convertOrDefault(info.get("title"), String.class, ""));
        // ref must be a map. Its url, title and type default to empty strings.
        HashMap refInfo = (HashMap) info.get("ref");
        final String refUrl = ValueConverter.convertOrDefault(refInfo.get("url"), String.class, "");
        final String refTitle = ValueConverter.convertOrDefault(refInfo.get("title"), String.class, "");
        final String refType = ValueConverter.convertOrDefault(refInfo.get("type"), String.class, "");
        referenceText.setClickable(true);
        referenceText.setPaintFlags(referenceText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        referenceText.setText(refTitle);
        referenceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map params = new HashMap();
                params.put("link", refUrl);
                params.put("title", refTitle);
                AnalyticsTracker.getInstance().logEvent("Open Reference", params);
                DebugLog.warn(DebugLog.callerTag(), "refType : " + refType);
                // A ref type other than empty or "default" opens the url in an outside app.
                // Otherwise AdflyActivity shows the page under request code 700, and its result
                // may name a file to download.
                if(refType.length() != 0 && !refType.equalsIgnoreCase("default")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(refUrl)));
                    return;
                }
                Intent intent = new Intent(appContext, AdflyActivity.class);
                intent.putExtra("WEBVIEW_TITLE", refTitle);
                intent.putExtra("WEBVIEW_URL", refUrl);
                startActivityForResult(intent, 700);
            }
        });

        setupTags(info);
        setupLinks(info);

        // The add-on map in these tags is what onReviewClicked reads the id and creators from.
        reviewForm.setTag(info);
        reviewForm.setOnClickListener(clickListener);
        reviewFormAgain.setTag(info);
        reviewFormAgain.setOnClickListener(clickListener);

        // The counts stay 0 when the stat keys are missing. rateCount comes from stat.rate.count
        // and rateAvg from stat.rate.avg. ValueConverter turns the stored values into the needed
        // number types.
        int downloadCount = 0;
        int rateCount = 0;
        float rateAvg = 0.0f;
        if(info.containsKey("stat")) {
            Map stat = (Map) info.get("stat");
            if(stat.containsKey("rate")) {
                Map rate = (Map) stat.get("rate");
                if(rate.containsKey("count")) {
                    rateCount = ((Integer) ValueConverter.convert(rate.get("count"), Integer.class)).intValue();
                }
                if(rate.containsKey("sum")) {
                    ((Double) ValueConverter.convert(rate.get("sum"), Double.class)).doubleValue();
                }
                if(rate.containsKey("avg")) {
                    rateAvg = (Float) ValueConverter.convert(rate.get("avg"), Float.class);
                }
            }
            if(stat.containsKey("review")) {
                Map review = (Map) stat.get("review");
                if(review.containsKey("count")) {
                    ((Integer) ValueConverter.convert(review.get("count"), Integer.class)).intValue();
                    // The download count is read only when stat.review.count is also present.
                    // Otherwise it stays 0.
                    if(stat.containsKey("download")) {
                        Map download = (Map) stat.get("download");
                        if(download.containsKey("count")) {
                            downloadCount = ((Integer) ValueConverter.convert(download.get("count"), Integer.class)).intValue();
                        }
                    }
                }
            }
        }

        updateRatingStars((RelativeLayout) reviewImages, rateAvg);
        reviewImages.setTag(info);
        reviewImages.setClickable(true);
        reviewImages.setOnClickListener(clickListener);
        // The review-count label shows the rating count, stat.rate.count.
        reviewCountText.setText(AdHelper.formatCount(rateCount, true));
        downloadCountText.setText(AdHelper.formatCount(downloadCount, true));

        if(info.containsKey("badge")) {
            newBadge.setVisibility(View.VISIBLE);
            try {
                // A badge of type "dark" selects the badge view. A badge without a type throws,
                // which is caught, and the badge stays visible.
                newBadge.setSelected(((Map) info.get("badge")).get("type").toString().equalsIgnoreCase("dark"));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            newBadge.setVisibility(View.INVISIBLE);
        }

        // Any earlier listener registration is dropped before this add-on's urls are registered
        // with downloadListener. This ties callbacks to the rows of the add-on now shown.
        DownloadManager.getInstance().resetListener();
        if(downloads != null && downloads.size() > 0) {
            ArrayList keys = new ArrayList();
            for(Object item : downloads) {
                if(item instanceof HashMap) {
                    HashMap downloadItem = (HashMap) item;
                    if(downloadItem != null && downloadItem.containsKey("url")) {
                        keys.add(String.valueOf(downloadItem.get("url")));
                    }
                }
            }
            DebugLog.warn(DebugLog.callerTag(), "DownloadManager set keys " + keys);
            DownloadManager.getInstance().setDownloadListener(keys, downloadListener);
        }
        // A missing type is passed as the text "null".
        loadSuggestions(String.valueOf(info.get("type")));
    }

    /** Up to three other add-ons of the same type, as cards replacing the earlier ones. */
    private void loadSuggestions(String type) {
        new Thread() {
            @Override
            public void run() {
                HashMap params = new HashMap();
                params.put("cat", type);
                ApiClient.getInstance().fetchAddons(params, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, String reason, Object response) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // No fragments are committed once the screen has started closing.
                                if (!success || isFinishing()) {
                                    return;
                                }
                                try {
                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                                        transaction.remove(fragment);
                                    }
                                    int count = 0;
                                    for (Object item : JsonUtils.jsonArrayToList((JSONArray) response)) {
                                        // The shown add-on is excluded by id, and the count stops
                                        // at three. For results A, this add-on, B, C, D, the cards
                                        // are A, B and C.
                                        if (count < 3 && !addonId.equals(String.valueOf(((Map) item).get("id")))) {
                                            Bundle args = new Bundle();
                                            args.putSerializable("ADDON", (HashMap) item);
                                            Fragment fragment = new AddonSuggestionFragment();
                                            fragment.setArguments(args);
                                            transaction.add(R.id.main_suggestion_container, fragment);
                                            count++;
                                        }
                                    }
                                    // commitAllowingStateLoss does not throw if the activity state
                                    // was saved while the fetch was pending.
                                    transaction.commitAllowingStateLoss();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    @Override
    public void finish() {
        // When nothing lies beneath this screen in the task, for example when it was opened from a
        // link, MainActivity is started so that closing lands inside the app. No bookmark result
        // is sent in that case.
        if (isTaskRoot()) {
            DebugLog.warn(DebugLog.callerTag(), "Need to start new..");
            startActivity(new Intent(appContext, MainActivity.class));
            bookmarkChanged = false;
        }
        // The launching map is sent back as UPDATE_INFO, with "bookmarked" set to false when it
        // carries none.
        if (bookmarkChanged) {
            Intent intent = getIntent();
            if (intent.getSerializableExtra("EXTRA_INFO") != null
                    && intent.getSerializableExtra("EXTRA_INFO") instanceof HashMap) {
                HashMap info = (HashMap) intent.getSerializableExtra("EXTRA_INFO");
                if (!info.containsKey("bookmarked")) {
                    info.put("bookmarked", Boolean.FALSE);
                }
                intent.putExtra("UPDATE_INFO", info);
                setResult(RESULT_OK, intent);
            }
        }
        // Fragments are removed one transaction at a time before super.finish. The exit slide
        // mirrors the entry slide set in onCreate.
        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }


    /**
     * Asks before calling DownloadManager.cancelTask. The continue button only closes the dialog.
     */
    public void stopDownload(String url) {
        try {
            new MaterialDialog.Builder(appContext)
                    .title(R.string.stop_download_title)
                    .positiveColorRes(R.color.warm_pink)
                    .positiveText(R.string.stop_download)
                    .negativeColorRes(R.color.slate)
                    .negativeText(R.string.continue_download)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                     dialog.dismiss();
                    DownloadManager.getInstance().cancelTask(url);
                }
            }).show();
        } catch (MaterialDialog.DialogException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the menu dialog. Report is always listed. Share is listed when shareInfo is set.
     * Translate to the device language is listed when PREF_TRANSLATE_ENABLE is on and the device
     * language is not English. Taps are matched by comparing the item text with the same strings.
     */
    public void showMoreOptions() {

        final Dialog dialog = new Dialog(appContext);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = getLayoutInflater();
        dialog.setContentView(inflater.inflate(R.layout.dialog_more_option, null));


        View close = dialog.findViewById(R.id.cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        menuOptions = new String[]{
                getString(R.string.report)
        };
        if(shareInfo != null) {
            ArrayList list = new ArrayList();
            list.addAll(Arrays.asList(menuOptions));
            list.add(getString(R.string.share));
            menuOptions = new String[list.size()];
            list.toArray(menuOptions);
        }

        if(prefs!=null) {
            ArrayList list = new ArrayList();
            list.addAll(Arrays.asList(menuOptions));
            if(prefs.getBoolean("PREF_TRANSLATE_ENABLE", false) && !Locale.getDefault().getLanguage().equalsIgnoreCase("en")) {
                list.add(getString(R.string.translate) + " to " + Locale.getDefault().getDisplayLanguage());
                menuOptions = new String[list.size()];
                list.toArray(menuOptions);
            }
        }

        ListView list = dialog.findViewById(R.id.list);
        final ArrayAdapter adapter = new ArrayAdapter(appContext, R.layout.item_more_text, menuOptions);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String option = (String) adapter.getItem(position);
                DebugLog.warn(DebugLog.callerTag(), " Option clicked ... ::::" + option);
                if (option.contentEquals(getString(R.string.report))) {
                    // Report and Share need addonId, which stays null when the screen could not
                    // load an add-on.
                    if(addonId != null) {
                        Intent intent = new Intent(appContext, ReportActivity.class);
                        intent.putExtra("ADDON_ID", addonId);
                        startActivity(intent);
                    }
                } else if (option.contentEquals(getString(R.string.share))) {
                    if(addonId != null) {
                        shareAddon();
                    }
                } else if (option.startsWith(getString(R.string.translate))) {
                    String langCode = Locale.getDefault().getLanguage().toLowerCase();
                    // "zh" is sent as "zh-cn". Other language codes pass through lowercased.
                    if(langCode.equalsIgnoreCase("zh")) {
                        langCode = "zh-cn";
                    }
                    DebugLog.warn(DebugLog.callerTag(), "Translate to.. " + Locale.getDefault().getDisplayLanguage() + " : " + Locale.getDefault().getLanguage() + " :: " + langCode);
                    translateDescription(langCode);
                }

                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);

        dialog.show();
    }

    /**
     * Finds the row by the url's file name, and ignores urls without a row. A negative percent
     * hides the bar. Otherwise the bar is shown and set, and the log line is written only when the
     * value changed.
     */
    public void updateDownloadProgress(final String url, Integer percent) {
        String key  = AdHelper.toFileName(url);
        if(downloadViews.containsKey(key) && downloadViews.get(key) instanceof View) {
            View convertView = (View) downloadViews.get(key);
            final ProgressBar progressBar = convertView.findViewById(R.id.progress);

            if(percent < 0) {
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                if(progressBar.getProgress() != percent) {
                    DebugLog.warn(DebugLog.callerTag(), "Download Manager : " + percent + " percent.." + url + " :: " + appContext.toString());
                }
                progressBar.setProgress(percent);
            }
        }

    }


    /**
     * Returns false for entries without a url or whose url does not end in ".png", which leaves
     * normal handling to the caller. For a .png it shows a two-item menu and returns true right
     * away, whatever the user picks, even when the dialog cannot be shown. Item 0 remembers the
     * entry in pendingSkinMap and starts a download without a progress bar. Item 1 opens
     * HelpActivity on the tutorial url.
     */
    public boolean handleSkinImport(HashMap info) {
        if(!info.containsKey("url")) {
            return false;
        }
        final String url = String.valueOf(info.get("url"));

        if(!url.endsWith(".png")) {
            return false;
        }

        String md5Value = null;
        if (info.containsKey("md5")) {
            md5Value = info.get("md5").toString();
        }

        try {
            new MaterialDialog.Builder(appContext)
                    .items(new String[]{
                            getString(R.string.dialog_skin_option_save_photo),
                            getString(R.string.dialog_skin_option_how_to),
                    })
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            if (which == 0) {
                                pendingSkinMap = info;
                                startDownload(addonId, url, "https://addons.example/mcpeaddons/skinimport", null);

                            } else if (which == 1) {

                                Intent intent = new Intent(appContext, HelpActivity.class);
                                intent.putExtra("WEBVIEW_TITLE", text.toString());
                                try {
                                    // remoteConfig is null without Play services. The exception
                                    // handlers then supply the fixed help page.
                                    DebugLog.warn(DebugLog.callerTag(), "Fetch..... " + remoteConfig.getValue("skin_import_tutorial_url").asString());
                                    intent.putExtra("WEBVIEW_URL", remoteConfig.getValue("skin_import_tutorial_url").asString());
                                } catch (NullPointerException ne) {
                                    intent.putExtra("WEBVIEW_URL", "https://addons.example/mcpeaddons/skinimport");
                                    ne.printStackTrace();
                                } catch (ClassCastException ce) {
                                    intent.putExtra("WEBVIEW_URL", "https://addons.example/mcpeaddons/skinimport");
                                    ce.printStackTrace();
                                } catch (Exception e) {
                                    intent.putExtra("WEBVIEW_URL", "https://addons.example/mcpeaddons/skinimport");
                                    e.printStackTrace();
                                }

                                startActivity(intent);
                            }
                            dialog.dismiss();
                        }
                    }).show();
        } catch (MaterialDialog.DialogException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Hides the row's bar and restyles the row. A successful download whose url does not end in
     * .png becomes an install row. A failure or a .png returns to download styling. The check
     * lowercases the url, so a ".PNG" url also stays a download row.
     */
    public void onDownloadFinished(final String url, boolean success) {
        String key  = AdHelper.toFileName(url);
        if(downloadViews.containsKey(key) && downloadViews.get(key) instanceof View) {
            View convertView = (View) downloadViews.get(key);
            ImageView imageView = convertView.findViewById(R.id.img_icon);
            TextView actionText = convertView.findViewById(R.id.txt_ref_type);

            final ProgressBar progressBar = convertView.findViewById(R.id.progress);
            progressBar.setVisibility(View.INVISIBLE);

            if(success && !url.toLowerCase().endsWith(".png")) {
                convertView.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_install);
                imageView.setImageResource(R.drawable.ic_install);

                actionText.setText(getString(R.string.install));
            } else {
                convertView.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_downlaod);
                imageView.setImageResource(R.drawable.ic_download);

                actionText.setText(getString(R.string.download));
            }
            DebugLog.warn(DebugLog.callerTag(), "Download Manager : downloaded [" + success + "] url : " + url + " :: " + appContext.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.warn(DebugLog.callerTag(), "Activity Result..." + data + ", " + requestCode);
        // Request 600 comes from onReviewClicked. A returned RATE map replaces stat.rate in the
        // stored EXTRA_INFO map, and the screen is redrawn from that map. bookmarkChanged then
        // makes finish send the updated map back. A map without a stat key is left unchanged.
        if (resultCode == RESULT_OK) {
            if(requestCode == 600) {
                if(data != null) {
                    HashMap rate = null;
                    String addonId = null;
                    if(data.hasExtra("EXTRA_ADDON_ID")) {
                        addonId = data.getStringExtra("EXTRA_ADDON_ID");
                    }

                    if(addonId == null || addonId.length()==0) {
                        DebugLog.warn(DebugLog.callerTag(), "Update falied... empty addonId " + addonId);
                    } else if(data.hasExtra("RATE")) {
                        rate = (HashMap) data.getSerializableExtra("RATE");
                        // EXTRA_INFO is always there by this point: it was either passed by the
                        // caller or written by loadAddonById.
                        HashMap info = (HashMap) getIntent().getSerializableExtra("EXTRA_INFO");
                        if(info.containsKey("stat")) {
                            HashMap statInfo = (HashMap) info.get("stat");
                            statInfo.put("rate", rate);
                            info.put("stat", statInfo);

                            getIntent().putExtra("EXTRA_INFO", info);
                            loadAddonInfo(info);

                            bookmarkChanged = true;
                        }
                    }

                }
            } else if(requestCode == 700) {
                // The reference page hands back the file it leads to. It is fetched through its
                // download row; a file with no row has no md5 and is refused like such a row.
                String url = data.getStringExtra("DOWNLOAD_URL");
                // The row is found under the same file-name key that refreshDownloadList uses.
                // Passing its button makes the tap logic read that entry's md5 from the button
                // tag.
                View row = (View) downloadViews.get(AdHelper.toFileName(url));
                if(row != null) {
                    handleDownloadClick(row.findViewById(R.id.btn_content), url, row.findViewById(R.id.progress), AdHelper.toFileName(url));
                } else {
                    startDownload(addonId, url, null, null);
                }
            }
        }
    }

    /**
     * Only measures and logs the new screen size. The layout is not rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Display display = ((Activity)appContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;

        DebugLog.warn(DebugLog.callerTag(), "Screen Orientation " + width + ", " + height);
    }


    /**
     * Order matters: appContext, remoteConfig, uiHandler and prefs are set before initViews and
     * loadAddonInfo, which use them. With EXTRA_INFO the map is rendered at once. With only
     * ADDONID it is fetched, and the method returns early, which skips the ad setup below. With
     * neither, the screen closes with a toast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_addon_detail);

        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );

        appContext = this;

        // Phones are locked to portrait, while tablets keep rotation.
        if (!MyApplication.isTablet(this)) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        AdsManager adsManager = AdsManager.getInstance();
        // Remote Config is used only when Play services are available. Each use in this class
        // checks remoteConfig for null or catches the resulting exception.
        if(adsManager.isPlayServicesAvailable(this)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }

        uiHandler = new Handler(getMainLooper());

        prefs = getSharedPreferences("PREF_MCPE_ADDONS", MODE_PRIVATE);

        Display display = ((Activity)appContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;

        initViews();

        boolean loadFailed = false;
        try {
            Map info = (Map) getIntent().getSerializableExtra("EXTRA_INFO");
            if (info == null) {
                addonId = getIntent().getStringExtra("ADDONID");
                if (addonId == null) {
                    Toast.makeText(appContext, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    loadAddonById(addonId);
                }
                return;
            }
            loadAddonInfo(info);

            // AppFlags.thirdFlag gates both this interstitial setup and the interstitial shown on
            // resume.
            if(AppFlags.thirdFlag) {
                adsManager.initInterstitial(appContext);
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            // A wrongly typed or missing field while rendering is treated as a failed load.
            loadFailed = true;
        } catch (NullPointerException ne) {
            loadFailed = true;
        }

        if (loadFailed) {
            Toast.makeText(appContext, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
            finish();
        }

        nativeAdFrame = findViewById(R.id.nativeAdView);
        nativeAdLoader = new NativeAdLoader(1, null);
        nativeAdLoader.setListener(type -> onAdLoaded(type));
        nativeAdLoader.loadAds("ca-app-pub-0000000000000000/0000000000");

        AdDisplayHelper.showInterstitialWithFallback(null, this);
        bannerAdFrame = findViewById(R.id.largeBannerAdView);
        AdDisplayHelper.showLargeAd(bannerAdFrame);
    }

    @Override
    public void onDestroy() {
        // Dismissing a dialog that is still showing keeps its window from outliving the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Drops the listener registration made in loadAddonInfo.
        DownloadManager.getInstance().resetListener();
        DebugLog.warn(DebugLog.callerTag(), "Download Manager reset " + appContext.toString());
        super.onDestroy();
    }

    /**
     * Path of the last file startDownloadOrInstall tried to install. A grant for request 998
     * retries installFile with it.
     */
    private String pendingInstallPath = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 998 retries the pending install, and 999 runs handleSkinImport again for the pending
        // skin. A denial shows a toast. Other codes go to the default handling, and its exceptions
        // are only logged.
        switch (requestCode) {
            case 998:
                switch (grantResults[0]) {
                    case PackageManager.PERMISSION_GRANTED:
                        Toast.makeText(appContext, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
                        if(pendingInstallPath != null) {
                            installFile(pendingInstallPath);
                        }
                        return;

                    case PackageManager.PERMISSION_DENIED:
                        break;
                }
                Toast.makeText(appContext, getString(R.string.error_not_exist_permission), Toast.LENGTH_SHORT).show();
                return;

            case 999:
                switch (grantResults[0]) {
                    case PackageManager.PERMISSION_GRANTED:
                        Toast.makeText(appContext, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
                        if(pendingSkinMap != null) {
                            HashMap skinMap = new HashMap();
                            // A copy is passed, and pendingSkinMap is cleared right after. If item
                            // 0 is chosen again in the new dialog, the copy is stored there again.
                            skinMap.putAll(pendingSkinMap);
                            handleSkinImport(skinMap);

                            pendingSkinMap = null;
                        }
                        return;

                    case PackageManager.PERMISSION_DENIED:
                        break;

                }
                Toast.makeText(appContext, getString(R.string.error_not_exist_permission), Toast.LENGTH_SHORT).show();
                return;

            default:
                try {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * If super.onResume throws IllegalStateException, MainActivity is started with a notice and
     * this screen closes. After that, under AppFlags.thirdFlag, an interstitial may show at the
     * resume ratio from Remote Config, which is 0.0 without it.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
        } catch (IllegalStateException e) {
            DebugLog.warn(DebugLog.callerTag(), "Could not resume AddonDetailActivity due to the error " + e.getMessage());
            appContext.startActivity(new Intent(appContext, MainActivity.class));
            Toast.makeText(appContext, appContext.getString(R.string.warning_cannot_resume_addon_detail), Toast.LENGTH_LONG).show();
            finish();
        }

        if(AppFlags.thirdFlag) {
            double ratio = remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_resume").asDouble() : 0.0;
            AdsManager adsManager = AdsManager.getInstance();
            adsManager.showInterstitial(appContext, ratio, null, AddonDetailActivity.this);
        }
    }

    public void startDownload(String addonId, String url, String md5, ProgressBar progressBar) {
        // Without a url and md5 the download is refused with the invalid-hash toast.
        if (!HashUtils.isValid(url, md5)) {
            Toast.makeText(appContext, getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
            return;
        }
        // The file name is what follows the url's last slash, so ".../files/a.mcpack" gives
        // "a.mcpack". It is saved under the download directory in a folder named after the add-on
        // id.
        String fileName = url.substring(url.lastIndexOf("/")).replace("/", "");

        DownloadManager manager = DownloadManager.getInstance();
        StringBuilder downloadPath = buildDownloadPath(addonId, appendSuffix(manager.getDownloadDir(appContext, "Download"), "/"), "/", fileName);
        // A false return means DownloadManager refused the download, and the dialog says that too
        // many downloads are already running.
        if (!manager.startDownload(url, downloadPath.toString(), md5, downloadListener)) {
            Messages.showDialog(appContext, getString(R.string.error_too_many_downloads_exist));

            AnalyticsTracker.getInstance().logEvent("Download Failed", new Gson().fromJson("{'error':'Too many downloads are already in progress..'}", Map.class));
            return;
        }

        // Calls without a progress bar stop after the download is queued. For them, neither the
        // downloaded mark, the Review save nor the start event happens.
        if(progressBar == null)
            return;

        ApiClient.getInstance().markDownloaded(appContext, addonId);
        if(downloadInfo != null) {
            downloadInfo.save(appContext);
        }

        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);

        Map startParams = new HashMap();
        startParams.put("addonid", String.valueOf(this.addonId));
        startParams.put("url", String.valueOf(url));
        startParams.put("md5", String.valueOf(md5));
        AnalyticsTracker.getInstance().logEvent("Download Start", startParams);

    }

    /**
     * Passed to DownloadManager both by setDownloadListener and by each startDownload call. Both
     * callbacks post to uiHandler before touching rows, since they may arrive off the main thread.
     */
    private DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {
        @Override
        public void onProgress(final String url, final Integer percent) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateDownloadProgress(url, percent);
                }
            });
        }

        @Override
        public void onComplete(final boolean success, final String url, String path) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // On failure the toast is shown and the row goes back to download styling.
                    if (!success) {
                        Toast.makeText(appContext, "Failed to download", Toast.LENGTH_SHORT).show();
                        onDownloadFinished(url, false);
                        return;
                    }
                    onDownloadFinished(url, success);
                }
            });
        }
    };

    /**
     * Creates the dialog if needed only so dismiss has an object to act on. Handler messages run
     * in order, so a hide posted after a show from the same thread runs after it.
     */
    public void hideProgress() {
        try {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(appContext, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the file with an ACTION_VIEW intent so the app that handles it can import it. Below
     * Android N a file Uri with an "application/" type is used. From N on, a FileProvider content
     * Uri with read permission is used, since file Uris may not be shared there. Returns false
     * when the file is missing or no app handles it. With hasVersionWarning it asks first and
     * returns true before the user answers.
     */
    public boolean installFile(String filePath) {
        showProgress();
        File file = new File(filePath);
        if (!file.exists()) {
            Toast.makeText(appContext, getString(R.string.error_install_not_found), Toast.LENGTH_SHORT).show();
            hideProgress();
            AnalyticsTracker.getInstance().logEvent("Install Re-download", new Gson().fromJson("{'error':'not found addon'}", Map.class));
            return false;
        }

        Intent intent;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // The extension is taken without its dot, so "/x/a.mcpack" gives the MIME type
            // "application/mcpack".
            String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/" + extension);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // The authority has to match the FileProvider declared in the app manifest, or
            // getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(this, "brarevo.minecraft.mods.spongebob.bikinibottom.provider", file);
            intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        hideProgress();
        if(hasVersionWarning) {
            Intent installIntent = intent;
            try {
                new MaterialDialog.Builder(appContext)
                        .content(getString(R.string.warnning_installed_version_low))
                        .positiveText(getString(R.string.warnning_installed_version_low_continue))
                        .positiveColorRes(R.color.slate)
                        .negativeText(getString(R.string.warnning_installed_version_low_cancel))
                        .negativeColorRes(R.color.warm_pink)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                try {
                                    startActivity(installIntent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(appContext, getString(R.string.error_not_found_mcpe_dir), Toast.LENGTH_LONG).show();
                                }
                            }

                        }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
            } catch (MaterialDialog.DialogException e) {
                e.printStackTrace();
            }
            return true;
        }
        try {
            startActivity(intent);
            // The add-on id is concatenated into a JSON string that Gson parses into the event
            // parameters.
            AnalyticsTracker.getInstance().logEvent("Install Addon", new Gson().fromJson("{'addonid':'" + addonId + "'}", Map.class));
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(appContext, getString(R.string.error_not_found_mcpe_dir), Toast.LENGTH_LONG).show();

            AnalyticsTracker.getInstance().logEvent("Install Failed", new Gson().fromJson("{'error':'not found minecraft'}", Map.class));
        }
        return false;
    }

    /**
     * If the file is no longer on disk, the rows are redrawn so it shows as a download again.
     * Otherwise the path is kept for a request-998 retry, the spinner shows, and installAndRefresh
     * runs 500 ms later on the main thread.
     */
    public void startDownloadOrInstall(String url) {
        if (!DownloadManager.getInstance().isDownloaded(appContext, addonId, url)) {
            refreshDownloadList();
            return;
        }

        final String path = DownloadManager.getInstance().getFilePath(appContext, addonId, url);
        pendingInstallPath = path;
        showProgress();

        uiHandler.postDelayed(() -> installAndRefresh(path), 500);
    }
}
