/*
 * Lists patients with photo, name, screen name, and either an inactive label or a weekly status
 * icon, and filters them by search text plus one category at a time. It keeps two lists: patients,
 * the full copy, and filtered_patients, the rows shown. Every filter path builds a new list from
 * patients and passes it to publishResults, which refills filtered_patients and notifies the view.
 * The last search text (lastCS) and the category (filterCategory) are shared between the
 * Filter.filter path and the button methods, so each reapplies the other's choice. Row taps report
 * the patient's guid to the GridAdapterListener.
 */
package com.lorlavio.android.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.models.PatientModel;
import com.lorlavio.android.util.HelperFunctions;

import java.util.ArrayList;
import java.util.List;

public class ParticipantListViewAdapter extends BaseAdapter implements Filterable {

    private GridAdapterListener mFragment;
    private PatientFilter mFilter;
    protected Context context;
    protected List<PatientModel> patients = new ArrayList<>();
    /**
     * Set whenever text filtering runs. The button filters reapply the text only when its length
     * is above 0.
     */
    private CharSequence lastCS = "";

    private List<PatientModel> filtered_patients = null; // Used for keeping track of textfiltered models when doing the other filters
    private int filterCategory; // 0 = text, 1 = active, 2 = inactive, 3 = weekly_done = 1, 4 = weekly_done = 0

    public ParticipantListViewAdapter(Context context, List<PatientModel> patients, GridAdapterListener mFragment) {
        this.patients.clear();
		mFilter = new PatientFilter(this);
        this.context = context;
        this.patients.addAll(patients);
        filtered_patients = new ArrayList<>(patients); // own copy, so filtering leaves the caller's list intact
        this.mFragment = mFragment;
    }

