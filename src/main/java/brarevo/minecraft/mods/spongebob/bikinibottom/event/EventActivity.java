/*
 * Shows a promotional event screen from JSON passed in the launching Intent, as a vertical list of
 * typed rows, and runs an invite flow from that list. onCreate checks the Intent and the event
 * state, decodes the data, and setupViews wires the header, footer and list. buildItems turns the
 * event into row maps that EventAdapter renders by their "TYPE" key. A link button in a row calls
 * back into the activity, which starts the invite through EventManager and, on success, rebuilds
 * the rows with reloadEvent and shares a link.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.consent.DebugLog;

import com.google.gson.Gson;

import model.EventData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import brarevo.minecraft.mods.spongebob.bikinibottom.MyApplication;
import brarevo.minecraft.mods.spongebob.bikinibottom.R;
import brarevo.minecraft.mods.spongebob.bikinibottom.layoutmanager.WrapContentGridLayoutManager;

/**
 * Modal activity: every finish plays the modal exit animation, and it closes itself early when the
 * Intent has no data or when an ended event is opened from anywhere but the detail path.
 */
public class EventActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate; later code casts it back to Activity to read display
     * metrics and to share links.
     */
    public Context context;
    /**
     * Bound to the main looper so EventManager callbacks can post view changes, such as hiding the
     * progress spinner, back onto the UI thread.
     */
    public Handler uiHandler;

    public SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private View emptyView;

    /**
     * Decoded from the "DATA" extra in onCreate; buildItems and the header read it, so setupViews
     * must not run before it is set.
     */
    private EventData eventData;
    /**
     * True when the "FROM_DETAIL" extra is set; it keeps the screen open after the event ends and
     * chooses the close button over the footer.
     */
    private boolean fromDetail;
    /**
     * Row maps built by buildItems; the adapter receives its own copy of these entries through
     * addItems.
     */
    private ArrayList items;
    private EventAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Pairs with the enter animation set in onCreate, so early closes from onCreate also animate
     * out.
     */
    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.none, R.anim.modal_exit);
    }

    /**
     * Rebuilds the list only for request code 999 with RESULT_OK; any other code or result is only
     * logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.debug(DebugLog.callerTag(), "Activity Result..." + data + ", " + requestCode);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 999:
                    reloadEvent();
                    break;
            }
        }
    }

    /**
     * Recomputes the list width from the new window size, so a tablet rotation gets the right
     * fraction of the new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Adjusts the list width to the new screen size
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point windowSize = new Point();
        display.getSize(windowSize);
        int w = windowSize.x;
        int h = windowSize.y;

        DebugLog.debug(DebugLog.callerTag(), "Screen Orientation " + w + ", " + h);

        adjustRefreshWidth(w, h);
    }

    /**
     * Phones are locked to portrait here; tablets keep their rotation and rely on
     * onConfigurationChanged to resize the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.modal_enter, R.anim.none);
        setContentView(R.layout.activity_event);

        context = this;
        uiHandler = new Handler(getMainLooper());

        if (!MyApplication.isTablet(context))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Without the JSON extra there is nothing to render, so the screen closes before any view
        // is touched.
        if (!getIntent().hasExtra("DATA")) {
            DebugLog.debug(DebugLog.callerTag(), "Not found data");

            finish();
            return;
        }


        fromDetail = getIntent().getBooleanExtra("FROM_DETAIL", false);
        // An ended event opened outside the detail path postpones the next automatic show and
        // closes, so the user never sees the list.
        if (EventManager.getInstance().isEventEnded() && !fromDetail) {
            EventManager.getInstance().postponeShow(7);

            finish();
            return;
        }

        // Gson maps the JSON string onto EventData; howTo and terms are iterated later in
        // buildItems, so the payload needs both arrays.
        Gson gson = new Gson();
        eventData = gson.fromJson(getIntent().getStringExtra("DATA"), EventData.class);

        setupViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Wires the header, the footer and the list, fills the rows and sizes the list. It reads
     * eventData, fromDetail and context, so it runs only at the end of onCreate.
     */
    private void setupViews() {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // From the detail path only the close button is shown; otherwise the footer, with its
        // check and OK buttons, takes its place.
        if (fromDetail) {
            findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
            findViewById(R.id.footer).setVisibility(View.GONE);
            findViewById(R.id.footer_sep).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
            findViewById(R.id.footer).setVisibility(View.VISIBLE);
            findViewById(R.id.footer_sep).setVisibility(View.VISIBLE);

            final View footer = findViewById(R.id.footer);
            // The check toggles its own selected state. Only a change to selected calls
            // postponeShow; clearing it calls nothing.
            footer.findViewById(R.id.btn_check).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setSelected(!v.isSelected());
                    DebugLog.debug(DebugLog.callerTag(), "Check.. " + v.isSelected());

                    if (v.isSelected())
                        EventManager.getInstance().postponeShow(7);
                }
            });
            footer.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        ((TextView) findViewById(R.id.txt_title)).setText(eventData.title);

        // 날자형식 설정
        long from = eventData.startTime;
        long to = eventData.endTime;
        // startTime and endTime go through formatDate, giving a "MMM dd ~ MMM dd" range; an ended
        // event shows a fixed text instead.
        String durationText = formatDate(from) + " ~ " + formatDate(to);
        if (EventManager.getInstance().isEventEnded())
            durationText = "Event Ended";

        ((TextView) findViewById(R.id.txt_duration)).setText(durationText);

        emptyView = findViewById(R.id.txt_empty);
        recyclerView = findViewById(R.id.gv_list);

        // A grid with a span count of 1, so every row fills the full width.
        layoutManager = new WrapContentGridLayoutManager(context, 1);
        recyclerView.setLayoutManager(layoutManager);

        // The listener receives a copy of the row map that the adapter made at bind time. A
        // "progress" entry in that copy is the row's spinner, which must be hidden on every exit
        // path.
        adapter = new EventAdapter(context, 1, new EventAdapter.ItemListener() {
            @Override
            public void onLastItemViewed() {
                DebugLog.debug(DebugLog.callerTag(), "last item viewed");
            }

            @Override
            public void onItemSelected(Object data) {
                DebugLog.debug(DebugLog.callerTag(), "item selected " + data);

                if (data != null && data instanceof Map) {
                    final Map item = (Map) data;

                    if (item.containsKey("action")) {
                        String action = String.valueOf(item.get("action"));

                        // The adapter tags link clicks with "button_link", which contains "link";
                        // "button_check" and "button_ok" do not, so only link rows reach the
                        // invite.
                        if (action.contains("link")) {    // Invitation 버튼 선택
                            // With no user id the invite cannot start, so the spinner the adapter
                            // made visible is hidden on the UI thread and the click ends here.
                            if (EventManager.getInstance().getUserId() == null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Map item = (Map) data;

                                        if (item.containsKey("progress") && (item.get("progress") instanceof View))
                                            (((View) item.get("progress"))).setVisibility(View.GONE);
                                    }
                                });

                                return;
                            }

                            // The callback may arrive on another thread, so all view work is
                            // posted to uiHandler.
                            EventManager.getInstance().startInvite(context, new EventManager.EventCallback() {
                                @Override
                                public void onResult(boolean success, final String cursor, final Object result) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Map item = (Map) data;

                                            if (item.containsKey("progress") && (item.get("progress") instanceof View))
                                                (((View) item.get("progress"))).setVisibility(View.GONE);

                                            DebugLog.debug(DebugLog.callerTag(), "Invite Action :: " + success + " :: " + result);
                                            // On success the rows are rebuilt first, then the
                                            // share flow opens; on failure only the spinner is
                                            // hidden.
                                            if (success) {
                                                reloadEvent();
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

        recyclerView.setAdapter(adapter);
        // Row heights depend on their content, so the list is not told that its size is fixed.
        recyclerView.setHasFixedSize(false);

        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        // The adapter and emptyView must exist before this call, since buildItems feeds the one
        // and may show the other.
        buildItems();

        // The first sizing uses the window size at creation; later sizes come from
        // onConfigurationChanged.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point windowSize = new Point();
        display.getSize(windowSize);
        int w = windowSize.x;
        int h = windowSize.y;

        adjustRefreshWidth(w, h);
    }

    /**
     * The pull gesture waits 1000 ms, shows the spinner, rebuilds the rows synchronously and hides
     * the spinner again in the same run.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);

                    reloadEvent();

                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }, 1000L);
        }
    };

    /**
     * Builds rows only when items is empty, then appends all of items to the adapter. A second
     * call without clearing both lists would append the same rows to the adapter again, so
     * reloadEvent clears them first.
     */
    private void buildItems() {
        if (items == null)
            items = new ArrayList();

        // Row order is fixed: image, description with link, how-to header, numbered how-to rows,
        // terms header, then terms rows.
        if (items.size() == 0) {
            HashMap hashMap = new HashMap();
            hashMap.put("TYPE", "IMAGE");
            hashMap.put("image", R.drawable.promotion_img);
            hashMap.put("background", "#267505");
            items.add(hashMap);

            hashMap = new HashMap();
            hashMap.put("TYPE", "DESC_LINK");
            // Missing text fields fall back to placeholder strings, so the description row always
            // has text for the adapter to show.
            hashMap.put("desc", eventData.description == null ? "Description Sample" : eventData.description);
            hashMap.put("prize", eventData.prize == null ? "Sample" : eventData.prize);
            hashMap.put("link", eventData.link == null ? "Link Text" : eventData.link);
            hashMap.put("background", "#1e6500");
            items.add(hashMap);

            hashMap = new HashMap();
            hashMap.put("TYPE", "HOW_TO_HEADER");
            hashMap.put("title", "How to invite friends");
            hashMap.put("background", "#267505");
            items.add(hashMap);

            // Display How-to
            int index = 0;
            // Each step is numbered from one: the first step gets "1.", the second "2.", and so
            // on.
            for (Object howto : eventData.howTo) {
                hashMap = new HashMap();
                hashMap.put("TYPE", "HOW_TO");

                hashMap.put("number", (++index) + ".");
                hashMap.put("title", "" + howto);
                hashMap.put("background", "#267505");

                items.add(hashMap);
            }

            hashMap = new HashMap();
            hashMap.put("TYPE", "TERMS_HEADER");
            hashMap.put("background", "#267505");
            items.add(hashMap);

            // Display Terms
            for (Object term : eventData.terms) {
                hashMap = new HashMap();
                hashMap.put("TYPE", "TERMS");

                hashMap.put("number", "-");
                hashMap.put("title", "" + term);
                hashMap.put("background", "#267505");

                items.add(hashMap);
            }

            DebugLog.debug(DebugLog.callerTag(), "ITEMS :: " + items);
        }

        // This branch only runs for an empty list, so emptyView is shown there and is otherwise
        // left as the layout set it.
        if (items.size() == 0)
            emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);

        adapter.addItems(items);
        // Clearing the recycled pool keeps holders inflated for earlier rows from being reused
        // with the rebuilt data.
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Only tablets are resized: 90% of the window width, or 70% on a large screen at least 1024
     * pixels wide. For example, w = 1280 gives Math.round(1280 * 0.7) = 896, and w = 800 gives
     * 720. Phones keep the layout width, and h is not used.
     */
    private void adjustRefreshWidth(int w, int h) {
        if (MyApplication.isTablet(context)) {
            ViewGroup.LayoutParams params = refreshLayout.getLayoutParams();
            float rate = 0.9f;
            if (MyApplication.isLargeScreen(context) && w >= 1024)
                rate = 0.7f;

            params.width = Math.round(w * rate);

            refreshLayout.setLayoutParams(params);
            refreshLayout.invalidate();
        }
    }

    /**
     * Takes seconds since the epoch. It multiplies by 1000 to get the milliseconds that Calendar
     * expects, then formats the value as a short month and a two-digit day in the device locale.
     */
    private String formatDate(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time * 1000);
        return DateFormat.format("MMM dd", cal).toString();
    }

    /**
     * Empties both the activity list and the adapter list and redraws the empty list, then
     * rebuilds from the same eventData. It is called by the refresh gesture, by an accepted
     * activity result and after a successful invite.
     */
    public void reloadEvent() {
        items.clear();
        adapter.clearItems();
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();

        DebugLog.debug(DebugLog.callerTag(), "OnRefresh..");

        buildItems();

        // Ranking is fetched only for a known user; its result is ignored here.
        if (EventManager.getInstance().getUserId() != null)
            EventManager.getInstance().fetchRanking(null, new EventManager.EventCallback() {
                @Override
                public void onResult(boolean success, String cursor, Object result) {

                }
            });
    }

    /**
     * Inner Classes
     */
    private static class EventAdapter extends RecyclerView.Adapter<EventAdapter.ItemViewHolder> {

        /**
         * Captured from the activity; the constructor casts it to Activity to read the window
         * size, so it must be an Activity.
         */
        private final Context context;
        private final LayoutInflater inflater;
        /**
         * May stay null; every call through it checks for null first.
         */
        ItemListener listener;
        /**
         * The adapter's own list, filled with addItems and emptied with clearItems; the activity's
         * list is separate.
         */
        private final ArrayList<HashMap> items;

        private int mode;
        private int screenWidth, screenHeight;

        /**
         * Reads the window size once at construction, so screenWidth and screenHeight hold the
         * size at that moment.
         */
        public EventAdapter(Context context, int mode, ItemListener listener) {
            if (listener != null)
                this.listener = listener;

            this.context = context;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = new ArrayList<>();

            this.mode = mode;

            // 화면의 폭을 가져온다.
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point windowSize = new Point();
            display.getSize(windowSize);
            screenWidth = windowSize.x;
            screenHeight = windowSize.y;
        }

        /**
         * Runs from onBindViewHolder whenever the last position is bound.
         */
        private void fireLastItemViewed() {
            if (listener != null) {
                DebugLog.debug(DebugLog.callerTag(), "Last Item viewed...... listener called..");
                listener.onLastItemViewed();
            }
        }

        private HashMap getItem(int position) {
            return items.get(position);
        }

        /**
         * Appends rather than replaces; callers clear first when they want a fresh list.
         */
        public void addItems(List<HashMap> _items) {
            this.items.addAll(_items);
        }

        public void clearItems() {
            this.items.clear();
        }

        /**
         * Binds by asking the holder which named views it registered, not by view type. A holder
         * without a given name skips that step, so type 1 and type 6 rows get no data.
         */
        @Override
        public void onBindViewHolder(final ItemViewHolder viewHolder, int position) {
            // For example, with 5 rows the bind of position 4 gives 5 <= 5 and fires the last-item
            // callback; it fires again each time that row is rebound.
            if (getItemCount() <= (position + 1)) {
                DebugLog.debug(DebugLog.callerTag(), "Last Item viewed......");

                fireLastItemViewed();
            }

            final HashMap item = getItem(position);

            if (viewHolder.findView("txt_desc") != null) {
                TextView textView = viewHolder.getView("txt_desc", TextView.class);

                if (item.containsKey("desc"))
                    textView.setText(String.valueOf(item.get("desc")));

                // The prize is highlighted only after the description text is set and not empty.
                if (item.containsKey("prize")) {
                    if (textView.getText().length() > 0) {
                        String text = textView.getText().toString();
                        String prize = String.valueOf(item.get("prize"));
                        int start = text.indexOf(prize);

                        // Highlights the prize only when the description contains it
                        if (start >= 0) {
                            // Only the first occurrence is colored white. For example, text "Win a
                            // Sample today" with prize "Sample" gives start 6, so the span covers
                            // 6 to 12.
                            SpannableString spannableString = new SpannableString(text);
                            spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), start, start + prize.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            textView.setText(spannableString, TextView.BufferType.SPANNABLE);
                        }
                    }
                }
            }
            if (viewHolder.findView("btn_link") != null) {
                // A copy of the row map, so adding the spinner and the action tag leaves the
                // shared row data untouched.
                final HashMap action = new HashMap(item);

                // The spinner travels in the map so the activity can hide it after its
                // asynchronous invite.
                if (viewHolder.findView("progress") != null)
                    action.put("progress", viewHolder.findView("progress"));

                viewHolder.findView("btn_link").setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks after the event has ended do nothing: no spinner and no callback.
                        if (!EventManager.getInstance().isEventEnded()) {
                            if (action.containsKey("progress") && (action.get("progress") instanceof View))
                                (((View) action.get("progress"))).setVisibility(View.VISIBLE);

                            // The activity routes on this tag by checking that it contains "link".
                            action.put("action", "button_link");

                            if (listener != null)
                                listener.onItemSelected(action);
                        }
                    }
                });
            }
            if (viewHolder.findView("txt_number") != null) {
                if (item.containsKey("number"))
                    viewHolder.getView("txt_number", TextView.class).setText(String.valueOf(item.get("number")));
            }
            if (viewHolder.findView("txt_title") != null) {
                if (item.containsKey("title"))
                    viewHolder.getView("txt_title", TextView.class).setText(String.valueOf(item.get("title")));
            }
            // The listener is set again on every bind, so it always refers to the row map of the
            // current position.
            if (viewHolder.findView("btn_check") != null) {
                final ImageButton btnCheck = viewHolder.getView("btn_check", ImageButton.class);
                btnCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the button first, so "checked" carries the new state.
                        btnCheck.setSelected(!btnCheck.isSelected());

                        // A fresh copy on each click, so the action keys never build up in the row
                        // map.
                        HashMap action = new HashMap(item);
                        action.put("action", "button_check");
                        action.put("checked", btnCheck.isSelected());

                        if (listener != null)
                            listener.onItemSelected(action);
                    }
                });
            }
            // Reports a "button_ok" action with the row's data.
            if (viewHolder.findView("btn_ok") != null) {
                viewHolder.findView("btn_ok").setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap action = new HashMap(item);
                        action.put("action", "button_ok");

                        if (listener != null)
                            listener.onItemSelected(action);
                    }
                });
            }
            // The link text goes on the button title from the "link" key; description and
            // image-link rows register this view.
            if (viewHolder.findView("btn_title") != null) {
                if (item.containsKey("link"))
                    viewHolder.getView("btn_title", TextView.class).setText(String.valueOf(item.get("link")));
            }
        }

        /**
         * Inflates one layout per view type and registers its child views under string names for
         * onBindViewHolder to look up. Types 1 and 6 register nothing.
         */
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ItemViewHolder viewHolder;
            View view;

            switch (viewType) {
                case 1:     // Image
                    viewHolder = new ItemViewHolder(inflater.inflate(R.layout.item_event_image, parent, false));
                    break;
                case 2:     // Desc. with link
                    view = inflater.inflate(R.layout.item_event_desc_link, parent, false);
                    viewHolder = new ItemViewHolder(view);
                    viewHolder.putView("txt_desc", view.findViewById(R.id.txt_desc));
                    viewHolder.putView("btn_link", view.findViewById(R.id.btn_link));
                    viewHolder.putView("btn_title", view.findViewById(R.id.btn_title));
                    viewHolder.putView("progress", view.findViewById(R.id.progress));
                    break;
                case 3:     // Image with link
                    view = inflater.inflate(R.layout.item_event_image_link, parent, false);
                    viewHolder = new ItemViewHolder(view);
                    viewHolder.putView("btn_title", view.findViewById(R.id.btn_title));
                    viewHolder.putView("btn_link", view.findViewById(R.id.btn_link));
                    viewHolder.putView("progress", view.findViewById(R.id.progress));
                    break;
                case 4:     // How to header
                    view = inflater.inflate(R.layout.item_event_header, parent, false);
                    viewHolder = new ItemViewHolder(view);
                    viewHolder.putView("txt_title", view.findViewById(R.id.txt_title));
                    break;
                case 5:     // How to
                    view = inflater.inflate(R.layout.item_event_how_to, parent, false);
                    viewHolder = new ItemViewHolder(view);
                    viewHolder.putView("txt_number", view.findViewById(R.id.txt_number));
                    viewHolder.putView("txt_title", view.findViewById(R.id.txt_title));
                    break;
                case 6:     // Terms header
                    viewHolder = new ItemViewHolder(inflater.inflate(R.layout.item_event_terms_header, parent, false));
                    break;
                case 7:     // Terms
                    view = inflater.inflate(R.layout.item_event_terms, parent, false);
                    viewHolder = new ItemViewHolder(view);
                    viewHolder.putView("txt_number", view.findViewById(R.id.txt_number));
                    viewHolder.putView("txt_title", view.findViewById(R.id.txt_title));
                    break;
                case 8:     // CHECK BUTTON
                    view = inflater.inflate(R.layout.item_event_ok_with_checkbox, parent, false);
                    viewHolder = new ItemViewHolder(view);
                    viewHolder.putView("btn_check", view.findViewById(R.id.btn_check));
                    viewHolder.putView("btn_ok", view.findViewById(R.id.btn_ok));
                    viewHolder.putView("btn_title", view.findViewById(R.id.btn_title));
                    break;
                // Type 0, which getItemViewType returns for a missing or unknown TYPE, falls back
                // to the image layout.
                case 0:
                default:    // 나머지...
                    viewHolder = new ItemViewHolder(inflater.inflate(R.layout.item_event_image, parent, false));
            }

            return viewHolder;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Maps the row's "TYPE" string to the number that onCreateViewHolder switches on; a
         * missing key or an unlisted value stays 0.
         */
        @Override
        public int getItemViewType(int position) {
            int type = 0;

            HashMap item = getItem(position);

            if (item.containsKey("TYPE"))
                switch (String.valueOf(item.get("TYPE"))) {
                    case "IMAGE":
                        type = 1;
                        break;
                    case "DESC_LINK":
                        type = 2;
                        break;
                    case "HOW_TO_HEADER":
                        type = 4;
                        break;
                    case "HOW_TO":
                        type = 5;
                        break;
                    case "TERMS_HEADER":
                        type = 6;
                        break;
                    case "TERMS":
                        type = 7;
                        break;
                    case "IMAGE_LINK":
                        type = 3;
                        break;
                    case "CHECK_BUTTON":
                        type = 8;
                        break;
                }

            return type;
        }


        /**
         * Stores a row's child views by name so binding can test for a view's presence instead of
         * its view type.
         */
        public static class ItemViewHolder extends RecyclerView.ViewHolder {
            /**
             * Filled once in onCreateViewHolder and kept when the holder is reused for another
             * position.
             */
            private Hashtable<String, View> views = new Hashtable();

            public ItemViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * Returns null for a name that was never registered; onBindViewHolder relies on this
             * to skip steps.
             */
            public View findView(String id) {
                return views.get(id);
            }

            /**
             * Class.cast throws ClassCastException if the registered view is not of the asked
             * type, and passes null through.
             */
            public <T> T getView(String id, Class<T> type) {
                return type.cast(findView(id));
            }

            public void putView(String id, View view) {
                views.put(id, view);
            }
        }

        /**
         * The activity implements this: item selections carry a copy of a row map with an "action"
         * key, and last-item events carry no data.
         */
        public interface ItemListener {
            void onLastItemViewed();

            void onItemSelected(Object data);
        }
    }
}
