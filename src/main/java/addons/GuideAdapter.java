/*
 * Binds guide maps to thumbnail-and-title cards in a RecyclerView and opens the detail screen when
 * a card is tapped. The fragment adds each page through addItems and notifies the inserted range;
 * binding the last position calls the OnLastItemListener so that the next page is requested. A
 * card click builds two GuideList extras from allGuides, the guides after the tapped one and the
 * whole list, and starts the detail activity for result code 500 through the hosting activity.
 * When that result comes back, updateItem and updateRate patch the matching displayed map by id
 * and redraw every row.
 */
package addons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.consent.AnalyticsTracker;
import app.consent.ValueConverter;

import app.consent.DebugLog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import data.GuideList;

import brarevo.minecraft.mods.spongebob.bikinibottom.AdsManager;
import brarevo.minecraft.mods.spongebob.bikinibottom.GuideDetailActivity;
import brarevo.minecraft.mods.spongebob.bikinibottom.R;

/**
 * displayedItems drives the count and binding. backupItems mirrors every add and clear. allGuides
 * holds every page the fragment appended, or the list last passed to setAllGuides.
 */
public class GuideAdapter extends RecyclerView.Adapter<GuideAdapter.GuideViewHolder> {
    /**
     * Keeps child views in a table keyed by name, filled once in onCreateViewHolder, so binding
     * needs no lookups; getViewAs throws ClassCastException when the stored view has another type.
     */
    public static class GuideViewHolder extends RecyclerView.ViewHolder {
        private Hashtable<String, View> views;

        public GuideViewHolder(View itemView) {
            super(itemView);
            views = new Hashtable<>();
        }

        public View getView(String name) {
            return views.get(name);
        }

        public <T> T getViewAs(String name, Class<T> clazz) {
            return clazz.cast(getView(name));
        }

        public void putView(String name, View view) {
            this.views.put(name, view);
        }
    }

