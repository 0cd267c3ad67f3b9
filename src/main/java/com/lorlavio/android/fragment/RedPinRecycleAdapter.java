/*
 * Adapts a list of pins to swipeable rows and filters them by a text query. pins holds the full
 * set and filteredPins the rows shown; PinFilter fills filteredPins from pins and records the last
 * query, and setData replaces both lists and re-runs that query at once. Each row sends
 * profile-image taps and swipe-revealed dismiss taps back to the listener, and tapping a closed
 * row toggles its detail section.
 */
package com.lorlavio.android.fragment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.models.GraphModels.PinModel;
import com.lorlavio.android.util.HelperFunctions;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.List;

public class RedPinRecycleAdapter extends RecyclerView.Adapter<RedPinRecycleAdapter.RedPinHolder> implements Filterable {
    /**
     * Full set the filter searches; a copy of the list given to the constructor or to setData.
     */
    private List<PinModel> pins = new ArrayList<>();
    /**
     * Rows actually displayed; counts and positions refer to this list.
     */
    private List<PinModel> filteredPins = null;
    private ListAdapterListener mFragment;
    private PinFilter mFilter = new PinFilter(this);
    /**
     * Last query seen by performFiltering; setData re-runs it so a search stays applied after data
     * changes.
     */
    private CharSequence lastCS;
    protected Context context;

    public RedPinRecycleAdapter(Context context, List<PinModel> items, ListAdapterListener mainFragment){
        pins.clear();
        pins.addAll(items);
        // filteredPins is a copy too, so setData and publishResults never touch the caller's list.
        filteredPins = new ArrayList<>(items);
        mFragment = mainFragment;
        this.context = context;
    }

    @Override
    public RedPinHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pin_list_item, parent, false);
        return new RedPinHolder(view);
    }

    @Override
    public int getItemCount() {
        // Returns 0 while filteredPins is null; the constructor sets it, so normally its size is
        // returned.
        return null != filteredPins ? filteredPins.size() : 0;
    }

    @Override
    public void onBindViewHolder(RedPinHolder holder, int position) {
        PinModel currentModel = filteredPins.get(position);
        holder.bind(currentModel);
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Replaces both lists with copies of the given list, then re-applies the last query
     * synchronously before notifying, so the view shows the search result rather than the full
     * list.
     */
    public void setData(List<PinModel> filteredPinList) {
        pins.clear();
        pins.addAll(filteredPinList);
        filteredPins.clear();
        filteredPins.addAll(filteredPinList);
        if(lastCS != null){
            // Calls the filter's two steps directly on the caller's thread instead of going
            // through filter(), so the result is in place before notifyDataSetChanged.
            mFilter.publishResults(lastCS, mFilter.performFiltering(lastCS));
        }
        notifyDataSetChanged();
    }

    public interface ListAdapterListener {
        void onDismissClick(PinModel pin);
        void onProfileImageClick(String id);
    }

    class RedPinHolder extends RecyclerView.ViewHolder {
        private ImageView profImg;
        private TextView tvType, tvName, tvDate, tvDesc, tvTitle;
        private final LinearLayout lower;
        private View swipeLayout;

        public RedPinHolder(View v) {
            super(v);
            profImg = (ImageView)v.findViewById(R.id.rrp_user_picture);
            tvName = (TextView)v.findViewById(R.id.rrp_user_screen_name);
            tvType = (TextView)v.findViewById(R.id.rrp_type);
            tvDate = (TextView)v.findViewById(R.id.rrp_date);
            tvDesc = (TextView)v.findViewById(R.id.rrp_description);
            tvTitle = (TextView)v.findViewById(R.id.rrp_title);
            lower = (LinearLayout)v.findViewById(R.id.rrp_lower);
            swipeLayout = v;
        }

        /**
         * Fills a row from the pin and rewires its click handlers on each bind, as holders are
         * reused across pins.
         */
        public void bind(final PinModel pin) {
            HelperFunctions.glideOrDefault(context, pin.getProfile_image(), profImg);

            tvName.setText(pin.getScreen_name());
            tvType.setText(pin.getPin_type_short());
            tvDate.setText(pin.getDate_ui());
            // Shows the fallback text for null, empty or the literal string "null"; beacon
            // presses, with empty descriptions, take this branch.
            if(pin.getDesc() != null && pin.getDesc() != "" && !pin.getDesc().isEmpty() && !pin.getDesc().equals("null")) {
                tvDesc.setText(pin.getDesc());
            } else {
                tvDesc.setText("No description available");
            }
            tvTitle.setText(pin.getPin_type());
            // Setting individual views with their events.
            profImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragment.onProfileImageClick(pin.getProfile_id());
                }
            });
            // Setting up the swipe viewer.
            final SwipeLayout swipeL;
            // The item layout's root view must be a SwipeLayout or this cast fails.
            swipeL = (SwipeLayout)swipeLayout;
            LinearLayout bottomWrapper = (LinearLayout)swipeLayout.findViewById(R.id.bottom_wrapper);
            swipeL.setShowMode(SwipeLayout.ShowMode.LayDown);
            final RelativeLayout surface = (RelativeLayout) swipeLayout.findViewById(R.id.surface);
            bottomWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bottom wrapper is the view revealed by swiping; tapping it asks the
                    // listener to confirm deletion.
                    mFragment.onDismissClick(pin);

                }
            });
            // Hidden on each bind so a reused holder does not keep another pin's expanded state.
            lower.setVisibility(View.GONE);
            surface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail section toggles only while the row is fully closed, so a tap on a
                    // swiped row does not expand it.
                    if(swipeL.getOpenStatus() == SwipeLayout.Status.Close) {
                        if(lower.getVisibility() == View.GONE) {
                            lower.setVisibility(View.VISIBLE);
                        } else {
                            lower.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Case-insensitive substring filter over the full pin list.
     */
    private class PinFilter extends Filter {

        private RecyclerView.Adapter adapter;

        private PinFilter(RecyclerView.Adapter adapter) {
            super();
            this.adapter = adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {

            // Query and fields are both lowercased; an empty query is contained in every string,
            // so it matches all pins.
            final String filterPattern = charSequence.toString().toLowerCase();
            final FilterResults results = new FilterResults();
            final List<PinModel> lFilteredList = new ArrayList<>();

            for (int i = 0; i < pins.size(); i++) {
                // A pin matches on screen name, full type or short type; for example the query
                // "Rec" becomes "rec" and matches the short type "Recovery Help" of every beacon
                // press.
                if (pins.get(i).getScreen_name().toLowerCase().contains(filterPattern) || pins.get(i).getPin_type().toLowerCase().contains(filterPattern) || pins.get(i).getPin_type_short().toLowerCase().contains(filterPattern)) {
                    lFilteredList.add(pins.get(i));
                }
            }
            // Saved for setData, which re-runs it when the data changes.
            lastCS = charSequence;
            results.values = lFilteredList;
            results.count = lFilteredList.size();

            return results;
        }


        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            filteredPins.clear();
            filteredPins.addAll((List<PinModel>) filterResults.values);
            adapter.notifyDataSetChanged();
        }
    }
}
