/*
 * Reads a text file from the app's assets and can parse it as a JSON object. readJsonAsset builds
 * on readAssetText. Neither method throws: failures yield an empty or partial string, or a null
 * object.
 */
package app.consent;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetJsonReader {

  public static JSONObject readJsonAsset(Context context, String filename) {
    String json = readAssetText(context, filename);
    JSONObject object = null;
    // readAssetText never returns null, so a missing asset gives "" here. JSONObject then throws,
    // and null is returned.
    if (json != null) {
      try {
        object = new JSONObject(json);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return object;
  }

  public static String readAssetText(Context context, String filename) {
    String line;
    StringBuilder builder = new StringBuilder();

    try {
      InputStream is = context.getResources().getAssets().open(filename, AssetManager.ACCESS_RANDOM);
      InputStreamReader inputStreamReader = new InputStreamReader(is);

      try (BufferedReader reader = new BufferedReader(inputStreamReader)) {
        // readLine drops line breaks, so lines are joined with no separator; that suits JSON but
        // not text that depends on newlines.
        while ((line = reader.readLine()) != null) {
          builder.append(line);
        }
      }
    } catch (Exception ignored) {} finally {
      // Returning from finally discards any exception, so a missing file gives "" and a read error
      // gives whatever was read before it.
      return builder.toString();
    }
  }
}
