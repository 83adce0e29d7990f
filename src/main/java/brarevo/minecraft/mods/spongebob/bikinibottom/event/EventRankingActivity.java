/*
 * Shows an event's ranking screen. onCreate parses the event passed in the "DATA" extra, then
 * setupViews fills in the title, date range and countdown, builds a one-column list and starts the
 * first load. loadRanking calls EventManager.fetchRanking on a new thread and posts the answer to
 * the main-thread handler. That handler fills the user's own rank panel, saves or clears the
 * stored link, and turns the "ranking" list into rows through buildItems. Each row is a map whose
 * "TYPE" string RankingAdapter turns into a view type, a layout and a set of named child views;
 * taps come back to the activity as row copies with an "action" key. Swipe-to-refresh and a
 * successful invite both go through refresh, which empties the activity's row list and the
 * adapter's row list before loading again.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.reviews.AdHelper;
import app.consent.JsonUtils;
import app.reviews.Messages;

import com.google.gson.Gson;

import app.consent.ValueConverter;
import app.consent.DebugLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import model.EventData;
import brarevo.minecraft.mods.spongebob.bikinibottom.MyApplication;
import brarevo.minecraft.mods.spongebob.bikinibottom.R;
import brarevo.minecraft.mods.spongebob.bikinibottom.layoutmanager.WrapContentGridLayoutManager;

/**
 * Holds the row list, the countdown and the views they update; answers from background work are
 * posted through handler before any view is touched.
 */
public class EventRankingActivity extends AppCompatActivity {

    /**
     * Parsed from the intent in onCreate. Its title, start and end times (seconds, as formatDate
     * and updateCountdown treat them) and link feed the header rows and the countdown.
     */
    private EventData eventInfo;
    public Context context;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * The activity's own row list: two header rows followed by one row per ranking entry. The
     * adapter keeps a separate list, filled from this one in buildItems.
     */
    private ArrayList items;
    /**
     * Bound to the main looper in onCreate, so fetch and invite callbacks can post view changes
     * back to the main thread.
     */
    public Handler handler;
    public TextView durationText;
    /**
     * At most one countdown runs at a time: updateCountdown cancels the previous one before
     * starting another, and onDestroy cancels the last one.
     */
    public CountDownTimer countDownTimer;
    private View emptyView;
    private RankingAdapter adapter;
    /**
     * The user's own rank panel; showMyRank hides it unless there are rank data, a user id and a
     * saved link.
     */
    private View myRankView;
    /**
     * A child of myRankView whose width adjustWidth sets to match the list on tablets.
     */
    private View footerView;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Runs on swipe-down; postDelayed starts the reload one second later on the main thread.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