    private static FirebaseRemoteConfig remoteConfig;
    private final LayoutInflater inflater;
    public final Context context;
    public ArrayList<HashMap> allGuides;
    final Handler handler = new Handler(Looper.getMainLooper());
    int appNameRes = R.string.app_name;
    /**
     * Upper limit on how many following guides go into the MORE_GUIDES extra.
     */
    int moreGuidesCount = 4;
    private int screenWidth;
    private int screenHeight;
    /**
     * Stored in dp, not pixels.
     */
    private int margin;
    private RecyclerView.LayoutManager layoutManager;
    private final ArrayList<HashMap> backupItems;
    public final ArrayList<HashMap> displayedItems;
    private OnLastItemListener listener;
    private int columns;
    /**
     * Sends only the tapped item to the detail screen; bindItem attaches moreClickListener to the
     * cards instead.
     */
    private View.OnClickListener detailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HashMap<String, Object> info = (HashMap<String, Object>) v.getTag();
            Intent intent = new Intent(context, GuideDetailActivity.class);
            intent.putExtra("EXTRA_INFO", info);
            ((Activity) context).startActivityForResult(intent, 500);
            AnalyticsTracker.getInstance().logCustomEvent("Open Detail Server", new Gson().fromJson("{'from':'item click more'}", Map.class));
            
            
        }
    };
    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the item map that bindItem set on the card's thumbnail container.
            HashMap<String, Object> info = (HashMap<String, Object>) v.getTag();
            Intent intent = new Intent(context, GuideDetailActivity.class);
            intent.putExtra("EXTRA_INFO", info);
            intent.putExtra("MORE_GUIDES", buildMoreGuides(info));
            intent.putExtra("ALL_GUIDES", buildAllGuides(v));
            // If a detail screen is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes the
            // activities above it instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ((Activity) context).startActivityForResult(intent, 500);
            // Gson accepts the single-quoted text and yields a one-entry map under the key from.
            AnalyticsTracker.getInstance().logCustomEvent("Open Detail Server", new Gson().fromJson("{'from':'item click View'}", Map.class));
            
        }
    };

    /**
     * context must be an Activity: the display size is read through it here, and clicks start
     * activities for result through it.
     */
    public GuideAdapter(Context context, int columns, OnLastItemListener listener) {
        if (listener != null) {
            this.listener = listener;
        }

        this.context = context;

        if (AdsManager.getInstance().isPlayServicesAvailable(context))
            remoteConfig = FirebaseRemoteConfig.getInstance();

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.displayedItems = new ArrayList<>();
        this.backupItems = new ArrayList<>();
        this.columns = columns;

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // The pixel dimension is converted back to dp, e.g. 32 px at density 2 gives 16.
        margin = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);
        margin = pxToDp(margin);
        // Starts empty; the fragment's appendItems adds to it page by page.
        allGuides = new ArrayList<>();
    }

    private void notifyLastItem() {
        if (listener != null) {
            DebugLog.debug(DebugLog.callerTag(), "Last Item viewd...... listener called..");
            listener.onLastItemViewed();
        }
    }

    public static int dpToPx(int dp) {
        return (int) (dp * android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Hands the current allGuides list to the GuideList; the view argument is not read.
     */
    private GuideList buildAllGuides(View view) {
        GuideList guides = new GuideList();
        guides.setGuides(allGuides);

        return guides;
    }

    /**
     * The third entry's ownUrl is used when there are at least three thumbnails. Otherwise, or if
     * the data has another shape, the fixed default is returned.
     */
    private String getThumbnailUrl(HashMap info) {
        // A cast failure is caught and the default is kept, but a third entry whose ownUrl is
        // absent yields null, not the default.
        Object thumbnails = info.get("ownThumbnails");
        String defaultUrl = "http://cdn.example/guides/8FwNFyXLSmY_s3_hqdefault.jpg"; //Standard url

        if (thumbnails != null) {
            try {
                List<Map> ownThumbnails = (ArrayList<Map>) thumbnails;
                if (ownThumbnails.size() > 2) {
                    defaultUrl = (String) ((Map<String, Object>) ownThumbnails.get(2)).get("ownUrl");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return defaultUrl;
    }

    /**
     * Finds the guide by id, using position 0 if it is not found, then takes up to moreGuidesCount
     * following guides and wraps to the start. For example, with 6 guides, index 4 and count 4,
     * pointers 5, 6, 7 and 8 become 5, 0, 1 and 2. Nothing is taken when the guide is last.
     */
    private GuideList buildMoreGuides(HashMap guide) {
        String id = (String) guide.get("id");
        int index = 0;
        for (int i = 0; i < this.allGuides.size(); i++) {
            // Every stored id is compared with equals, so a guide earlier in the list that has no
            // id throws NullPointerException.
            if (((String) this.allGuides.get(i).get("id")).equals(id)) {
                index = i;
                break;
            }
        }
        ArrayList<HashMap> collection = new ArrayList<>();
        int pointer = index;
        
        // With 3 guides and index 0, end is min(4, 2) + 0 = 2, so positions 1 and 2 are taken
        // without wrapping.
        if (this.allGuides.size() - 1 > pointer) {
            // Never more than the other guides, so the wrap stops before the opened guide.
            int end = Math.min(this.moreGuidesCount, this.allGuides.size() - 1) + index;
            while (true) {
                pointer++;
                if (pointer > end) {
                    break;
                }
                // wrap around to the start of the list
                int current = pointer > this.allGuides.size() - 1 ? pointer - this.allGuides.size() : pointer;

                try {
                    collection.add(this.allGuides.get(current));
                } catch (Exception e) {
                    Log.e("GuideItemAdapter", e.getMessage());
                }
            
            }
        }

        GuideList guides = new GuideList();
        guides.setGuides(collection);
        return guides;
    }

    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Layout is reached through the thumbnail's parents: the RelativeLayout directly above it
     * becomes the click target, and the LinearLayout three levels up gets the card margins.
     */
    private void bindItem(GuideViewHolder holder, HashMap map, int position) {
        try {
            final SimpleDraweeView imageView = holder.getViewAs("img_thumbnail", SimpleDraweeView.class);
            imageView.setClickable(false);

            ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin = dpToPx(4);
            // Multi-column large screens get 4 dp on every side; otherwise only top and bottom, so
            // a single column spans edge to edge.
            if (isLargeScreen(context) && this.columns > 1) {
                lp.setMargins(margin, margin, margin, margin);
            } else {
                lp.setMargins(0, margin, 0, margin);
            }
            ((LinearLayout) imageView.getParent().getParent().getParent()).setLayoutParams(lp);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));

            ((RelativeLayout) imageView.getParent()).setClickable(true);
            ((RelativeLayout) imageView.getParent()).setTag(map);
            
            ((RelativeLayout) imageView.getParent()).setOnClickListener(moreClickListener);

            // ratio divides what ValueConverter returns for screenWidth and height; if both pass
            // through unchanged it is about 3. The minimum height is the card width (screen minus
            // 32 dp, split per column, minus 8 dp) over that ratio: 1080 px at density 3 with one
            // column gives (1080 - 96 - 24) / 3 = 320 px.
            int height = (screenWidth / 3);
            String thumbUrl = getThumbnailUrl(map);
            float ratio = (float) ValueConverter.convertOrDefault(246, Integer.class, screenWidth).intValue() / ValueConverter.convertOrDefault(138, Integer.class, height).intValue();
            imageView.setMinimumHeight(Math.round((((float) screenWidth - dpToPx(32)) / columns - dpToPx(8)) / ratio));

            DebugLog.debug(DebugLog.callerTag(), "Load Image URL (AFTER): " + thumbUrl);
            imageView.setImageURI(thumbUrl);
        } catch (NullPointerException e) {
            // A missing thumbnail view or parent skips only the image setup; the title below is
            // still set.
            e.printStackTrace();
        }
        final TextView nameView = holder.getViewAs("txt_title", TextView.class);
        // String.valueOf shows the text null when the map has no title.
        nameView.setText(String.valueOf(map.get("title")));

        final View progress = holder.getView("progress_download");

        if (progress != null) {
            // The download progress view is hidden on every bind.
            progress.setVisibility(View.GONE);
    
        }
    }

    /**
     * Truncates toward zero, like dpToPx in the other direction.
     */
    public static int pxToDp(int px) {
        return (int) (px / android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Does not notify the view; the caller must notify the inserted range, as appendItems does
     * right after this call.
     */
    public void addItems(List<HashMap> collection) {
        this.displayedItems.addAll(collection);
        this.backupItems.addAll(collection);
    }

    public void clear() {
        this.displayedItems.clear();
        this.backupItems.clear();
        // Empties whichever list allGuides currently refers to, including one given to
        // setAllGuides.
        this.allGuides.clear();
    }

    @Override
    public int getItemCount() {
        return this.displayedItems.size();
    }

    /**
     * Ids are positions, so an item's id changes whenever items before it shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        HashMap current = this.displayedItems.get(position);
        // Maps with an ADS key report the advanced ad type, though onCreateViewHolder inflates the
        // same card layout for every type.
        return current.containsKey("ADS") ? GuideMode.MODE_ADVANCED_AD : GuideMode.MODE_NONE;
    }

    public HashMap getItem(int position) {
        return this.displayedItems.get(position);
    }

    @Override
    public void onBindViewHolder(GuideViewHolder holder, int position) {
        // Binding the final position, e.g. position 19 of 20, asks for the next page before the
        // row is filled; binding that row again calls the listener again, and loadItems absorbs
        // the repeat with its loading and endReached checks.
        if (getItemCount() <= position + 1) {
            notifyLastItem();
        }
        bindItem(holder, getItem(position), position);
    }

    @Override
    public GuideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = this.inflater.inflate(R.layout.item_guide, parent, false);
        GuideViewHolder holder = new GuideViewHolder(v);
        holder.putView("img_thumbnail", v.findViewById(R.id.img_thumbnail));
        holder.putView("txt_title", v.findViewById(R.id.txt_title));
        holder.putView("progress_download", v.findViewById(R.id.progress_download));

        return holder;
    }

    public void updateItem(HashMap info) {
        // Also rejects null.
        if (info instanceof HashMap) {
            // Found and position are only logged; matching below is done by id string, not by map
            // equality.
            boolean found = this.displayedItems.contains(info);
            int position = this.displayedItems.indexOf(info);
            DebugLog.debug(DebugLog.callerTag(), "UPDATE..." + found + " :: " + position);

            for (HashMap map : this.displayedItems) {
                try {
                    // Only bookmarked and stat are copied, and only into the first match, before
                    // every row is redrawn; a map without an id throws NullPointerException, which
                    // is caught so the scan moves on.
                    if (map.get("id").toString().contentEquals(info.get("id").toString())) {
                        if (info.containsKey("bookmarked")) {
                            map.put("bookmarked", info.get("bookmarked"));
                        }

                        if (info.containsKey("stat")) {
                            map.put("stat", info.get("stat"));
                        }

                        DebugLog.debug(DebugLog.callerTag(), "UPDATE...INFO :: " + map);
                        notifyDataSetChanged();
                        break;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Replaces the rate inside the matching item's stat map in place; the item must already hold a
     * stat map, because stat.put is called on it directly.
     */
    public void updateRate(String addonId, HashMap rate) {
        if (addonId == null || !(rate instanceof HashMap)) {
            return;
        }

        for (HashMap map : this.displayedItems) {
            // Maps without an id, such as ad entries, are skipped instead of being matched.
            if (!map.containsKey("id")) {
                DebugLog.debug(DebugLog.callerTag(), "ITEM ::: " + map);
                continue;
            }

            if (map.get("id").toString().contentEquals(addonId)) {
                HashMap<String, Object> stat = (HashMap<String, Object>) map.get("stat");
                stat.put("rate", rate);
                map.put("stat", stat);
                DebugLog.debug(DebugLog.callerTag(), "Update Raview Form...INFO :: " + map + " :: " + map.containsKey("stat"));
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void setAllGuides(ArrayList guides) {
        // Replaces the reference; later appendItems and clear calls act on the list given here.
        this.allGuides = guides;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Called on the main thread, from onBindViewHolder, each time the last position is bound.
     */
    public interface OnLastItemListener {
        void onLastItemViewed();
    }
}
