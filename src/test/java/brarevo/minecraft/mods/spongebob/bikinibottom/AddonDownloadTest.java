/*
 * Robolectric tests of AddonDetailActivity and its download rows, opened by id or the way a list
 * row opens it. openFromList fetches every add-on and binds the row with the given id in a
 * DimensionUtils adapter. It can swap that row's "downloads" list, taps "More", and builds the
 * screen from the intent MainActivity started for a result. A download test taps a row's
 * btn_content and waits until DownloadManager no longer runs that url. It then checks the toast,
 * the row's label, the progress bar and the file on disk. Two tests run their own loopback
 * HttpServer, one to drop a connection and one to hold a response back.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import addons.DimensionUtils;
import app.consent.JsonUtils;
import app.reviews.AdHelper;

/** The add-on screen from a list row's map and by id; download with md5 check, progress and stop. */
@RunWith(RobolectricTestRunner.class)
public class AddonDownloadTest {

    /**
     * Base address of the Backend for this test.
     */
    private String url;
    /**
     * The adapter starts the detail screen through this activity, so the started intent is read
     * from its shadow.
     */
    private MainActivity host;

    @Before
    public void setUp() throws Exception {
        url = Backend.start();
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps "More" on the add-on's row of the list adapter (DimensionUtils) and opens what it starts. */
    private AddonDetailActivity openFromList(String id, List downloads) throws Exception {
        // Empty params fetch the whole catalogue, so any id can be found.
        List<HashMap> addons = new ArrayList<>();
        ApiClient.getInstance().fetchAddons(new HashMap(), (success, reason, response) -> {
            try {
                addons.addAll(JsonUtils.jsonArrayToList((JSONArray) response));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        DimensionUtils adapter = new DimensionUtils(host, 1, null, host);
        adapter.addAll(addons);
        DimensionUtils.ViewHolder row = adapter.createViewHolder(new FrameLayout(host), adapter.getItemViewType(0));
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows are matched by the "id" value in each item map.
            if (id.equals(adapter.items.get(i).get("id"))) {
                // The override below comes after the bind and before the click, so the bound row
                // stays as it was, while the tests rely on the opened screen getting the replaced
                // list.
                adapter.bindViewHolder(row, i);
                // A fresh ArrayList is stored so the item map gets its own list of entries.
                if (downloads != null) adapter.items.get(i).put("downloads", new ArrayList(downloads));
                row.findView("btn_more").performClick();
            }
        }
        // The detail screen must have been started with request code 500, and its intent is reused
        // to build it.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(500, started.requestCode);
        return Robolectric.buildActivity(AddonDetailActivity.class, started.intent).setup().get();
    }

    /**
     * A download entry with the keys the screen reads: "title", "url" and "md5".
     */
    private static HashMap entry(String fileUrl, String md5) {
        HashMap entry = new HashMap();
        entry.put("title", "File");
        entry.put("url", fileUrl);
        entry.put("md5", md5);
        return entry;
    }

    /**
     * Download rows sit at even indexes of layout_content_download, so row i is child 2*i.
     */
    private static View row(AddonDetailActivity screen, int i) {
        return ((ViewGroup) screen.findViewById(R.id.layout_content_download)).getChildAt(2 * i);
    }

    /**
     * txt_ref_type holds the row's action label, such as "Download" or "Install".
     */
    private static String action(View row) {
        return ((TextView) row.findViewById(R.id.txt_ref_type)).getText().toString();
    }

    /**
     * The path DownloadManager gives this add-on and url, so the tests check the same file the
     * screen writes.
     */
    private static File file(AddonDetailActivity screen, String fileUrl) {
        return new File(DownloadManager.getInstance().getFilePath(screen, screen.addonId, fileUrl));
    }

    @Test
    public void listRowOpensTheScreenWithItsMap() throws Exception {
        // The screen shows the values from the row's map without waiting for a network load.
        AddonDetailActivity screen = openFromList("a2", null);
        List<String> texts = Backend.texts(screen.findViewById(R.id.layout_main));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Jellyfish Fields Pack", "Mobs", "8", "8.4K",
                "Download", "(Behaviour + Resources)", "Reef Studio", "Glowing jellyfish that follow you around. Catch them with a net. Open the tutorial to learn how.")));
        assertEquals("a2", screen.addonId);
    }