            EventRankingActivity.this.refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventRankingActivity.this.refreshLayout.setRefreshing(true);
                    // refresh returns as soon as the fetch thread is started, so the check below
                    // runs before any answer arrives; loadRanking's callback also stops the
                    // spinner once the answer has been handled.
                    EventRankingActivity.this.refresh();
                    if (EventRankingActivity.this.refreshLayout.isRefreshing()) {
                        EventRankingActivity.this.refreshLayout.setRefreshing(false);
                    }
                }
            }, 1000);

        }
    };

    /**
     * Called once from onCreate, after eventInfo is set; it needs eventInfo to be non-null.
     * refreshLayout must be found before loadRanking runs, because loadRanking turns its spinner
     * on.
     */
    private void setupViews() {

        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this activity to EventManager so it can open the event screen.
                EventManager.getInstance().openEventActivity(context, true);
            }
        });

        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both views must be found before showMyRank and adjustWidth run below; showMyRank uses
        // myRankView without a null check.
        myRankView = findViewById(R.id.my_rank);
        footerView = myRankView.findViewById(R.id.my_rank_view);
        DebugLog.logWarningText(DebugLog.callerTag(), "mFooterView " + footerView);
        ((TextView) findViewById(R.id.txt_title)).setText(eventInfo.title);
        long start = eventInfo.startTime;
        long end = eventInfo.endTime;

        // Both ends are shown as a month abbreviation and a day. updateCountdown may replace this
        // text straight away with the time left or with "Event Ended".
        String durationText = formatDate(start) + " ~ " + formatDate(end);
        this.durationText = findViewById(R.id.txt_duration);
        this.durationText.setText(durationText);
        updateCountdown();

        emptyView = findViewById(R.id.txt_empty);

        this.recyclerView = findViewById(R.id.gv_list);
        // A span count of 1 gives a single-column list.
        this.layoutManager = new WrapContentGridLayoutManager(context, 1);
        this.recyclerView.setLayoutManager(layoutManager);
        // The adapter stores mode 1. Taps on rows arrive below as copies of the row maps with an
        // "action" key added.
        this.adapter = new RankingAdapter(context, 1, new RankingAdapter.RankingListener() {
            @Override
            public void onLastItemViewed() {

                DebugLog.logWarningText(DebugLog.callerTag(), "last item viewed");
            }

            @Override
            public void onItemSelected(Object data) {
                DebugLog.logWarningText(DebugLog.callerTag(), "item selected " + data);
                // Only link taps are handled here: the adapter sends "button_link", which contains
                // "link", while "button_check" and "button_ok" pass through without effect.
                if (data != null && data instanceof Map) {
                    Map info = (Map) data;
                    if (info.containsKey("action")) {
                        String action = String.valueOf(info.get("action"));
                        if (action.contains("link")) {
                            // With no user id, no invite starts; the spinner that the adapter
                            // showed on tap is hidden again and nothing else happens.
                            if (EventManager.getInstance().getUserId() == null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (info.containsKey("progress")) {
                                            Object progress = info.get("progress");
                                            if (progress instanceof View) {
                                                ((View) progress).setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                });
                                return;
                            }
                            // The invite result is posted through handler, so the spinner view and
                            // the list change on the main thread.
                            EventManager.getInstance().startInvite(context, new EventManager.EventCallback() {
                                @Override
                                public void onResult(final boolean success, String cursor, final Object result) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (info.containsKey("progress")) {
                                                Object progress = info.get("progress");
                                                if (progress instanceof View) {
                                                    ((View) progress).setVisibility(View.GONE);
                                                }
                                            }
                                            DebugLog.logWarningText(DebugLog.callerTag(), "Invite Action :: " + success + " :: " + result);
                                            if (success) {
                                                // A new link comes back in the answer's "me": it is
                                                // saved before sharing, as the reload saves it late.
                                                if (result instanceof JSONObject && ((JSONObject) result).has("me")) {
                                                    EventManager.getInstance().saveLink(((JSONObject) result).optJSONObject("me").optString("link", null));
                                                }
                                                // Reloading also restarts the countdown. shareLink
                                                // runs straight after, without waiting for the
                                                // reload's answer.
                                                refresh();

                                                EventManager.getInstance().shareLink((Activity) context, null);
                                            }
                                        }
                                    });

                                }
                            });
                        }
                    }
                }
            }
        });
        this.recyclerView.setAdapter(adapter);
        // Adapter changes may change the list's own size, so the list is not treated as
        // fixed-size.
        this.recyclerView.setHasFixedSize(false);

        this.refreshLayout = findViewById(R.id.refresh);
        this.refreshLayout.setOnRefreshListener(refreshListener);
        this.refreshLayout.setColorSchemeResources(R.color.colorAccent);

        loadRanking();
        // The own-rank panel stays hidden until the first answer supplies "me" data.
        showMyRank(null);

        // context is this activity, so the cast holds. The display size sets the starting tablet
        // width.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        adjustWidth(size.x, size.y);

    }

    /**
     * Creates items if needed, shows the spinner, then fetches with an empty parameter map on a
     * new thread. The callback's work is posted to the main thread. There it stops the spinner,
     * reports a failure from the error JSON, or fills the rank panel, the stored link and the
     * rows.
     */
    private void loadRanking() {
        if (items == null)
            items = new ArrayList();
        final HashMap params = new HashMap();
        this.refreshLayout.setRefreshing(true);
        Thread t = new Thread() {
            @Override
            public void run() {
                EventManager.getInstance().fetchRanking(params, new EventManager.EventCallback() {
                    @Override
                    public void onResult(final boolean success, String cursor, final Object result) {
                        DebugLog.logWarningText(DebugLog.callerTag(), "RESULT : " + success + " result : " + result);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(false);
                                // On failure, result is cast to JSONObject for the error message,
                                // and no rows change.
                                if (!success) {
                                    Messages.showJsonError(context, (JSONObject) result);
                                    return;
                                }
                                try {
                                    // Any exception while reading the answer, such as a "me" value
                                    // that is not a Map, is printed, and the rest of that answer
                                    // is skipped.
                                    Map resultMap = JsonUtils.jsonObjectToMap((JSONObject) result);
                                    if (resultMap.containsKey("me")) {
                                        Map me = (Map) resultMap.get("me");
                                        // fetchRanking has already saved this response's link, so
                                        // showMyRank's saved-link check sees it.
                                        showMyRank(me);

                                        if (me.containsKey("link")) {
                                            EventManager.getInstance().saveLink(String.valueOf(me.get("link")));
                                        } else {
                                            // A missing "link" clears the stored link, which hides
                                            // the footer.
                                            EventManager.getInstance().saveLink(null);
                                        }
                                    }
                                    if (resultMap.containsKey("ranking")) {
                                        // convertOrDefault gets null as its default. buildItems
                                        // accepts a null list: it adds no ranking rows and shows
                                        // the empty view. Without a "ranking" key, buildItems is
                                        // not called at all, so not even the header rows appear.
                                        buildItems(ValueConverter.convertOrDefault(resultMap.get("ranking"), List.class, null));
                                    }
                                    // Once the event has ended, the whole answer map also goes to
                                    // EventManager's ranking dialog, on every load including
                                    // refreshes.
                                    if (EventManager.getInstance().isEventEnded()) {
                                        EventManager.getInstance().showRankingDialog(context, resultMap);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        };
        t.start();
    }

    /**
     * Example: a landscape tablet 1280 px wide gets Math.round(1280 × 0.7) = 896 px, and a
     * portrait tablet 800 px wide gets 800 × 0.9 = 720 px. footerView gets the same width, so the
     * own-rank panel lines up with the list. On phones, both views keep their inflated widths.
     */
    private void adjustWidth(final int w, final int h) {
        // Only tablets get a narrowed list width.
        if (MyApplication.isTablet(context)) {
            final ViewGroup.LayoutParams layoutParams = this.refreshLayout.getLayoutParams();
            float ratio = 0.9f;
            // Landscape alone is not enough; the width must also be at least 1024 px for the
            // narrower 0.7 ratio.
            if (MyApplication.isLandscape(context) && w >= 1024) {
                ratio = 0.7f;
            }
            final int width = Math.round(w * ratio);
            layoutParams.width = width;
            this.refreshLayout.setLayoutParams(layoutParams);
            this.refreshLayout.invalidate();

            if (footerView != null) {
                final ViewGroup.LayoutParams params = footerView.getLayoutParams();
                params.width = width;
                footerView.setLayoutParams(params);
                footerView.invalidate();
            }
        }
    }

    /**
     * ts is in seconds, hence the multiplication by 1000 to get milliseconds. Calendar uses the
     * device time zone, and "MMM dd" gives the locale's month abbreviation plus a two-digit day.
     */
    private String formatDate(long ts) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts * 1000);
        return DateFormat.format("MMM dd", cal).toString();
    }


    /**
     * Three cases: an ended event shows "Event Ended"; an active one restarts a one-second
     * countdown to eventInfo.endTime; otherwise the text stays as setupViews or the last tick left
     * it.
     */
    private void updateCountdown() {

        if (EventManager.getInstance().isEventEnded()) {
            this.durationText.setText("Event Ended");
        } else if (EventManager.getInstance().isEventActive()) {
            Calendar now = Calendar.getInstance();
            int endTime = this.eventInfo.endTime;
            // Seconds left by the device clock. For example, an end 1000 s from now gives
            // remainTime 1000 and a timer of 1,000,000 ms.
            int remainTime = endTime - (int) (now.getTimeInMillis() / 1000);
            if (this.countDownTimer != null) {
                countDownTimer.cancel();
            }
            // remainTime * 1000L is computed as a long, so the millisecond total does not overflow
            // int.
            countDownTimer = new CountDownTimer(remainTime * 1000L, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The timer stops itself once EventManager no longer reports the event as
                    // active, and the last shown text stays.
                    if (!EventManager.getInstance().isEventActive()) {
                        countDownTimer.cancel();
                        return;
                    }
                    // Example: 3725 s left gives hour 1, minute 2 and second 5, shown as "1 : 02 :
                    // 05". 180000 s gives hour 50, shown as "2 days left" because 50 / 24 = 2 in
                    // integer division. Exactly 24 hours shows "1 day left".
                    long diffSec = millisUntilFinished / 1000;
                    int second = (int) (diffSec % 60);
                    int minute = (int) ((diffSec / 60) % 60);
                    int hour = (int) (diffSec / 3600);

                    if (hour > 24) {
                        durationText.setText(hour / 24 + " " + "days left");
                    } else if (hour == 24) {
                        durationText.setText("1 day left");
                    } else {
                        durationText.setText(String.format("%d : %02d : %02d", hour, minute, second));
                    }
                }

                @Override
                public void onFinish() {
                    // Reached only when the timer runs out without being cancelled; the text stays
                    // until the next updateCountdown.
                    durationText.setText("Not available");
                }
            };

            countDownTimer.start();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Implements
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void finish() {
        // Plays the exit animation that matches the enter animation from onCreate. The close
        // button and the missing-data path in onCreate both come through here.
        super.finish();
        overridePendingTransition(R.anim.none, R.anim.modal_exit);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.logWarningText(DebugLog.callerTag(), "Activity Result..." + data + ", " + requestCode);
        // Only an OK result for request code 999 reloads the list; other results are only logged.
        if (resultCode == RESULT_OK) {
            if (999 == requestCode) {
            refresh();

            }
        }
    }

    @Override
    protected void onDestroy() {
        // The countdown would keep ticking into this closed screen's views.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // Measures the display again after the configuration change and applies the tablet width
        // again; phones are locked to portrait in onCreate.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        DebugLog.debug(DebugLog.callerTag(), "Screen Orientation " + size.x + ", " + size.y);

        adjustWidth(size.x, size.y);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enter animation; finish plays the matching exit animation.
        overridePendingTransition(R.anim.modal_enter, R.anim.none);
        setContentView(R.layout.activity_event_ranking);

        // context and handler must be set before setupViews, because the adapter, the callbacks
        // and adjustWidth all use them.
        this.context = this;
        this.handler = new Handler(getMainLooper());
        // Phones are locked to portrait; tablets may rotate, and onConfigurationChanged resizes
        // the list when they do.
        if (!MyApplication.isTablet(context)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (this.getIntent().hasExtra("DATA")) {
            // The "DATA" extra holds the event as a JSON string, which Gson maps onto EventData.
            eventInfo = new Gson().fromJson(getIntent().getStringExtra("DATA"), EventData.class);
        } else {
            DebugLog.logWarningText(DebugLog.callerTag(), "Not found data");
            // The return skips setupViews, which would fail on a null eventInfo.
            finish();
            return;
        }

        setupViews();
    }

    /**
     * Empties the activity's rows and the adapter's copy together. buildItems appends the whole
     * items list to the adapter, so clearing only one of them would duplicate or lose rows. The
     * recycled views are then dropped, the list is redrawn empty, and a new load and a new
     * countdown start. items and adapter are set during setupViews, so refresh needs setupViews to
     * have run.
     */
    public void refresh() {
        items.clear();
        adapter.clearItems();
        this.recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
        DebugLog.logWarningText(DebugLog.callerTag(), "OnRefresh..");
        loadRanking();
        updateCountdown();
    }

    /**
     * Header rows are added only when items is empty, as it is after refresh. Example: a ranking
     * of 3 entries on an empty list gives 5 rows: image link, rank header, then 3 rank rows. Each
     * entry map is copied and its "TYPE" is set to "RANK"; an entry that is not a Map is printed
     * and skipped.
     */
    public void buildItems(List ranking) {
        if (this.items.size() == 0) {
            ///////////////////////////////////////////////////////////
            // Header Image Link
            ///////////////////////////////////////////////////////////
            HashMap item = new HashMap();
            item.put("TYPE", "IMAGE_LINK");
            item.put("image", R.drawable.promotion_img_2);
            // The adapter shows this value in the image-link row's btn_title: the event's link, or
            // the literal "Link Text" when the event has none.
            item.put("link", eventInfo.link != null ? eventInfo.link : "Link Text");
            item.put("background", "#ffffff");
            this.items.add(item);

            ///////////////////////////////////////////////////////////
            // Ranking Header
            ///////////////////////////////////////////////////////////
            item = new HashMap();
            item.put("TYPE", "RANK_HEADER");
            item.put("background", "#ffffff");
            this.items.add(item);

            DebugLog.logWarningText(DebugLog.callerTag(), "ITEMS :: " + this.items);
        }

        ///////////////////////////////////////////////////////////
        // Ranking
        ///////////////////////////////////////////////////////////
        if (ranking != null) {
            for (Object object : ranking) {
                HashMap item = new HashMap();
                try {
                    Map rank = (Map) object;
                    item.putAll(rank);
                    item.put("TYPE", "RANK");
                    item.put("background", "#ffffff");
                    this.items.add(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The two header rows are always there, so the empty view follows the ranking itself.
        emptyView.setVisibility(ranking == null || ranking.isEmpty() ? View.VISIBLE : View.GONE);

        DebugLog.logWarningText(DebugLog.callerTag(), "ITEMS Rank :: " + this.items);
        // The adapter appends the whole list, header rows included, so its own list must already
        // be empty, as refresh makes it.
        this.adapter.addItems(this.items);
        this.recyclerView.getRecycledViewPool().clear();
        this.adapter.notifyDataSetChanged();
    }


    /**
     * The panel is hidden unless info is given and EventManager has both a user id and a saved
     * link. Rank "n" picks the medal: 1 to 3 show their image, and any other value hides it with
     * INVISIBLE, keeping its space. The grade text shows "-" for -1 and the number for ranks above
     * 3; for 0 to 3 it keeps whatever text it had.
     */
    public void showMyRank(Map info) {
        if (info == null || (EventManager.getInstance().getUserId() == null || EventManager.getInstance().getSavedLink() == null)) {
            myRankView.setVisibility(View.GONE);
            return;
        }
        DebugLog.logWarningText(DebugLog.callerTag(), "My RANK :: " + info);

        myRankView.setVisibility(View.VISIBLE);
        TextView txtGrade = myRankView.findViewById(R.id.txt_grade);
        ImageView ivGrade = myRankView.findViewById(R.id.iv_grade);
        TextView txtUsername = myRankView.findViewById(R.id.txt_title);
        TextView txtCount = myRankView.findViewById(R.id.txt_count);

        // A missing "n" counts as 0. A value that is not an Integer throws here without being
        // caught, so loadRanking's catch prints it and skips the rest of that answer.
        int n = info.containsKey("n") ? (int) info.get("n") : 0;

        if (ivGrade != null) {
            if (n >= 1 && n <= 3) {
                ivGrade.setVisibility(View.VISIBLE);
                if (n == 1) {
                    ivGrade.setImageResource(R.drawable.grade_1_st);
                } else if (n == 2) {
                    ivGrade.setImageResource(R.drawable.grade_2_nd);
                } else if (n == 3) {
                    ivGrade.setImageResource(R.drawable.grade_3_rd);
                }
            } else {
                ivGrade.setVisibility(View.INVISIBLE);
            }
        }
        if (txtGrade != null) {
            if (n == -1) {
                txtGrade.setText("-");
            } else if ((n > 3)) {
                txtGrade.setText(String.valueOf(n));
            }
        }
        if (txtUsername != null && info.containsKey("username")) {
            txtUsername.setText(String.valueOf(info.get("username")));
        }
        if (txtCount != null && info.containsKey("count")) {
            try {
                // Counts above 1,000,000 pass true as formatCount's second argument. A count that
                // is not an Integer fails the cast, and the catch shows it as plain text.
                int num = (int) info.get("count");
                txtCount.setText(AdHelper.formatCount(num, num > 1000000));
            } catch (Exception e) {
                e.printStackTrace();
                txtCount.setText(String.valueOf(info.get("count")));
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Private Classes
    ///////////////////////////////////////////////////////////////////////////////

    private static class RankingAdapter extends RecyclerView.Adapter<RankingAdapter.RankingViewHolder> {
        /**
         * The adapter reads its rows only from its own list. addItems appends to it and clearItems
         * empties it, and positions index straight into it.
         */
        private final Context context;
        private final LayoutInflater inflater;
        private final ArrayList<HashMap> items;
        private int mode = 0;
        private int screenWidth;
        private int screenHeight;
        /**
         * Receives last-row and tap events. It stays null if the constructor gets null, and each
         * call site checks for that.
         */
        RankingListener listener;

        /**
         * Reads the display size once, at construction; context must be an Activity for the cast.
         */
        public RankingAdapter(Context context, int mode, RankingListener delegate) {
            if (delegate != null) {
                this.listener = delegate;
            }
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = new ArrayList();
            this.mode = mode;

            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            this.screenWidth = size.x;
            this.screenHeight = size.y;
        }

        private void notifyLastItemViewed() {
            if (listener != null) {
                DebugLog.logWarningText(DebugLog.callerTag(), "Last Item viewed...... listener called..");
                listener.onLastItemViewed();
            }
        }

        private HashMap itemAt(int position) {
            return this.items.get(position);
        }

        public void addItems(List<HashMap> items) {
            this.items.addAll(items);
        }

        public void clearItems() {
            this.items.clear();
        }

        /**
         * Each block runs only when onCreateViewHolder registered that key for the row's layout,
         * and for most blocks only when the row also has the matching data key. One method
         * therefore binds all ten layouts. Holders are recycled, so a field whose data key is
         * missing keeps the text of the row it last showed.
         */
        @Override
        public void onBindViewHolder(@NonNull RankingViewHolder holder, int position) {

            // True only for the last position: with 5 rows, binding position 4 calls the listener,
            // which in this activity only logs.
            if (getItemCount() <= position + 1) {
                DebugLog.logWarningText(DebugLog.callerTag(), "Last Item viewed......");
                notifyLastItemViewed();
            }

            final HashMap item = this.itemAt(position);
            if (holder.getView("txt_desc") != null) {
                TextView textView = holder.getViewAs("txt_desc", TextView.class);
                if (item.containsKey("desc")) {
                    textView.setText(String.valueOf(item.get("desc")));
                }
                if (item.containsKey("prize")) {
                    // Highlight the prize text in white
                    if (textView.getText().length() > 0) {
                        String desc = textView.getText().toString();
                        String highlightText = String.valueOf(item.get("prize"));
                        SpannableString spannable = new SpannableString(desc);
                        // The span covers the first occurrence of the prize text in the
                        // description. For example, desc "Win 100 coins" with prize "100" colours
                        // characters 4 up to 7.
                        spannable.setSpan(new ForegroundColorSpan(Color.WHITE), desc.indexOf(highlightText), desc.indexOf(highlightText) + highlightText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textView.setText(spannable, TextView.BufferType.SPANNABLE);
                    }
                }
            }
            if (holder.getView("btn_link") != null) {
                // Each bind makes a fresh copy of the row plus that holder's progress view, so the
                // click never changes the adapter's own map.
                final HashMap payload = new HashMap(item);
                if (holder.getView("progress") != null) {
                    payload.put("progress", holder.getView("progress"));
                }
                holder.getView("btn_link").setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After the event has ended, link taps do nothing. Otherwise the spinner
                        // shows until the activity's listener hides it again.
                        if (!EventManager.getInstance().isEventEnded()) {
                            if (payload.containsKey("progress")) {
                                Object progress = payload.get("progress");
                                if (progress instanceof View) {
                                    ((View) progress).setVisibility(View.VISIBLE);
                                }
                            }
                            payload.put("action", "button_link");

                            RankingListener listener = RankingAdapter.this.listener;
                            if (listener != null) {
                                listener.onItemSelected(payload);
                            }

                        }
                    }
                });
            }
            if (holder.getView("txt_number") != null && item.containsKey("number")) {
                TextView txtNumber = holder.getViewAs("txt_number", TextView.class);
                txtNumber.setText(String.valueOf(item.get("number")));
            }
            if (holder.getView("txt_title") != null && item.containsKey("title")) {
                TextView textView = holder.getViewAs("txt_title", TextView.class);
                textView.setText(String.valueOf(item.get("title")));
            }
            if (holder.getView("btn_check") != null) {
                final ImageButton checkButton = holder.getViewAs("btn_check", ImageButton.class);
                checkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selected state lives on the button itself, and the payload reports
                        // it as "checked" after the toggle.
                        checkButton.setSelected(!checkButton.isSelected());

                        HashMap payload = new HashMap(item);
                        payload.put("action", "button_check");
                        payload.put("checked", checkButton.isSelected());

                        RankingListener listener = RankingAdapter.this.listener;
                        if (listener != null) {
                            listener.onItemSelected(payload);
                        }
                    }
                });
            }
            if (holder.getView("btn_ok") != null) {

                holder.getView("btn_ok").setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap payload = new HashMap(item);
                        payload.put("action", "button_ok");

                        RankingListener listener = RankingAdapter.this.listener;
                        if (listener != null) {
                            listener.onItemSelected(payload);
                        }
                    }
                });
            }
            if (holder.getView("btn_title") != null && item.containsKey("link")) {
                TextView textView = holder.getViewAs("btn_title", TextView.class);
                textView.setText(String.valueOf(item.get("link")));
            }
            if (item.containsKey("n")) {
                // "n" must be an Integer here; ranks outside 1 to 3 hide the medal and only ranks
                // above 3 show a grade number.
                int n = (int) item.get("n");
                if (holder.getView("iv_grade") != null) {
                    if (n > 0 && n <= 3) {
                        holder.getView("iv_grade").setVisibility(View.VISIBLE);
                        if (n == 1) {
                            ImageView imageView = holder.getViewAs("iv_grade", ImageView.class);
                            imageView.setImageResource(R.drawable.grade_1_st);
                        } else if (n == 2) {
                            ImageView imageView = holder.getViewAs("iv_grade", ImageView.class);
                            imageView.setImageResource(R.drawable.grade_2_nd);
                        } else if (n == 3) {
                            ImageView imageView = holder.getViewAs("iv_grade", ImageView.class);
                            imageView.setImageResource(R.drawable.grade_3_rd);
                        }
                    } else {
                        // Unlike showMyRank, which uses INVISIBLE, the list row hides the medal
                        // with GONE, which also frees its space.
                        holder.getView("iv_grade").setVisibility(View.GONE);
                    }
                }
                if (holder.getView("txt_grade") != null) {
                    TextView textView = holder.getViewAs("txt_grade", TextView.class);
                    // Ranks 1 to 3 get an empty grade text, so a recycled row never shows an old
                    // number next to a medal.
                    textView.setText(n > 3 ? String.valueOf(n) : "");
                }
            }
            if (holder.getView("txt_count") != null) {
                TextView textView = holder.getViewAs("txt_count", TextView.class);
                if (item.containsKey("count")) {

                    try {
                        // The same count formatting as showMyRank; values that are not Integers
                        // are shown as plain text.
                        int num = (int) item.get("count");
                        textView.setText(AdHelper.formatCount(num, num > 1000000));
                    } catch (Exception e) {
                        textView.setText(String.valueOf(item.get("count")));
                    }
                }
            }
            if (holder.getView("txt_username") != null && item.containsKey("username")) {
                // Show only the leading characters of the username and mask the rest
                String username = String.valueOf(item.get("username"));
                // Examples: "abcde" keeps 5 - 3 = 2 characters and becomes "ab***"; "ab" gives len
                // -1, raised to 1, so "a*"; an 11-character name keeps 5 characters followed by 6
                // stars. A one-character name is shown unchanged, and an empty one as "Unknown".
                if (username.length() == 0) {
                    username = "Unknown";
                } else if (username.length() != 1) {
                    int len = username.length() - 3;
                    if (len < 1) {
                        len = 1;
                    }
                    if (len > 5) {
                        len = 5;
                    }
                    int remainder = username.length() - len;
                    username = username.substring(0, len);
                    for (int i = 0; i < remainder; i++) {
                        username += "*";
                    }
                }
                TextView textView = holder.getViewAs("txt_username", TextView.class);
                textView.setText(username);
            }
        }

        @NonNull
        @Override
        public RankingViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // Each view type inflates its layout and registers its child views under keys; those
            // keys alone decide which blocks of onBindViewHolder run. Type 0, for a missing or
            // unknown TYPE, falls to default along with type 1. The plain image layout registers
            // nothing, so binding leaves it as inflated.
            switch (viewType) {
                case 1:
                default: {
                    View view = inflater.inflate(R.layout.item_event_image, viewGroup, false);
                    return new RankingViewHolder(view);
                }
                case 2: {
                    View view = inflater.inflate(R.layout.item_event_desc_link, viewGroup, false);
                    RankingViewHolder viewHolder = new RankingViewHolder(view);
                    viewHolder.putView("txt_desc", view.findViewById(R.id.txt_desc));
                    viewHolder.putView("btn_link", view.findViewById(R.id.btn_link));
                    viewHolder.putView("btn_title", view.findViewById(R.id.btn_title));
                    viewHolder.putView("progress", view.findViewById(R.id.progress));
                    return viewHolder;
                }
                case 3: {
                    View view = inflater.inflate(R.layout.item_event_image_link, viewGroup, false);
                    RankingViewHolder viewHolder = new RankingViewHolder(view);
                    viewHolder.putView("btn_title", view.findViewById(R.id.btn_title));
                    viewHolder.putView("btn_link", view.findViewById(R.id.btn_link));
                    viewHolder.putView("progress", view.findViewById(R.id.progress));
                    return viewHolder;
                }
                case 4: {
                    View view = inflater.inflate(R.layout.item_event_header, viewGroup, false);
                    RankingViewHolder viewHolder = new RankingViewHolder(view);
                    viewHolder.putView("txt_title", view.findViewById(R.id.txt_title));
                    return viewHolder;
                }
                case 5: {
                    View view = inflater.inflate(R.layout.item_event_how_to, viewGroup, false);
                    RankingViewHolder viewHolder = new RankingViewHolder(view);
                    viewHolder.putView("txt_number", view.findViewById(R.id.txt_number));
                    viewHolder.putView("txt_title", view.findViewById(R.id.txt_title));
                    return viewHolder;
                }
                case 6: {
                    View view = inflater.inflate(R.layout.item_event_terms_header, viewGroup, false);
                    return new RankingViewHolder(view);
                }
                case 7: {
                    View view = inflater.inflate(R.layout.item_event_terms, viewGroup, false);
                    RankingViewHolder viewHolder = new RankingViewHolder(view);
                    viewHolder.putView("txt_number", view.findViewById(R.id.txt_number));
                    viewHolder.putView("txt_title", view.findViewById(R.id.txt_title));
                    return viewHolder;
                }
                case 8: {
                    View view = inflater.inflate(R.layout.item_event_ok_with_checkbox, viewGroup, false);
                    RankingViewHolder viewHolder = new RankingViewHolder(view);
                    viewHolder.putView("btn_check", view.findViewById(R.id.btn_check));
                    viewHolder.putView("btn_ok", view.findViewById(R.id.btn_ok));
                    viewHolder.putView("btn_title", view.findViewById(R.id.btn_title));
                    return viewHolder;
                }
                case 9: {
                    View view = inflater.inflate(R.layout.item_event_ranking_header, viewGroup, false);
                    RankingViewHolder viewHolder = new RankingViewHolder(view);
                    viewHolder.putView("txt_title", view.findViewById(R.id.txt_title));
                    return viewHolder;
                }
                case 10: {
                    View view = inflater.inflate(R.layout.item_event_ranking_content, viewGroup, false);
                    RankingViewHolder viewHolder = new RankingViewHolder(view);
                    viewHolder.putView("iv_grade", view.findViewById(R.id.iv_grade));
                    viewHolder.putView("txt_grade", view.findViewById(R.id.txt_grade));
                    viewHolder.putView("txt_username", view.findViewById(R.id.txt_username));
                    viewHolder.putView("txt_count", view.findViewById(R.id.txt_count));
                    return viewHolder;
                }
            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public int getItemViewType(int position) {
            HashMap item = this.itemAt(position);

            // Maps the row's "TYPE" string to view types 1 to 10. Rows from buildItems use only
            // "IMAGE_LINK" (3), "RANK_HEADER" (9) and "RANK" (10). A missing or unknown TYPE gives
            // 0.
            if (!item.containsKey("TYPE")) {
                return 0;
            }
            String type = String.valueOf(item.get("TYPE"));

            switch (type) {
                case "IMAGE":
                    return 1;
                case "DESC_LINK":
                    return 2;
                case "IMAGE_LINK":
                    return 3;
                case "HOW_TO_HEADER":
                    return 4;
                case "HOW_TO":
                    return 5;
                case "TERMS_HEADER":
                    return 6;
                case "TERMS":
                    return 7;
                case "CHECK_BUTTON":
                    return 8;
                case "RANK_HEADER":
                    return 9;
                case "RANK":
                    return 10;
                default:
                    return 0;

            }
        }

        /**
         * Callbacks from the adapter to its owner. onItemSelected gets a copy of the row map with
         * "action" set to "button_link", "button_check" or "button_ok".
         */
        public interface RankingListener {
            void onLastItemViewed();

            void onItemSelected(Object data);
        }

        public static class RankingViewHolder extends RecyclerView.ViewHolder {
            /**
             * Hashtable refuses null values, so each id passed to putView must exist in its
             * layout, or putView throws NullPointerException.
             */
            private Hashtable<String, View> views;

            public RankingViewHolder(View itemView) {
                super(itemView);

                this.views = new Hashtable();
            }

            public View getView(String key) {
                return this.views.get(key);
            }

            /**
             * Returns null for an unregistered key; a registered view of another class makes
             * type.cast throw ClassCastException.
             */
            public <T> T getViewAs(String key, Class<T> type) {
                View view = this.getView(key);
                if (view != null) {
                    return type.cast(view);
                }
                return null;
            }

            public void putView(String key, View view) {
                this.views.put(key, view);
            }
        }
    }
}