    @Override
    public int getCount() {
        return filtered_patients != null ? filtered_patients.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return filtered_patients.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0; rows are identified only by position.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // This holder is only used for a fresh row; a recycled row replaces it with the one stored
        // in its tag.
        ViewHolder holder = new ViewHolder();
        final PatientModel patient = filtered_patients.get(i);

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            view = inflater.inflate(R.layout.patient_listview_item, null);

            holder.patientImg = (ImageView) view.findViewById(R.id.patientImg);
            holder.patientName = (TextView) view.findViewById(R.id.patientName);
            holder.patientUsername = (TextView) view.findViewById(R.id.patientUsername);
            holder.patientStatus = (ImageView) view.findViewById(R.id.patientStatus);
            holder.patientImgOutline = (ImageView) view.findViewById(R.id.patientImgOutline);
			holder.patientInactive = (TextView) view.findViewById(R.id.patientInactive);
            holder.rlPatient = (RelativeLayout) view.findViewById(R.id.rlPatient);


            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        HelperFunctions.glideOrDefault(context, patient.getImage_url(), holder.patientImg);

        holder.patientName.setText(patient.getFull_name());
        holder.patientUsername.setText(patient.getScreen_name());
        // The listener is reset on every bind so a recycled row reports the patient now shown in
        // it.
        holder.rlPatient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.onPatientChosen(patient.getGuid());
            }
        });

        // Both branches set visibility on both the status icon and the inactive label, so a
        // recycled row never keeps the previous patient's state.
        if(patient.getIs_inactive() == 1){//TODO: GET RID OF MAGIC NUMBERS
            holder.patientStatus.setVisibility(View.GONE);
			holder.patientInactive.setVisibility(View.VISIBLE);
			holder.patientInactive.setTypeface(null, Typeface.ITALIC);
			holder.patientInactive.setText(R.string.inactive);
            holder.patientImgOutline.setImageResource(R.drawable.circle_profile_background_red);
        } else {
            holder.patientImgOutline.setImageResource(R.drawable.circle_profile_background_blue);
            holder.patientInactive.setVisibility(View.GONE);
            holder.patientStatus.setVisibility(View.VISIBLE);
            if(patient.getWeekly_done() == 1){
                holder.patientStatus.setImageResource(R.drawable.weekly_taken);
            } else {
                holder.patientStatus.setImageResource(R.drawable.weekly_not_taken);
            }
        }

        return view;

    }

    /**
     * Replaces both lists, then reapplies the last text and category synchronously on the caller's
     * thread. For example, with lastCS "an" and filterCategory 1, only active patients whose names
     * contain "an" remain.
     */
    public void setData(List<PatientModel> data) {
        this.patients.clear();
        this.patients.addAll(data);
        this.filtered_patients.clear();
        this.filtered_patients.addAll(data);
		
		if(lastCS != null) {
			mFilter.publishResults(lastCS, mFilter.performFiltering(lastCS));
			this.notifyDataSetChanged();
		}
    }

    static class ViewHolder {
        ImageView patientImg, patientStatus, patientImgOutline;
        TextView patientName, patientUsername, patientInactive;
        RelativeLayout rlPatient;
    }

    public interface GridAdapterListener {
        void onPatientChosen(String patient_guid);
    }

    @Override
    public PatientFilter getFilter() {
        return mFilter;
    }

    /**
     * Reads and writes the outer adapter's lists and filter state directly; adapter is held only
     * for notifyDataSetChanged.
     */
    class PatientFilter extends Filter {

        private ParticipantListViewAdapter adapter;

        private PatientFilter(ParticipantListViewAdapter adapter) {
            super();
            this.adapter = adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Case-insensitive substring match on full name; an empty constraint matches everyone in
            // the category, since contains("") is true.
            final String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            final ArrayList<PatientModel> nList = new ArrayList<PatientModel>();
            PatientModel patient;

            // Matches against the full patients list, within the category of the chosen button.
            for (int i = 0; i < patients.size(); i++) {
                patient = patients.get(i);
                // For example, constraint "Li" matches "Olivia" because "li" is in "olivia"; with
                // filterCategory 2 it is kept only if is_inactive is 1.
                if (patient.getFull_name().toLowerCase().contains(filterString.toLowerCase()) && inCategory(patient)) {
                    nList.add(patients.get(i));
                }
            }
            lastCS = constraint;

            results.values = nList;
            results.count = nList.size();

            return results;

        }

        /**
         * Category 0, and any value outside 1 to 4, accepts every patient.
         */
        private boolean inCategory(PatientModel patient) {
            switch (filterCategory) {
                case 1: return patient.getIs_inactive() == 0;
                case 2: return patient.getIs_inactive() == 1;
                case 3: return patient.getWeekly_done() == 1;
                case 4: return patient.getWeekly_done() == 0;
                default: return true;
            }
        }

        /**
         * Runs synchronously. It is given a list already narrowed by category and applies the text
         * to it. For categories 1 to 4 it reapplies the category through the list overloads, which
         * publish the result; for 0 it publishes directly.
         */
        protected void performFiltering(ArrayList<PatientModel> patients, CharSequence constraint) {
            final String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            ArrayList<PatientModel> nList = new ArrayList<>();
            PatientModel patient;

            for (int i = 0; i < patients.size(); i++) {
                patient = patients.get(i);
                if (patient.getFull_name().toLowerCase().contains(filterString.toLowerCase())) {
                    nList.add(patients.get(i));
                }
            }

            lastCS = constraint;

            if (filterCategory == 1) {
                filterActive(nList, true);
            } else if (filterCategory == 2) {
                filterActive(nList, false);
            } else if (filterCategory == 3) {
                filterWeekly(nList, true);
            } else if (filterCategory == 4) {
                filterWeekly(nList, false);
            } else {
                results.values = nList;
                results.count = nList.size();

                publishResults(constraint, results);
            }

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filtered_patients.clear();
            List<PatientModel> results_list = (List<PatientModel>) results.values;
            filtered_patients.addAll(results_list);
            adapter.notifyDataSetChanged();
        }

        /**
         * Resets the category to 0. With search text it reapplies the text over all patients,
         * otherwise it shows the whole list.
         */
        public void onlyTextFilter() {
            filterCategory = 0;
            if (lastCS.length() > 0) {
                // patients is created as an ArrayList and only cleared and refilled, so this cast
                // holds.
                performFiltering((ArrayList<PatientModel>) patients, lastCS);
            } else {
                FilterResults results = new FilterResults();
                // The full list is passed in; filtered_patients is a separate list, so clearing it
                // in publishResults leaves patients intact.
                results.values = patients;
                results.count = patients.size();
                publishResults(lastCS, results);
            }
        }


        /**
         * active true keeps patients with is_inactive 0, and false keeps those with 1. The
         * category becomes 1 or 2 so later text filtering keeps it.
         */
        public void filterActive(boolean active) {

            FilterResults results = new FilterResults();
            final ArrayList<PatientModel> nList = new ArrayList<PatientModel>();

            for (int i = 0; i < patients.size(); i++) {
                if (active) {
                    if (patients.get(i).getIs_inactive() == 0) {
                        nList.add(patients.get(i));
                    }
                } else {
                    if (patients.get(i).getIs_inactive() == 1) {
                        nList.add(patients.get(i));
                    }
                }
            }

            filterCategory = (active) ? 1 : 2;

            if (lastCS.length() > 0) {
                performFiltering(nList, lastCS);
            } else {
                results.values = nList;
                results.count = nList.size();

                publishResults("", results);
            }
        }

        /**
         * Narrows an already text-filtered list by active state and publishes it.
         */
        public void filterActive(ArrayList<PatientModel> nList, boolean active) {
            FilterResults results = new FilterResults();
            final ArrayList<PatientModel> filtered = new ArrayList<PatientModel>();

            for (int i = 0; i < nList.size(); i++) {
                if (active) {
                    if (nList.get(i).getIs_inactive() == 0) {
                        filtered.add(nList.get(i));
                    }
                } else {
                    if (nList.get(i).getIs_inactive() == 1) {
                        filtered.add(nList.get(i));
                    }
                }
            }

            results.values = filtered;
            results.count = filtered.size();

            publishResults("", results);

        }

        /**
         * done true keeps patients with weekly_done 1, and false keeps those with 0. The category
         * becomes 3 or 4.
         */
        public void filterWeekly(boolean done) {
            FilterResults results = new FilterResults();
            final ArrayList<PatientModel> nList = new ArrayList<PatientModel>();

            for (int i = 0; i < patients.size(); i++) {
                if (done) {
                    if (patients.get(i).getWeekly_done() == 1) {
                        nList.add(patients.get(i));
                    }
                } else {
                    if (patients.get(i).getWeekly_done() == 0) {
                        nList.add(patients.get(i));
                    }
                }
            }

            filterCategory = (done) ? 3 : 4;

            // With search text, the category list is narrowed by text too; otherwise it is shown
            // as it is.
            if (lastCS.length() > 0) {
                performFiltering(nList, lastCS);
            } else {
                results.values = nList;
                results.count = nList.size();

                publishResults("", results);
            }
        }

        /**
         * Narrows an already text-filtered list by weekly state and publishes it.
         */
        public void filterWeekly(ArrayList<PatientModel> nList, boolean done) {
            FilterResults results = new FilterResults();
            final ArrayList<PatientModel> filtered = new ArrayList<PatientModel>();

            for (int i = 0; i < nList.size(); i++) {
                if (done) {
                    if (nList.get(i).getWeekly_done() == 1) {
                        filtered.add(nList.get(i));
                    }
                } else {
                    if (nList.get(i).getWeekly_done() == 0) {
                        filtered.add(nList.get(i));
                    }
                }
            }

            results.values = filtered;
            results.count = filtered.size();
            publishResults("", results);

        }
    }
}
