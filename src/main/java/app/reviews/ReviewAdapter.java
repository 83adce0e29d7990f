/*
 * Backs a list of long reviews and renders one row for each HashMap. Each map holds a "user" map
 * and may hold "rate", "time", "text" and "response" entries. getView inflates a row once, caches
 * its subviews in a ViewHolder stored as the row's tag, and then rebinds every field on each call,
 * because rows are reused. Once layout has measured the review text, it collapses to a fixed
 * number of lines with a "more" button. setSelectedPosition picks the single row whose developer
 * response fields are filled and triggers a rebind of all rows.
 */
package app.reviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import app.consent.ValueConverter;
import brarevo.minecraft.mods.spongebob.bikinibottom.R;

public class ReviewAdapter extends BaseAdapter {
    // Lines shown before a long review is collapsed behind the "more" button
    private static final int FIXED_LINE = 5;

    private final LayoutInflater inflater;
    /**
     * Raw maps in display order; a map's position in this list is also its row id.
     */
    private final ArrayList<HashMap> items;
    private final Context context;
    /**
     * -1 means no row is selected; only the row at this position gets the developer response
     * details bound.
     */
    private int selectedPosition = -1;

    /**
     * Neither this method nor clearItems calls notifyDataSetChanged, so the list redraws only when
     * the caller does or when setSelectedPosition runs.
     */
    public void addItems(List<HashMap> items) {
        this.items.addAll(items);
    }

    public void clearItems() {
        this.items.clear();
    }

    @Override
    public HashMap getItem(int position) {
        return items.get(position);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Views are looked up by the string keys used in getView. getViewAs returns null for an
     * unknown key and throws ClassCastException if the stored view is of another type.
     */
    private static class ViewHolder {
        private Hashtable<String, View> views = new Hashtable<>();

        public View getView(String key) {
            return views.get(key);
        }

        public <T> T getViewAs(String key, Class<T> type) {
            final View view = getView(key);
            return type.cast(view);
        }

        public void putView(String name, View view) {
            this.views.put(name, view);
        }
    }

    public ReviewAdapter(final Context context) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList();
    }

