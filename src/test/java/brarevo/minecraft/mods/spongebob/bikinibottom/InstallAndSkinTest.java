/*
 * Drives AddonDetailActivity under Robolectric to check the install flow into Minecraft, the
 * version box and the skin menu. setUp starts the backend, makes intents that no activity resolves
 * fail, and empties FileProvider's cached roots. minecraft() registers a game package whose
 * activity accepts content VIEW intents. Each test opens a screen with open(), which waits until
 * the download rows exist. It then drives rows and dialogs through downloadAndTap, dialog and
 * press, and reads started intents, toasts and saved files back from the shadows.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** Install into Minecraft (notice, version warning); a skin saved to photos or its how-to. */
@RunWith(RobolectricTestRunner.class)
public class InstallAndSkinTest {

    /**
     * Base URL returned by Backend.start; the first test builds the expected download address from
     * it, so the file path it computes matches the one the screen downloaded to.
     */
    private String url;

    @Before
    public void setUp() throws Exception {
        url = Backend.start();
        // An intent no installed app takes fails as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // FileProvider keeps the storage roots it first saw; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is made accessible and read with a null
        // receiver; once emptied, getUriForFile rebuilds its roots from this test's storage paths.
        roots.setAccessible(true);
        ((Map) roots.get(null)).clear();
    }

    /** Installs Minecraft of this version on the device, with an activity that opens add-on files. */
    private static void minecraft(String version) {
        // Only the package name and versionName are filled in; the tests vary versionName to move
        // the version box between its messages.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.mojang.minecraftpe";
        info.versionName = version;
        ComponentName game = new ComponentName(info.packageName, info.packageName + ".MainActivity");
        // Matches ACTION_VIEW in the default category for content: URIs, the shape of the
        // FileProvider intent the install sends; with checkActivities on, an intent that matched
        // nothing would fail to start.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(MyApplication.getContext().getPackageManager());
        pm.installPackage(info);
        pm.addActivityIfNotPresent(game);
        pm.addIntentFilterForActivity(game, filter);
    }

    /**
     * Starts the detail screen for one add-on through the ADDONID extra and runs it to resumed; it
     * returns only when the download list has at least one row, because the rows are filled in
     * asynchronously.
     */
    private static AddonDetailActivity open(String id) throws Exception {
        AddonDetailActivity screen = Robolectric.buildActivity(AddonDetailActivity.class,
                new Intent(MyApplication.getContext(), AddonDetailActivity.class).putExtra("ADDONID", id)).setup().get();
        ViewGroup rows = screen.findViewById(R.id.layout_content_download);
        Backend.await(() -> rows.getChildCount() > 0);
        return screen;
    }

    /**
     * Texts of the checked-versions box in their order, as Backend.texts collects them.
     */
    private static List<String> versionBox(AddonDetailActivity screen) {
        return Backend.texts(screen.findViewById(R.id.layout_checked_versions));
    }

    /** Downloads the screen's first file through its row and taps the row again. */
    private static void downloadAndTap(AddonDetailActivity screen) throws Exception {
        View row = ((ViewGroup) screen.findViewById(R.id.layout_content_download)).getChildAt(0);
        TextView action = row.findViewById(R.id.txt_ref_type);
        row.findViewById(R.id.btn_content).performClick();
        // The row's label reading Install marks the finished download; the second click is meant
        // to act on that file, so it waits for the label.
        Backend.await(() -> "Install".contentEquals(action.getText()));
        row.findViewById(R.id.btn_content).performClick();
    }