    @Test
    public void unknownOrMissingIdIsReported() throws Exception {
        // An unknown id is reported only after a lookup, so the test waits for the toast.
        Robolectric.buildActivity(AddonDetailActivity.class, new Intent().putExtra("ADDONID", "zz")).setup();
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Not found addons", ShadowToast.getTextOfLatestToast());

        // With no id, the screen is already finishing and has shown its toast when setup returns,
        // so there is no wait here.
        AddonDetailActivity none = Robolectric.buildActivity(AddonDetailActivity.class, new Intent()).setup().get();
        assertTrue(none.isFinishing());
        assertEquals("Failed to load data.. Please try again..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadShowsProgressAndKeepsTheCheckedFile() throws Exception {
        AddonDetailActivity screen = openFromList("a2", null);
        View row = row(screen, 0);
        ProgressBar progress = row.findViewById(R.id.progress);
        row.findViewById(R.id.btn_content).performClick();
        // Progress becomes visible at once on the tap, before any data arrives.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The label switches to "Install" only when the download completes.
        Backend.await(() -> "Install".equals(action(row)));

        assertEquals("Install", action(row));
        assertEquals(100, progress.getProgress());
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // The kept file's md5 equals the md5 listed in the screen's own EXTRA_INFO, which proves
        // the checked file was kept.
        Map download = (Map) ((List) ((Map) screen.getIntent().getSerializableExtra("EXTRA_INFO")).get("downloads")).get(0);
        File file = file(screen, url + "/files/jellyfish-fields.mcpack");
        assertEquals(download.get("md5"), AdHelper.getMd5(file.getPath()));
        assertTrue(screen.getSharedPreferences("DOWNLOADED_ADDONS", 0).contains("a2"));
    }

    @Test
    public void badChecksumMissingChecksumAndMissingFileAreRefused() throws Exception {
        // Three refusals: a real file with a wrong md5, a url that yields no file, and a real file
        // with an empty md5. Both md5 cases end in error_invalid_hash.
        String[] files = {url + "/files/jellyfish-fields.mcpack", url + "/pages/gone.mcpack", url + "/files/rock-house.mcpack"};
        AddonDetailActivity screen = openFromList("a2", Arrays.asList(
                entry(files[0], "0123456789abcdef0123456789abcdef"), entry(files[1], "0123456789abcdef0123456789abcdef"), entry(files[2], "")));
        String[] toasts = {screen.getString(R.string.error_invalid_hash), screen.getString(R.string.error_download_not_found_file), screen.getString(R.string.error_invalid_hash)};
        for (int i = 0; i < 3; i++) {
            View row = row(screen, i);
            String file = files[i];
            // Cleared so the wait below sees only the toast from this click.
            ShadowToast.reset();
            row.findViewById(R.id.btn_content).performClick();
            // The wait needs both the toast and the end of the download, so the file check runs
            // after cleanup.
            Backend.await(() -> ShadowToast.getTextOfLatestToast() != null && !DownloadManager.getInstance().isRunning(file));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(View.INVISIBLE, ((View) row.findViewById(R.id.progress)).getVisibility());
            assertEquals("Download", action(row));
            // A refused download leaves no file behind.
            assertFalse(file(screen, files[i]).exists());
        }
        // Tapping the refused file again downloads it again instead of offering to install it.
        ShadowAlertDialog.reset();
        // Because nothing was kept, a second tap starts a new download instead of opening the
        // install dialog.
        row(screen, 0).findViewById(R.id.btn_content).performClick();
        assertTrue(DownloadManager.getInstance().isRunning(files[0]));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Waits so this download does not run on into the next test.
        Backend.await(() -> !DownloadManager.getInstance().isRunning(files[0]));
    }

    @Test
    public void droppedDownloadsAreNotKeptAndPhotosKeepTheirNames() throws Exception {
        // A one-element array, so the server lambda sees the change made at step 3.
        boolean[] up = {true};
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", x -> {
            // .mcpack requests get length 0, which HttpServer sends as chunked, then four bytes,
            // then an exception, so the client sees the connection drop before the body ends.
            // Other paths get a fixed length of 4.
            boolean cut = x.getRequestURI().getPath().endsWith(".mcpack");
            x.sendResponseHeaders(up[0] ? 200 : 404, cut ? 0 : 4);
            x.getResponseBody().write("pack".getBytes());
            x.getResponseBody().flush();
            if (cut) throw new IOException("connection dropped");
            x.close();
        });
        files.start();
        String base = "http://127.0.0.1:" + files.getAddress().getPort();
        // One dropped pack and two images: urls[0] is the pack, urls[1] and urls[2] are the
        // images.
        String[] urls = {base + "/cut.mcpack", base + "/photo.jpg", base + "/skin.png"};
        try {
            AddonDetailActivity screen = openFromList("a2", Arrays.asList(entry(urls[0], "PASS"), entry(urls[1], "PASS"), entry(urls[2], "PASS")));
            // Steps: 0 is the dropped pack, 1 the jpg, 2 the png, and 3 the png again with the
            // server now answering 404. Math.min maps steps 2 and 3 to row 2.
            for (int i = 0; i < 4; i++) {
                if (i == 3) up[0] = false;
                ShadowToast.reset();
                row(screen, Math.min(i, 2)).findViewById(R.id.btn_content).performClick();
                // Steps 2 and 3 open a list dialog, and its first item is chosen.
                if (i >= 2) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
                String url = urls[Math.min(i, 2)];
                Backend.await(() -> !DownloadManager.getInstance().isRunning(url));
                // Expected toast per step: a download error, then "Saved to photos." twice, then
                // none at all for the 404.
                assertEquals(new String[] {screen.getString(R.string.error_download_reason), "Saved to photos.", "Saved to photos.", null}[i],
                        ShadowToast.getTextOfLatestToast());
            }
            assertEquals("Download", action(row(screen, 0)));
            assertFalse(file(screen, urls[0]).exists());
            // The saved image keeps the file name from its url in the public Pictures directory.
            assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photo.jpg").exists());
        } finally {
            // Stopped even on failure so the port and handler threads are released.
            files.stop(0);
        }
    }

    @Test
    public void stoppedDownloadLeavesNothingToInstall() throws Exception {
        // requested signals that the request reached the server, and release lets it send the
        // body.
        CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", x -> {
            // Headers go out before the wait, so the download has begun and stays running until
            // release.
            x.sendResponseHeaders(200, 4);
            requested.countDown();
            try {
                // The wait is bounded at 5 seconds, so the handler thread never blocks longer than
                // that.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            x.getResponseBody().write("pack".getBytes());
            x.close();
        });
        slow.start();
        String fileUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mcpack";
        try {
            AddonDetailActivity screen = openFromList("a2", Arrays.asList(entry(fileUrl, "0123456789abcdef0123456789abcdef")));
            View button = row(screen, 0).findViewById(R.id.btn_content);
            button.performClick();
            // Ensures the download is in flight before the second tap, which must then ask whether
            // to stop.
            assertTrue(requested.await(5, TimeUnit.SECONDS));
            button.performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(R.string.stop_download_title), shadowOf(ask).getTitle());
            // The negative button keeps the download, as the running check below confirms.
            ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Idling the main looper runs any work posted by the dialog click before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(DownloadManager.getInstance().isRunning(fileUrl));

            button.performClick();
            // This time the positive button stops the download.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The held response is released only after the stop, so the transfer can end and the
            // stop path can clean up.
            release.countDown();
            Backend.await(() -> !DownloadManager.getInstance().isRunning(fileUrl));
            assertFalse(DownloadManager.getInstance().isRunning(fileUrl));
            assertEquals(View.INVISIBLE, ((View) row(screen, 0).findViewById(R.id.progress)).getVisibility());
            // A stopped download leaves no file that could be offered for install.
            assertFalse(file(screen, fileUrl).exists());
        } finally {
            slow.stop(0);
        }
    }
}