    public int getCount() {
        return items.size();
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View rootView = convertView;

        // Only fresh rows are inflated and searched with findViewById; a recycled convertView
        // already carries its holder in the tag.
        if (rootView == null) {
            final ViewHolder mViewHolder = new ViewHolder();
            rootView = inflater.inflate(R.layout.item_long_review, parent, false);

            mViewHolder.putView("img_profile", rootView.findViewById(R.id.img_profile));
            mViewHolder.putView("txt_username", rootView.findViewById(R.id.txt_username));
            mViewHolder.putView("txt_review", rootView.findViewById(R.id.txt_review_desc));
            mViewHolder.putView("btn_review_more", rootView.findViewById(R.id.btn_review_desc_more));
            mViewHolder.putView("txt_date", rootView.findViewById(R.id.txt_time));

            mViewHolder.putView("img_rate_1", rootView.findViewById(R.id.img_review_1));
            mViewHolder.putView("img_rate_2", rootView.findViewById(R.id.img_review_2));
            mViewHolder.putView("img_rate_3", rootView.findViewById(R.id.img_review_3));
            mViewHolder.putView("img_rate_4", rootView.findViewById(R.id.img_review_4));
            mViewHolder.putView("img_rate_5", rootView.findViewById(R.id.img_review_5));

            mViewHolder.putView("developer_response", rootView.findViewById(R.id.developer_response));

            mViewHolder.putView("img_profile_developer", rootView.findViewById(R.id.img_profile_developer));
            mViewHolder.putView("txt_username_developer", rootView.findViewById(R.id.txt_username_developer));
            mViewHolder.putView("txt_review_desc_developer", rootView.findViewById(R.id.txt_review_desc_developer));
            mViewHolder.putView("txt_time_developer", rootView.findViewById(R.id.txt_time_developer));

            mViewHolder.putView("developer_response_input", rootView.findViewById(R.id.developer_response_input));
            rootView.setTag(mViewHolder);
        }

        HashMap item = getItem(position);
        ViewHolder mHolder = (ViewHolder) rootView.getTag();

        // Every item needs a "user" map; the profile picture and username inside it are optional.
        Map user = (Map) item.get("user");

        Map profilePicture = (Map) user.get("profile_picture");
        // Set on every row, so a reused row drops the previous reviewer's picture.
        mHolder.getViewAs("img_profile", SimpleDraweeView.class).setImageURI(profilePicture != null && profilePicture.containsKey("url") ? profilePicture.get("url").toString() : null);

        String username = null;

        if (user.containsKey("username")) {
            username = user.get("username").toString();
        }

        // Reset to "Unknown" first, so a recycled row never keeps another user's name.
        mHolder.getViewAs("txt_username", TextView.class).setText("Unknown");

        if (username != null) {
            mHolder.getViewAs("txt_username", TextView.class).setText(username);
        }

        // A missing rate shows five stars. The value is cast to Double, and 3.9 truncates to 3
        // stars.
        int star = 5;

        if (item.containsKey("rate")) {
            star = (int) (double) item.get("rate");
        }

        setRatingStars(mHolder, star);

        int time = 0;

        if (item.containsKey("time")) {
            // Seconds, as an Integer or, like the rate, a Double. Multiplying by 1000L happens
            // in long, so 86,400 s becomes 86,400,000 ms without int overflow.
            time = ValueConverter.toInt(item.get("time"));
        }

        // A missing time passes 0 ms to the formatter.
        String date = AdHelper.formatTimestamp(context, time * 1000L);

        mHolder.getViewAs("txt_date", TextView.class).setText(date);

        String text = null;

        if (item.containsKey("text")) {
            text = item.get("text").toString();
        }

        // Placeholder, so a reused row does not show the previous review when this item has no
        // text.
        mHolder.getViewAs("txt_review", TextView.class).setText("Loading");

        if (text != null) {
            final TextView reviewView = mHolder.getViewAs("txt_review", TextView.class);
            // A row reused for another review starts unmeasured and uncollapsed.
            if (rootView.getTag(R.id.txt_review_desc) != item) {
                rootView.setTag(R.id.txt_review_desc, item);
                reviewView.setTag(null);
                reviewView.setMaxLines(Integer.MAX_VALUE);
            }
            reviewView.setText(text);
            if(mHolder.getView("btn_review_more") != null) {
                final View moreButton = mHolder.getView("btn_review_more");
                moreButton.setVisibility(View.GONE);
                // Posted so the check runs after the text is laid out, since getLineCount only
                // reflects the wrapped lines once layout has happened.
                reviewView.post(new Runnable() {
                    @Override
                    public void run() {
                        int lineCount = reviewView.getLineCount();
                        // The tag holds the collapse state: null means not yet measured,
                        // true means collapsed with the button shown, false means expanded
                        // or short. The tag lives on the view and is cleared above when the
                        // row shows another review.
                        Object isEllipsized = reviewView.getTag();
                        if (isEllipsized == null) {
                            // For example, 8 lines are cut to 5 and the button is shown. Exactly 5
                            // lines are capped too, but get no button and fall through to hide it.
                            if (lineCount >= FIXED_LINE && reviewView.getMaxLines() == Integer.MAX_VALUE) {
                                reviewView.setMaxLines(FIXED_LINE);
                                if (lineCount > FIXED_LINE) {
                                    reviewView.setTag(true);
                                    moreButton.setVisibility(View.VISIBLE);
                                    moreButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Marks the text as expanded, so later rebinds of the
                                            // same item keep the full text and show no button.
                                            reviewView.setTag(false);
                                            reviewView.setMaxLines(Integer.MAX_VALUE);
                                            moreButton.setVisibility(View.GONE);
                                        }
                                    });
                                    return;
                                }
                                reviewView.setTag(false);
                            } else {
                                // Short text or lines already limited: no "more" button
                                reviewView.setTag(false);
                                moreButton.setVisibility(View.GONE);
                                return;
                            }
                        } else if ((boolean) reviewView.getTag()) {
                            moreButton.setVisibility(View.VISIBLE);
                            return;
                        }
                        moreButton.setVisibility(View.GONE);
                    }
                });
            }
        }

        Map developerReviewResponse = null;

        // For any row that is not selected, the visibility set here is overridden below.
        if (item.containsKey("response")) {
            mHolder.getView("developer_response").setVisibility(View.VISIBLE);
            developerReviewResponse = (Map) item.get("response");
        } else {
            mHolder.getView("developer_response").setVisibility(View.GONE);
        }

        // Unselected rows hide the response panel and the input. The input is cleared first, so a
        // recycled row holds no old text, and then pre-filled with any existing response text with
        // the cursor at its end.
        if(position != selectedPosition) {

            mHolder.getView("developer_response").setVisibility(View.GONE);
            mHolder.getView("developer_response_input").setVisibility(View.GONE);
            mHolder.getViewAs("developer_response_input", EditText.class).setText(null);
            if(developerReviewResponse != null && developerReviewResponse.containsKey("text")) {
                String devResponse = String.valueOf(developerReviewResponse.get("text"));
                mHolder.getViewAs("developer_response_input", EditText.class).setText(devResponse);
                mHolder.getViewAs("developer_response_input", EditText.class).setSelection(devResponse.length());
            }
        } else {
            // The selected row shows the response panel only when the item has a response, and
            // fills the picture, name, text and time from it.
            mHolder.getView("developer_response_input").setVisibility(View.GONE);
            if(developerReviewResponse != null) {
                Map developerRespUser = (Map)developerReviewResponse.get("user");
                if(developerRespUser != null) {
                    if(developerRespUser.containsKey("profile_picture")) {
                        if(developerRespUser.get("profile_picture") != null && ((Map)developerRespUser.get("profile_picture")).containsKey("url")) {
                            mHolder.getViewAs("img_profile_developer", SimpleDraweeView.class).setImageURI(String.valueOf(((Map)developerRespUser.get("profile_picture")).get("url")));
                        }
                    }
                    if(developerRespUser.containsKey("username")) {
                        mHolder.getViewAs("txt_username_developer", TextView.class).setText(String.valueOf(developerRespUser.get("username")));
                    }
                }
                // Runs after the username, so a title replaces it: a title of "Support" shows
                // "Support Response".
                if(developerReviewResponse.containsKey("title")) mHolder.getViewAs("txt_username_developer", TextView.class).setText(developerReviewResponse.get("title") + " Response");
                if(developerReviewResponse.containsKey("text")) mHolder.getViewAs("txt_review_desc_developer", TextView.class).setText(String.valueOf(developerReviewResponse.get("text")));
                // "updated" is converted to long before the multiply, so 1,600,000,000 becomes
                // 1,600,000,000,000 ms without int overflow.
                if(developerReviewResponse.containsKey("updated")) mHolder.getViewAs("txt_time_developer", TextView.class).setText(AdHelper.formatTimestamp(context,((long) ValueConverter.convert(developerReviewResponse.get("updated"), long.class)) * 1000L));
            }
        }

        return rootView;
    }

    /**
     * Star i, from 1 to 5, is selected when i - 1 < stars. So 3 selects stars 1 to 3, and 0 or
     * less selects none. Every star is set disabled, and only the selected state marks the filled
     * ones.
     */
    private void setRatingStars(final ViewHolder mHolder, final int stars) {
        for (int i = 1; i <= 5; i++) {
            mHolder.getViewAs("img_rate_" + i, ImageView.class)
                    .setEnabled(false);
            mHolder.getViewAs("img_rate_" + i, ImageView.class)
                    .setSelected(((i - 1) < stars));
        }
    }
}
