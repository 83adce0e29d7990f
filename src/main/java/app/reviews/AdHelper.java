package app.reviews;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nex3z.flowlayout.FlowLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import brarevo.minecraft.mods.spongebob.bikinibottom.MyApplication;
import brarevo.minecraft.mods.spongebob.bikinibottom.R;

/**
 * Shared helpers: the stored downloaded-add-on records, Minecraft version checks, text formats
 * and small file and keyboard tasks.
 */
public class AdHelper {

    /**
     * Stores the downloaded-add-on record under its id, replacing an earlier one.
     */
    public static void saveReview(Context context, Review review) {
        context.getSharedPreferences("DOWNLOADED_ADDONS", Context.MODE_PRIVATE).edit().putString(review.getId(), review.toString()).apply();
    }

    public static List<Review> getReviews(Context context) {
        List<Review> reviews = new ArrayList<>();
        for (Object json : context.getSharedPreferences("DOWNLOADED_ADDONS", Context.MODE_PRIVATE).getAll().values()) {
            reviews.add(new Gson().fromJson(String.valueOf(json), Review.class));
        }
        return reviews;
    }

    public static void saveAddonInfo(Context context, Map info) {
        context.getSharedPreferences("ADDON_INFO", Context.MODE_PRIVATE).edit().putString(String.valueOf(info.get("id")), new Gson().toJson(info)).apply();
    }

    /**
     * versionName of the installed Minecraft, or null when it is not installed.
     */
    public static String getInstalledVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo("com.mojang.minecraftpe", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * True when the installed version is below the required one, as in 1.19.80 below 1.20.41.
     */
    public static boolean isVersionLower(String required, String installed) {
        return installed != null && compareVersions(installed, required) < 0;
    }

    /**
     * The higher of the two versions; the first one when they are equal.
     */
    public static String compareToMin(String version, String min) {
        return compareVersions(version, min) >= 0 ? version : min;
    }

    /**
     * The lower of the two versions; the first one when they are equal.
     */
    public static String compareToMax(String version, String max) {
        return compareVersions(version, max) <= 0 ? version : max;
    }

    /**
     * The lowest and highest of the listed versions as "min" and "max"; null for an empty list.
     */
    public static Map parseDedicated(List versions) {
        if (versions == null || versions.isEmpty()) {
            return null;
        }
        String min = String.valueOf(versions.get(0));
        String max = min;
        for (Object version : versions) {
            min = compareToMax(min, String.valueOf(version));
            max = compareToMin(max, String.valueOf(version));
        }
        Map<String, String> range = new HashMap<>();
        range.put("min", min);
        range.put("max", max);
        return range;
    }

    /**
     * Dotted parts compare as numbers and a missing part counts as 0, so 1.20 equals 1.20.0 and
     * 1.9 is below 1.10.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * A chip with the tag's "name", coloured by its "color" (hex without '#', grey when absent).
     */
    public static void addTag(Context context, HashMap tag, FlowLayout layout) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_tag_type, null);
        TextView name = view.findViewById(R.id.txt_type);
        String color = tag.containsKey("color") ? "#" + tag.get("color") : "#9b9b9b";
        name.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP));
        name.setText(String.valueOf(tag.get("name")));
        layout.addView(view);
    }

    /**
     * Compact gives 999, 1.2K, 3.4M; otherwise the full grouped number, as 1,234,567.
     */
    public static String formatCount(int count, boolean compact) {
        if (!compact || count < 1000) {
            return NumberFormat.getIntegerInstance().format(count);
        }
        int exp = (int) (Math.log10(count) / 3);
        return String.format(Locale.US, "%.1f%c", count / Math.pow(1000, exp), "KMB".charAt(exp - 1));
    }

    /**
     * Seconds as h:mm:ss; compact leaves out a zero hour, as 3:05.
     */
    public static String formatDuration(long seconds, boolean compact) {
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        if (compact && h == 0) {
            return String.format(Locale.US, "%d:%02d", m, s);
        }
        return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
    }

    public static String formatTimestamp(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String formatDateTime(long millis) {
        return DateFormat.format("yyyy-MM-dd HH:mm", millis).toString();
    }

    public static String formatCategory(String category) {
        return capitalize(category);
    }

    public static String formatStatus(String status) {
        return capitalize(status);
    }

    private static String capitalize(String text) {
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * The localized pack label for "mcpack", the world label for any other type.
     */
    public static String typeLabel(String type) {
        return MyApplication.getContext().getString("mcpack".equals(type) ? R.string.mcpack : R.string.mcworld);
    }

    public static String formatKind(String type) {
        return typeLabel(type);
    }

    /**
     * The last path segment of the url, as "a.mcpack" for ".../files/a.mcpack".
     */
    public static String toFileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Lowercase hex MD5 of the file's content, or null when it cannot be read.
     */
    public static String getMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                md.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the image into the shared Pictures folder and has the media scanner add it to the
     * device's photos.
     */
    public static void saveToGallery(Context context, String path) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File target = new File(dir, new File(path).getName());
        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        MediaScannerConnection.scanFile(context, new String[]{target.getPath()}, null, null);
    }

    public static void hideKeyboard(Activity activity) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static void afterSearch(Activity activity) {
        hideKeyboard(activity);
    }

    public static String generateTrackingId() {
        return UUID.randomUUID().toString();
    }
}
