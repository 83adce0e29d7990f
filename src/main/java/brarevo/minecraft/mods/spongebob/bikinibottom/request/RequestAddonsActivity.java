/*
 * Shows a paged, sortable and searchable list of add-on requests, fetched from ApiClient on
 * background threads and rendered by the inner RequestAddonsAdapter. loadAddons builds the query
 * from searchQuery, sortOrder and the current row count, and handleResponse posts the new rows to
 * the main-thread handler. The loading and endReached flags gate every fetch, and reloadAddons and
 * performSearch reset them before fetching again. Likes are toggled per row through
 * VoteClickListener, which updates the row's map in place once the server replies. Rows opened in
 * the detail screen are swapped back in by id when that screen returns RESULT_OK.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.reviews.AdHelper;
import app.consent.JsonUtils;
import app.reviews.Messages;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import brarevo.minecraft.mods.spongebob.bikinibottom.R;
import brarevo.minecraft.mods.spongebob.bikinibottom.ApiClient;
import app.consent.AnalyticsTracker;
import app.consent.DebugLog;

public class RequestAddonsActivity extends Activity {

	private final int pageSize = 30;

	public Context context;
	public View searchForm, sortForm;
	public EditText searchInput;
	public View emptyView;
	public ListView listView;
	public RequestAddonsAdapter adapter;
	public boolean loading, endReached;
	public String searchQuery;
	public Handler handler;
	public ProgressDialog progressDialog;

	/**
	 * Waits one second, then runs the reload between turning the indicator on and off.
	 * reloadAddons only starts a background request and returns at once, so the swipe indicator is
	 * cleared right away and the progress dialog covers the actual load.
	 */
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			swipeRefresh.postDelayed(new Runnable() {

				@Override
				public void run() {
					swipeRefresh.setRefreshing(true);
					reloadAddons();
					swipeRefresh.setRefreshing(false);
				}
			}, 1000);
		}
	};

	public SwipeRefreshLayout swipeRefresh;

	private SharedPreferences prefs;

	private void initViews() {
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// With no valid session the button does nothing, so the request form opens only for a
		// signed-in user.
		findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!ApiClient.getInstance().isSessionValid()) {
					return;
				}
				openRequestForm();
			}
		});

		((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.request_addons));
		// initialize views
		searchForm = findViewById(R.id.layout_search_form);
		searchInput = findViewById(R.id.etxt_search);
		sortForm = findViewById(R.id.layout_sort_form);
		searchForm.setVisibility(View.GONE);

		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			// perform search if keyboard pressed
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
					// An empty query is ignored, but the search action still returns true, so the
					// keyboard action counts as handled either way.
					if (searchInput.getText().length() > 0) {
						searchQuery = searchInput.getText().toString();
						performSearch();
					}
					return true;
				default:
					return false;
				}
			}
		});

		findViewById(R.id.btn_search_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchInput.setText("");
				searchQuery = null;
				searchForm.setVisibility(View.GONE);
				sortForm.setVisibility(View.VISIBLE);
				AdHelper.hideKeyboard((Activity) context);
			}
		});

		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The first tap only reveals the search field and forces the keyboard open. A
				// later tap searches if text was typed, or closes the form and clears the query if
				// the field is empty.
				if (searchForm.getVisibility() == View.GONE) {
					searchForm.setVisibility(View.VISIBLE);
					sortForm.setVisibility(View.GONE);

					searchInput.requestFocus();
					((InputMethodManager) RequestAddonsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(
							searchInput.getApplicationWindowToken(),
							InputMethodManager.SHOW_FORCED, 0);
				} else {
					if (searchInput.getText().length() > 0) {
						searchQuery = searchInput.getText().toString();
						performSearch();
					} else {
						searchQuery = null;
						searchForm.setVisibility(View.GONE);
						sortForm.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		listView = findViewById(R.id.list_addons);
		adapter = new RequestAddonsAdapter(context);
		listView.setAdapter(adapter);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Nothing happens while no row is attached, so an empty list never triggers paging
				// from scroll.
				if (absListView.getChildAt(0) != null) {
					// Pull-to-refresh is enabled only when the first row is fully at the top, so a
					// downward swipe in the middle of the list scrolls instead of reloading.
					swipeRefresh.setEnabled(firstVisibleItem == 0 && absListView.getChildAt(0).getTop() >= 0);
					// Prefetches once the last visible row reaches 80% of the loaded rows. For
					// example, with 30 rows, first visible 15 and 10 visible, 25 >= 24 and the
					// next page is requested. loadAddons' own guards stop repeated calls during
					// the load.
					if (firstVisibleItem + visibleItemCount >= (int) (totalItemCount * 0.8f)) {
						if (!endReached) {
							loadAddons();
						}
					}
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				try {
					// The row map travels as a Serializable extra, and request code 1000 routes
					// the edited copy back to onActivityResult.
					HashMap requestData = (HashMap) listView.getAdapter().getItem(position);

					Intent intent = new Intent(context, RequestAddonsDetailActivity.class);
					intent.putExtra("ITEM", requestData);

					startActivityForResult(intent, 1000);
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
			}
		});

		swipeRefresh = findViewById(R.id.refresh);
		swipeRefresh.setOnRefreshListener(refreshListener);
		swipeRefresh.setColorSchemeResources(R.color.colorAccent);

		emptyView = findViewById(R.id.txt_empty);
		emptyView.setVisibility(View.GONE);

		setupFilter();
	}

	private Spinner filterSpinner;
	public String sortOrder;
	public String[] filterLabels;

	/**
	 * Signed-in users get two extra choices, so the label array has two or four entries and
	 * spinner positions map to sort keys by index. Each call resets sortOrder to "latest" and
	 * selects position 0.
	 */
	private void setupFilter() {
		if (!ApiClient.getInstance().isSessionValid()) {
			filterLabels = new String[] { getString(R.string.filter_request_addon_latest), getString(R.string.filter_request_addon_most_liked) };
		} else {
			filterLabels = new String[] { getString(R.string.filter_request_addon_latest), getString(R.string.filter_request_addon_most_liked), getString(R.string.filter_request_addon_by_me), getString(R.string.filter_request_addon_liked) };
		}

		if (filterSpinner == null)
			filterSpinner = findViewById(R.id.dd_filter);

		sortOrder = "latest";

		filterSpinner.setAdapter(new ArrayAdapter(context, R.layout.item_ddl_text, filterLabels));
		filterSpinner.setSelection(0);

		filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					sortOrder = "latest";
				} else if (position == 1) {
					sortOrder = "mostliked";
				} else if (position == 2) {
					sortOrder = "byme";
				} else if (position == 3) {
					sortOrder = "liked";
				}

				DebugLog.debug(DebugLog.callerTag(), "Selected... " + filterLabels[position] + " :: " + sortOrder);

				// Changing the sort clears any active search query, because reloadAddons resets
				// searchQuery.
				reloadAddons();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Returns at once while a fetch is running or after an empty page. Otherwise it sends "q" only
	 * for a non-empty query, "sort" for the chosen order, and "start" as the number of rows
	 * already shown. For example, after 60 rows the next request asks from offset 60, while the
	 * first page sends no offset.
	 */
	public void loadAddons() {

		if (endReached || loading)
			return;

		final HashMap params = new HashMap();

		if (searchQuery != null && searchQuery.length() > 0) {
			params.put("q", searchQuery);
		}

		if (adapter.getCount() > 0)
			params.put("start", adapter.getCount());

		if (sortOrder != null && sortOrder.length() > 0)
			params.put("sort", sortOrder);

		// Set before the thread starts, so scroll callbacks arriving during the request cannot
		// start a second fetch.
		loading = true;
		showProgress();

		new Thread() {
			@Override
			public void run() {
				ApiClient.getInstance().fetchRequests(params, new ApiClient.ResponseCallback() {

					@Override
					public void onResult(boolean success, String cursor, final Object data) {
						if (!success) {
							dismissProgress();
							loading = false;
							// On failure the data is expected to be a JSONObject describing the
							// error. The toast is posted, as this runs on the request thread.
							handler.post(new Runnable() {
								@Override
								public void run() {
									Messages.showJsonError(context, (JSONObject) data);
								}
							});
							return;
						}

						// On success, clearing the loading flag is left to handleResponse, which
						// does it on the main thread together with the new rows.
						handleResponse(data);
					}
				});
			}
		}.start();
	}

	public void openRequestForm() {
		Intent intent = new Intent(context, RequestAddonsFormActivity.class);
		startActivity(intent);

		// The event's property map is built by parsing a small JSON literal with Gson.
		AnalyticsTracker.getInstance().logCustomEvent("Open Request Addons Form", new Gson().fromJson("{'from':'new'}", Map.class));
	}

	/**
	 * Posted to the main thread, so it may be called from request threads. A dialog is created if
	 * none exists yet, so the dismiss call never runs on null. An IllegalArgumentException from
	 * the dialog is printed and ignored.
	 */
	public void dismissProgress() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {

					if (progressDialog == null) {
						progressDialog = new ProgressDialog(context, R.style.MyTheme);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setCancelable(false);
					}
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Drops all rows, the search query and the end marker, so the next fetch starts with no
	 * offset. If a fetch is already running, the rows are still cleared but loadAddons returns
	 * without a new request.
	 */
	public void reloadAddons() {
		adapter.clearItems();
		adapter.notifyDataSetChanged();
		searchQuery = null;
		endReached = false;
		loadAddons();
	}

	/**
	 * Only a JSONArray response adds rows: it is converted with JsonUtils, and non-map or
	 * empty-map entries are skipped. Anything else adds nothing, but still clears the loading flag
	 * and updates the empty state.
	 */
	public void handleResponse(Object response) {
		final java.util.ArrayList<HashMap> datas = new java.util.ArrayList<>();

		if (response instanceof JSONArray) {
			try {
				List results = JsonUtils.jsonArrayToList((JSONArray) response);

				for (Object result : results) {
					if (result instanceof HashMap) {
						if (!((HashMap) result).isEmpty())
							datas.add((HashMap) result);
					}
				}

				DebugLog.debug(DebugLog.callerTag(), "datas ::: " + datas.size());

				// The end is marked only when the server returns zero entries, not when a page is
				// short. So the last page is followed by one more request that comes back empty.
				if (results.size() == 0)
					endReached = true;
			} catch (JSONException e) {
				// The conversion throws before the loop, so a parse failure leaves the batch
				// empty.
				e.printStackTrace();
			}
		}

		dismissProgress();

		// Adapter changes are posted to the main looper because this runs inside the API callback,
		// and list data may only change on the UI thread. loading is cleared with them, as the
		// next page starts at the row count.
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.addItems(datas);
				adapter.notifyDataSetChanged();
				loading = false;

				showEmptyState(adapter.getCount() == 0);
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(brarevo.minecraft.mods.spongebob.bikinibottom.R.anim.slide_in_from_left, brarevo.minecraft.mods.spongebob.bikinibottom.R.anim.slide_out_to_right);
	}

	/**
	 * Uses the searchQuery already set by the caller and keeps the current sortOrder. The rows are
	 * cleared so the results start from offset zero.
	 */
	public void performSearch() {

		AdHelper.hideKeyboard(this);

		searchInput.clearFocus();

		adapter.clearItems();
		adapter.notifyDataSetChanged();

		endReached = false;

		loadAddons();
	}

	/**
	 * Posted to the main thread; the view is looked up again if the field is null, and its text is
	 * set each time.
	 */
	public void showEmptyState(final boolean visible) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {

					if (emptyView == null) {
						emptyView = findViewById(R.id.txt_empty);
					}

					((TextView) emptyView).setText(getString(R.string.addons_empty_requests));

					if (visible) {
						emptyView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.GONE);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Uses the same lazily created dialog as dismissProgress, so show and dismiss act on one
	 * shared instance.
	 */
	public void showProgress() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {

					if (progressDialog == null) {
						progressDialog = new ProgressDialog(context, R.style.MyTheme);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setCancelable(false);
					}
					progressDialog.show();

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DebugLog.logWarningText(DebugLog.callerTag(), "Activity Result : " + requestCode + ", " + resultCode + ", " + data);

		// Request code 999 is not started anywhere in this class. On RESULT_OK with a valid
		// session, the filter is rebuilt so the four signed-in options appear, and then the
		// request form opens.
		if (requestCode == 999) {
			if (resultCode == Activity.RESULT_OK && ApiClient.getInstance().isSessionValid()) {
				setupFilter();

				openRequestForm();
			}
		} else if (requestCode == 1000) { // from detail
			if (resultCode == Activity.RESULT_OK && data != null) {
				// The returned map replaces the row with the same id, so likes or status changed
				// in the detail screen show up without a reload.
				adapter.replaceItem((HashMap) data.getSerializableExtra("ITEM"));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(brarevo.minecraft.mods.spongebob.bikinibottom.R.anim.slide_in_from_right, brarevo.minecraft.mods.spongebob.bikinibottom.R.anim.slide_out_to_left);
		setContentView(R.layout.activity_request_addons);
		// Must be set before initViews, because the adapter and the spinner adapter are built from
		// this context.
		context = this;

		// The handler is bound to the main looper before any fetch, because showProgress and
		// handleResponse post through it.
		handler = new Handler(getMainLooper());

		prefs = getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);

		initViews();
		AnalyticsTracker.getInstance().logCustomEvent("Open Request Addons List", null);

		loadAddons();
	}

	@Override
	public void onDestroy() {
		// A dialog still showing when the activity is destroyed is dismissed here.
		if (progressDialog != null) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Holds the fetched request maps in display order. Rows are only added, cleared or replaced by
	 * id, and callers must call notifyDataSetChanged after addItems or clearItems.
	 */
	class RequestAddonsAdapter extends BaseAdapter {

		public final Context context;
		private final LayoutInflater inflater;
		private final java.util.ArrayList<HashMap> items;

		/**
		 * Resolved once from resources, so getView only applies ready color ints.
		 */
		private final int likedColor, defaultLikedColor, responseColor, requestingColor;


		public RequestAddonsAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			items = new java.util.ArrayList<>();

			likedColor = ContextCompat.getColor(context, R.color.liked_color);
			defaultLikedColor = ContextCompat.getColor(context, R.color.default_liked_color);
			responseColor = ContextCompat.getColor(context, R.color.request_response);
			requestingColor = ContextCompat.getColor(context, R.color.request_requesting);
		}

		public void addItems(java.util.ArrayList<HashMap> items) {
			this.items.addAll(items);
		}

		public void clearItems() {
			this.items.clear();
		}

		@Override
		public HashMap getItem(int position) {
			return items.get(position);
		}

		/**
		 * Iterates over a copy, so the live list can be changed inside the loop. Ids are compared
		 * as strings, so a numeric 7 and a string "7" match. The first match is swapped at the
		 * same index, for example index 3 stays at 3. With no match the list is unchanged, but the
		 * adapter is still notified.
		 */
		public void replaceItem(HashMap item) {
			ArrayList<HashMap> currentItems = new java.util.ArrayList<>();
			currentItems.addAll(this.items);

			for (HashMap currentItem : currentItems) {
				if (currentItem.get("id").toString().contentEquals(item.get("id").toString())) {
					int index = this.items.indexOf(currentItem);

					this.items.remove(currentItem);
					this.items.add(index, item);

					break;
				}
			}

			notifyDataSetChanged();
		}


		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// New rows cache their child views by name in a ViewHolder kept as the tag. Every
			// field below is set on both branches, because recycled rows keep their old content.
			if (convertView == null) {
				// Create a new view into the list.
				ViewHolder viewHolder = new ViewHolder();
				View rowView = inflater.inflate(R.layout.item_request_form, parent, false);
				viewHolder.putView("txt_addon_category", rowView.findViewById(R.id.txt_addon_category));
				viewHolder.putView("txt_status", rowView.findViewById(R.id.txt_status));
				viewHolder.putView("txt_title", rowView.findViewById(R.id.txt_title));
				viewHolder.putView("txt_desc", rowView.findViewById(R.id.txt_desc));
				viewHolder.putView("btn_vote", rowView.findViewById(R.id.btn_vote));
				viewHolder.putView("img_like_vote", rowView.findViewById(R.id.img_like_vote));
				viewHolder.putView("txt_like_vote", rowView.findViewById(R.id.txt_like_vote));
				viewHolder.putView("img_profile", rowView.findViewById(R.id.img_profile));
				viewHolder.putView("txt_username", rowView.findViewById(R.id.txt_username));
				viewHolder.putView("txt_datetime", rowView.findViewById(R.id.txt_datetime));

				convertView = rowView;

				convertView.setTag(viewHolder);
			} else {
				// View reused
			}

			HashMap item = getItem(position);

			DebugLog.debug(DebugLog.callerTag(), "ITEM].. " + position + " : " + item);

			ViewHolder viewHolder = (ViewHolder) convertView.getTag();

			final boolean useCategory = item.containsKey("category");

			TextView txt_category = viewHolder.getTypedView("txt_addon_category", TextView.class);
			if (useCategory) {
				txt_category.setText(AdHelper.formatCategory(String.valueOf(item.get("category"))));
				txt_category.setVisibility(View.VISIBLE);
			} else {
				txt_category.setVisibility(View.GONE);
			}


			String statusText;
			int statusBgColor;

			// The server color is a hex string without the leading '#', so "ff0000" becomes
			// "#ff0000" before parsing. Without a color the label falls back to responseColor, and
			// without a status map the row shows "Requesting".
			if (item.containsKey("status") && ((Map) item.get("status")).containsKey("label")) {
				statusText = (String) ((Map) item.get("status")).get("label");
				statusBgColor = responseColor;
				if (((Map) item.get("status")).containsKey("color"))
					statusBgColor = Color.parseColor("#" + (String) ((Map) item.get("status")).get("color"));

				viewHolder.getTypedView("txt_status", TextView.class).setBackgroundColor(statusBgColor);
				viewHolder.getTypedView("txt_status", TextView.class).setText(AdHelper.formatStatus(String.valueOf(statusText)));
			} else {
				viewHolder.getTypedView("txt_status", TextView.class).setBackgroundColor(requestingColor);
				viewHolder.getTypedView("txt_status", TextView.class).setText("Requesting");
			}

			if (item.containsKey("title")) {
				viewHolder.getTypedView("txt_title", TextView.class).setText(String.valueOf(item.get("title")));
			} else {
				viewHolder.getTypedView("txt_title", TextView.class).setText("");
			}

			if (item.containsKey("description")) {
				viewHolder.getTypedView("txt_desc", TextView.class).setText(String.valueOf(item.get("description")));
			} else {
				viewHolder.getTypedView("txt_desc", TextView.class).setText("");
			}

			if (item.containsKey("likes") && ((Map) item.get("likes")).containsKey("count")) {
				viewHolder.getTypedView("txt_like_vote", TextView.class).setText(AdHelper.formatCount((Integer) ((Map) item.get("likes")).get("count"), true));
			} else {
				viewHolder.getTypedView("txt_like_vote", TextView.class).setText("0");
			}

			// The like count text and the heart icon are both tinted, and setSelected lets a
			// state-based drawable show the liked state as well.
			if (item.containsKey("liked_by_me") && (Boolean) item.get("liked_by_me") == true) {
				viewHolder.getTypedView("txt_like_vote", TextView.class).setTextColor(likedColor);
				viewHolder.getTypedView("img_like_vote", ImageView.class).setSelected(true);
				viewHolder.getTypedView("img_like_vote", ImageView.class).setColorFilter(new PorterDuffColorFilter(likedColor, PorterDuff.Mode.SRC_ATOP));
			} else {
				viewHolder.getTypedView("txt_like_vote", TextView.class).setTextColor(defaultLikedColor);
				viewHolder.getTypedView("img_like_vote", ImageView.class).setSelected(false);
				viewHolder.getTypedView("img_like_vote", ImageView.class).setColorFilter(new PorterDuffColorFilter(defaultLikedColor, PorterDuff.Mode.SRC_ATOP));
			}

			// All rows share one listener, and the tag carries the row position so the listener
			// can find the item in getItem.
			viewHolder.findView("btn_vote").setOnClickListener(voteClickListener);
			viewHolder.findView("btn_vote").setTag(position);

			if (item.containsKey("time")) {
				// Defaults to the current time in whole seconds when the value has an unhandled
				// numeric type. The value is treated as seconds and cast to long before being
				// multiplied by 1000 into milliseconds, so any fraction of a second is dropped.
				double time = System.currentTimeMillis() / 1000;

				if (item.get("time") instanceof Integer) {
					time = (Integer) item.get("time");
				} else if (item.get("time") instanceof Double) {
					time = (Double) item.get("time");
				} else if (item.get("time") instanceof Long) {
					time = (Long) item.get("time");
				} else if (item.get("time") instanceof Float) {
					time = (Float) item.get("time");
				}

				viewHolder.getTypedView("txt_datetime", TextView.class).setText(AdHelper.formatDateTime((long) time * 1000));
				viewHolder.findView("txt_datetime").setVisibility(View.VISIBLE);
			} else {
				viewHolder.findView("txt_datetime").setVisibility(View.GONE);
			}

			// Cleared first, so a reused row does not keep the previous row's user.
			viewHolder.getTypedView("img_profile", SimpleDraweeView.class).setImageURI((String) null);
			viewHolder.getTypedView("txt_username", TextView.class).setText("");
			if (item.containsKey("user")) {

				HashMap user = (HashMap) item.get("user");

				if (user.containsKey("profile_picture") && ((Map) user.get("profile_picture")).containsKey("url")) {
					viewHolder.getTypedView("img_profile", SimpleDraweeView.class).setImageURI((String) ((Map) user.get("profile_picture")).get("url"));
				}

				if (user.containsKey("username")) {
					viewHolder.getTypedView("txt_username", TextView.class).setText(String.valueOf(user.get("username")));
				}
			}

			return convertView;
		}

		private View.OnClickListener voteClickListener = new VoteClickListener();

		/**
		 * Sends the opposite of the row's current like state; a row without an id is ignored and
		 * shows no progress.
		 */
		class VoteClickListener implements View.OnClickListener {
			@Override
			public void onClick(View view) {
				final HashMap item = getItem((Integer) view.getTag());
				final boolean liked = item.containsKey("liked_by_me") && (Boolean) item.get("liked_by_me") == true;

				final String id;

				if (item.containsKey("id")) {
					id = String.valueOf(item.get("id"));
				} else {
					id = null;
				}

				if (id != null) {
					showProgress();

					new VoteThread(id, liked, item).start();
				}
			}

			/**
			 * Runs the like request off the main thread, capturing the id, the prior state and the
			 * row map itself, so the result updates that map even if rows move.
			 */
			class VoteThread extends Thread {

				final boolean liked;
				final String id;
				final HashMap item;

				VoteThread(String id, boolean liked, HashMap item) {
					this.id = id;
					this.liked = liked;
					this.item = item;
				}

				@Override
				public void run() {
					ApiClient.getInstance().likeRequest(id, !liked, new VoteCallback());
				}

				/**
				 * The API callback may run off the main thread, so the result is posted to the
				 * handler before it touches the adapter.
				 */
				class VoteCallback implements ApiClient.ResponseCallback {

					@Override
					public void onResult(final boolean success, String cursor, final Object response) {
						handler.post(new VoteResultRunnable(success, response));
					}

					class VoteResultRunnable implements Runnable {

						final boolean success;
						final Object response;

						VoteResultRunnable(boolean success, Object response) {
							this.success = success;
							this.response = response;
						}

						@Override
						public void run() {
							if (!success) {
								Messages.showJsonError(context, (JSONObject) response);
							} else {
								// The map is updated locally rather than reloaded. Unliking
								// removes the flag and lowers the count, for example 5 to 4.
								// Liking sets the flag and either raises the count, for example 4
								// to 5, or creates a likes map with count 1.
								if (liked) {
									item.remove("liked_by_me");

									if (item.containsKey("likes")) {
										HashMap itemlikes = (HashMap) item.get("likes");
										itemlikes.put("count", (Integer) itemlikes.get("count") - 1);

										item.put("likes", itemlikes);
									}
								} else {
									item.put("liked_by_me", Boolean.TRUE);

									HashMap itemlikes = null;
									if (!item.containsKey("likes")) {
										itemlikes = new HashMap();
										itemlikes.put("count", 1);
									} else {
										itemlikes = (HashMap) item.get("likes");
										itemlikes.put("count", (Integer) itemlikes.get("count") + 1);
									}

									item.put("likes", itemlikes);
								}

								// Re-inserts the same map by id and notifies the adapter so the
								// row redraws. The progress dialog is dismissed after both success
								// and failure.
								replaceItem(item);

								DebugLog.debug(DebugLog.callerTag(), "RESULT :: " + response + " :: " + item);
							}

							dismissProgress();
						}

					}
				}

			}
		}

		/**
		 * Maps view names to the child views of one row. getTypedView casts with Class.cast, so
		 * asking for the wrong type throws ClassCastException, and an unknown key returns null.
		 */
		private class ViewHolder {
			private Hashtable<String, View> views;

			ViewHolder() {
				views = new Hashtable<>();
			}

			public View findView(String key) {
				return views.get(key);
			}

			public <T> T getTypedView(String key, Class<T> type) {
				return type.cast(findView(key));
			}

			public void putView(String key, View view) {
				views.put(key, view);
			}
		}
	}
}
