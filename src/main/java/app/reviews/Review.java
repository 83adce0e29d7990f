/*
 * Holds one review record with id, type, title, an updated number and a list of download items. It
 * is filled from a loosely typed map and written out as JSON by Gson in toString. fillFields reads
 * the known keys and hands each entry of "download_items" to addItemFromMap, which builds a
 * DownloadItem and passes it to addDownloadItem to drop duplicates. save passes the whole record
 * to AdHelper.
 */
package app.reviews;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.consent.DebugLog;

public class Review {

    @SerializedName("updated")
    private double updated;

    @SerializedName("type")
    private String type;

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("download_items")
    private List<DownloadItem> downloadItems;

    Review() {}

    Review(Map data) {
        fillFields(data);
    }

    /**
     * Builds a new list from the current items plus the new one and swaps it in, so a list
     * returned earlier by getDownloadItems is not changed. An item whose url and md5 both match an
     * existing item, ignoring case, is dropped: "A.ZIP"/"ABC" matches "a.zip"/"abc".
     */
    public void addDownloadItem(DownloadItem item) {

        ArrayList<DownloadItem> newItems = new ArrayList<DownloadItem>();

        if(this.downloadItems != null) {
            newItems.addAll(this.downloadItems);
            for(DownloadItem existing : newItems) {
                if(existing.url.equalsIgnoreCase(item.url) && existing.md5.equalsIgnoreCase(item.md5)) {
                    DebugLog.debug(DebugLog.callerTag(), "Same item exist..");
                    return;
                }
            }
        }

        newItems.add(item);

        this.downloadItems = newItems;
    }

    @SuppressWarnings("unchecked")
    public void addItemFromMap(Map data) {
        if(data != null) {
            DownloadItem downloadItem = new DownloadItem();

            if(data.containsKey("title")) {
                downloadItem.title = String.valueOf(data.get("title"));
            }

            if(data.containsKey("url")) {
                downloadItem.url = String.valueOf(data.get("url"));
            }

            if(data.containsKey("md5")) {
                downloadItem.md5 = String.valueOf(data.get("md5"));
            }

            if(data.containsKey("length")) {
                Double itemLength = Double.parseDouble(String.valueOf(data.get("length")));
                downloadItem.length = itemLength.longValue();
            }

            addDownloadItem(downloadItem);
        }
    }

    /**
     * Inner class, so each item is created through an enclosing Review instance.
     */
    public class DownloadItem {
        @SerializedName("length")
        public long length = 0;

        @SerializedName("title")
        public String title = "";

        @SerializedName("url")
        public String url = "";

        @SerializedName("md5")
        public String md5 = "";

        DownloadItem() {}
    }

    public void save(Context context) {
        AdHelper.saveReview(context, this);
    }

    public List<DownloadItem> getDownloadItems() {
        return this.downloadItems;
    }

    public String getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public double getUpdated() {
        return this.updated;
    }

    @Override
    public String toString()
    {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        return json;
    }

    /**
     * Unknown keys are ignored, keys may come in any order, and data must not be null. "updated"
     * is parsed from its text form, so both 1.5E9 and "1500000000" work. "download_items" must be
     * an ArrayList of maps. Each map is appended through addItemFromMap, so calling this again
     * adds to the earlier items instead of replacing them.
     */
    public void fillFields(Map data) {
        Set<Map.Entry> entrySet = data.entrySet();
        for (Map.Entry<?, ?> entry : entrySet) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            switch (key) {
                case "type":
                    this.type = String.valueOf(value);
                    break;
                case "id":
                    this.id = String.valueOf(value);
                    break;
                case "updated":
                    this.updated = Double.parseDouble(String.valueOf(value));
                    break;
                case "title":
                    this.title = String.valueOf(value);
                    break;
                case "download_items":
                    List<Map> items = (ArrayList) value;
                    for(Map m : items) {
                        DebugLog.debug(DebugLog.callerTag(), "DOWNLOAD_ITEMS " + m.getClass().toString());
                        addItemFromMap(m);
                    }
                    break;
            }

        }
    }
}