    /** The latest dialog shown other than the progress spinner. */
    private static Dialog dialog() {
        // Walks the shown dialogs from newest to oldest and returns the first one that is not a
        // ProgressDialog; with no such dialog the index goes below zero and get throws
        // IndexOutOfBoundsException.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; ; i--) {
            if (!(shown.get(i) instanceof ProgressDialog)) return shown.get(i);
        }
    }

    private static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        // Advances the main looper one second so that work posted by the click, such as starting
        // an activity or showing the next dialog, has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void installOpensMinecraftWithTheFileAfterTheNotice() throws Exception {
        // 1.20.41 is above the add-on's 1.16.0 minimum, so the box holds only the requirement
        // line, with no not-installed or update hint.
        minecraft("1.20.41");
        AddonDetailActivity screen = open("a1");
        assertEquals(Arrays.asList("Needs Minecraft 1.16.0 or later"), versionBox(screen));
        downloadAndTap(screen);
        // The first install tap shows the notice dialog; the activity is started only after a
        // button is pressed.
        assertEquals(screen.getString(R.string.dialg_black_out_content), shadowOf((AlertDialog) dialog()).getMessage());
        press(AlertDialog.BUTTON_NEGATIVE); // don't show again

        // The expected file is the path DownloadManager gives add-on a1 and its download URL; the
        // intent must carry that exact file's URI under the app's provider authority.
        File file = new File(DownloadManager.getInstance().getFilePath(screen, "a1", url + "/files/bikini-bottom.mcworld"));
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(FileProvider.getUriForFile(screen, "brarevo.minecraft.mods.spongebob.bikinibottom.provider", file), install.getData());
        // The flags equal the read grant alone, so no other flag is set on the intent.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());

        // Dialogs are reset so the second install can be checked for new non-progress dialogs;
        // after don't-show-again it opens the same URI directly.
        ShadowDialog.reset();
        ((ViewGroup) screen.findViewById(R.id.layout_content_download)).getChildAt(0).findViewById(R.id.btn_content).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(install.getData(), shadowOf(screen).getNextStartedActivity().getData());
        // allMatch is also true when no dialog was shown at all.
        assertTrue(ShadowDialog.getShownDialogs().stream().allMatch(d -> d instanceof ProgressDialog));
    }

    @Test
    public void withoutMinecraftTheInstallAsksFirstAndReportsIt() throws Exception {
        AddonDetailActivity screen = open("a1");
        // With no Minecraft package, a not-installed line comes before the requirement; the first
        // positive press passes the notice, the second accepts the low-version warning, and then
        // nothing is started and a toast says why.
        assertEquals(Arrays.asList("Minecraft is not installed.", "Needs Minecraft 1.16.0 or later"), versionBox(screen));
        downloadAndTap(screen);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.warnning_installed_version_low), shadowOf((AlertDialog) dialog()).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("Minecraft is not installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionBoxComparesDottedNumbers() throws Exception {
        // 1.9.0 against 1.16.0 has to compare part by part: 9 < 16 makes it older, whereas a plain
        // string comparison would put "1.9.0" after "1.16.0".
        minecraft("1.9.0");
        AddonDetailActivity old = open("a1");
        assertEquals(Arrays.asList("Needs Minecraft 1.16.0 or later. Please update Minecraft."), versionBox(old));
        ((ViewGroup) old.findViewById(R.id.layout_checked_versions)).getChildAt(0).performClick();
        assertEquals("This add-on needs Minecraft 1.16.0 or later and was tested on 1.20.0. Please update Minecraft.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView)).getText().toString());

        // a2 is made for 1.18.0 to 1.20.0: 1.19.0 lies inside and shows the range, while 1.20.1 is
        // past the top and shows only the minimum line.
        minecraft("1.19.0");
        assertEquals(Arrays.asList("Made for Minecraft 1.18.0 - 1.20.0"), versionBox(open("a2")));
        minecraft("1.20.1");
        assertEquals(Arrays.asList("Needs Minecraft 1.18.0 or later"), versionBox(open("a2")));
    }

    @Test
    public void skinIsSavedToPhotosOrExplained() throws Exception {
        AddonDetailActivity screen = open("a3");
        // The third download row of a3 is the skin; in its menu, item 0 saves it to photos and
        // item 1 opens the how-to page.
        View skin = ((ViewGroup) screen.findViewById(R.id.layout_content_download)).getChildAt(2);
        skin.findViewById(R.id.btn_content).performClick();
        shadowOf((AlertDialog) dialog()).clickOnItem(0);
        Backend.await(() -> "Saved to photos.".equals(ShadowToast.getTextOfLatestToast()));

        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "krusty-cook.png");
        // The expected md5 is that of the second downloads entry in the EXTRA_INFO map the screen
        // holds, so the saved PNG must match the served file byte for byte; row 2 pairs with entry
        // 1 here.
        Map entry = (Map) ((List) ((Map) screen.getIntent().getSerializableExtra("EXTRA_INFO")).get("downloads")).get(1);
        assertEquals(entry.get("md5"), app.reviews.AdHelper.getMd5(photo.getPath()));
        // The media scanner was asked to index the saved path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
        // After a save the skin row still reads Download, whereas the add-on file row in the first
        // test turned to Install.
        assertEquals("Download", ((TextView) skin.findViewById(R.id.txt_ref_type)).getText().toString());

        skin.findViewById(R.id.btn_content).performClick();
        shadowOf((AlertDialog) dialog()).clickOnItem(1);
        Intent howTo = shadowOf(screen).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), howTo.getComponent().getClassName());
        assertEquals("How to use a skin", howTo.getStringExtra("WEBVIEW_TITLE"));
    }
}
