/*
 * Shows a clinician's red pins and recovery-help presses in two tabs, both filled from one server
 * fetch. GetRedPins loads a JSON object off the main thread, formatRedPins splits it into allPins
 * and beaconPresses and drops entries older than the feed cutoff, and redPinPopulate sorts
 * whichever list isRedPins selects and builds a fresh adapter over it. DeletePin and ClearFeed
 * change a local list, post to the server and repopulate. Tab switches, search and tasks share
 * isRedPins, both lists and the current adapter; onPause cancels the fetch and the latest delete,
 * and onResume reruns a cancelled fetch.
 */
package com.lorlavio.android.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.models.GraphModels.PinModel;
import com.lorlavio.android.util.Constants;
import com.lorlavio.android.util.HelperFunctions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the adapter's listener for row dismiss and profile-image taps, and as the click listener
 * for the upper-right menu icon and the search icon.
 */
public class RedPin extends Fragment implements RedPinRecycleAdapter.ListAdapterListener, View.OnClickListener {

    /**
     * Set in onAttach from the host context and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Kept so onPause can cancel it and onResume can tell from isCancelled whether to start a new
     * fetch.
     */
    private GetRedPins getRedPins;
    /**
     * Entries from the "red_pins" array that passed the date filter; sorted in place by
     * redPinPopulate.
     */
    private ArrayList<PinModel> allPins;
    /**
     * Entries from the "beacon_presses" array that passed the date filter, shown on the second
     * tab.
     */
    private ArrayList<PinModel> beaconPresses;
    private TextView noPins;
    private MainActivity mActivity;
    private ProgressDialog progress;
    private RecyclerView list;
    /**
     * Only the most recently started delete is held here, so it is the one onPause cancels.
     */
    private DeletePin deletePin;
    /**
     * Replaced on every redPinPopulate; the search watcher and DeletePin read whichever adapter is
     * current when they run.
     */
    RedPinRecycleAdapter adapter;
    ImageView search_icon;
    EditText search_input;

    // If true shows red pins tab, if false shows beacon presses tab.
    private Boolean isRedPins = true;

    public RedPin() {
        // Required empty public constructor
    }

    /**
     * Builds the tabs, search box and shared upper bar, then starts the fetch if a connection is
     * present.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Creating the progress dialog.
        progress = new ProgressDialog(this.getContext());
        // The dialog is shown by GetRedPins.onPreExecute and dismissed by redPinPopulate, onPause
        // or the fetch's failure path.
        progress.setMessage(getActivity().getString(R.string.loading_red_pins));
        // Inflating the layout
        View v = inflater.inflate(R.layout.fragment_red_pin, container, false);

        // Tab position 0 is red pins and position 1 is recovery help; onTabSelected relies on this
        // order.
        TabLayout tabLayout = (TabLayout) v.findViewById(R.id.feedTabs);
        tabLayout.addTab(tabLayout.newTab().setText("Red Pins"));
        tabLayout.addTab(tabLayout.newTab().setText("Recovery Help"));
        // A recreated view starts on the first tab, so the flag is reset to match it.
        isRedPins = true;
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching tabs only re-renders from lists already loaded; no new request is
                // made.
                if (tab.getPosition() == 0) {
                    isRedPins = true;
                    redPinPopulate();
                } else if(tab.getPosition() == 1) {
                    isRedPins = false;
                    redPinPopulate();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Search functionality.
        search_icon = (ImageView) v.findViewById(R.id.rrp_search_icon);
        search_icon.setOnClickListener(this);
        search_input = (EditText) v.findViewById(R.id.rrp_search_input);
        search_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Hide the search input when it loses focus.
                    search_input.setVisibility(View.GONE);
                }
            }
        });


        // Empty-state label; its text and visibility are set per tab in redPinPopulate.
        noPins = (TextView) v.findViewById(R.id.rrp_no_pins);

        // Setting up the upper bar
        mActivity = (MainActivity)getActivity();
        // Setting up the menu icon on the left
        mActivity.left_upper.setBackground(mActivity.getDrawable(R.drawable.menu));
        mActivity.left_upper.setOnClickListener(mActivity);
        // Setting up the right upper icon
        mActivity.right_upper.setVisibility(View.VISIBLE);
        // Taps on the upper-right icon reach this fragment's onClick, which opens the clear-all
        // menu for the current tab.
        mActivity.right_upper.setOnClickListener(this);
        mActivity.right_upper.setBackgroundResource(R.drawable.android_menu);
        // Setting up the title on the upper bar
        mActivity.title_upper.setText(mActivity.getString(R.string.red_pin_header));

        // Getting the red pins of the clinician.
        getRedPins = new GetRedPins();
        // Without a connection the task is created but not run; the field is still non-null, so
        // onPause can cancel it and the next onResume then starts a fetch.
        if (HelperFunctions.isNetConnected(this.getContext())){
            getRedPins.execute();
        }
        else{
            Toast.makeText(getContext(), getString(R.string.no_net_error), Toast.LENGTH_SHORT).show();
        }

        // Created after execute is called, but onPostExecute runs on the main thread only after
        // this method returns, so the lists exist by the time formatRedPins fills them.
        allPins = new ArrayList<>();
        beaconPresses = new ArrayList<>();

        // Sets the shared header's colour for this screen.
        mActivity.header.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.header));
        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Clearing the box fires the TextWatchers added in redPinPopulate with an empty query,
        // which matches every entry and shows the whole list again.
        EditText searchET = (EditText)getActivity().findViewById(R.id.rrp_search_input);
        searchET.setText("");
        // Only a cancelled task is replaced, which after onPause is the normal case; a running or
        // finished fetch is left alone.
        if (getRedPins.isCancelled()){
            getRedPins = new GetRedPins();
            getRedPins.execute();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Cancelled tasks skip onPostExecute, so no repopulate or toast reaches a paused screen;
        // ClearFeed is not held in a field and is not cancelled here.
        progress.dismiss();
        if (getRedPins != null){
            getRedPins.cancel(true);
        }
        if (deletePin != null){
            deletePin.cancel(true);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host cannot take the profile navigation callback.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void redPinToProfile(String id);
    }

    /**
     * Parses the server object into both lists, keeping only entries dated after the cutoff, then
     * redraws the current tab.
     */
    public void formatRedPins(JSONObject obj){
        Calendar cal = Calendar.getInstance();
        // The cutoff is now shifted by Constants.FEED_DATE days; an entry is kept only when
        // strictly after it.
        cal.add(Calendar.DATE, Constants.FEED_DATE);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        Date filterDate = new Date(cal.getTimeInMillis());

        // Cleared first so a reload replaces rather than appends; if parsing fails midway, entries
        // added before the failure stay.
        allPins.clear();
        beaconPresses.clear();

        try {
            // Both keys are read before any entry is added, so if either array is missing both
            // lists stay empty and the error path runs.
            JSONArray redPinArray = obj.getJSONArray("red_pins");
            JSONArray beaconArray = obj.getJSONArray("beacon_presses");
            JSONObject jInner;
            Date postDate;
            for (int i = 0; i < redPinArray.length(); i++) {
                jInner = (JSONObject) redPinArray.get(i);
                // The timestamp at index 5 is cut to its first 16 characters, exactly the length
                // of the pattern, dropping seconds and anything after; it is parsed in the
                // device's default time zone. A shorter string throws and lands in the catch.
                postDate = sdf.parse(jInner.getString(Constants.RP_DESIRED_VALUES[5]).substring(0,16));
                String dateFormat = "yyyy-MM-dd'T'HH:mm";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
                // Formatting the parsed date with the same pattern yields the same
                // minute-precision string, which is then passed to the UI date helper.
                String formatDate = simpleDateFormat.format(postDate);
                // Filtering out pins older than the feed date
                if (postDate.after(filterDate)) {
                    PinModel pin = new PinModel();
                    // A non-numeric id throws NumberFormatException, caught below like any parse
                    // error.
                    pin.setPin_id(Integer.parseInt(jInner.getString(Constants.RP_DESIRED_VALUES[0])));
                    pin.setProfile_id(jInner.getString(Constants.RP_DESIRED_VALUES[1]));
                    pin.setScreen_name(jInner.getString(Constants.RP_DESIRED_VALUES[2]));
                    pin.setProfile_image(jInner.getString(Constants.RP_DESIRED_VALUES[3]));
                    pin.setDesc(jInner.getString(Constants.RP_DESIRED_VALUES[4]));
                    pin.setDate(postDate);
                    pin.setDate_ui(HelperFunctions.dateFormatting(formatDate, true));
                    pin.setPin_type(jInner.getString(Constants.RP_DESIRED_VALUES[6]));
                    // The short label is looked up with the full type string as key.
                    pin.setPin_type_short(Constants.RP_SHORT_TYPES.get(jInner.getString(Constants.RP_DESIRED_VALUES[6])));
                    allPins.add(pin);
                }
            }
            for (int i = 0; i < beaconArray.length(); i++) {
                jInner = (JSONObject) beaconArray.get(i);
                postDate = sdf.parse(jInner.getString(Constants.RP_DESIRED_VALUES[5]).substring(0,16));
                String dateFormat = "yyyy-MM-dd'T'HH:mm";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
                String formatDate = simpleDateFormat.format(postDate);
                // Filtering out beacon presses older than the feed date
                if (postDate.after(filterDate)) {
                    PinModel pin = new PinModel();
                    pin.setPin_id(Integer.parseInt(jInner.getString(Constants.RP_DESIRED_VALUES[0])));
                    pin.setProfile_id(jInner.getString(Constants.RP_DESIRED_VALUES[1]));
                    pin.setScreen_name(jInner.getString(Constants.RP_DESIRED_VALUES[2]));
                    pin.setProfile_image(jInner.getString(Constants.RP_DESIRED_VALUES[3]));
                    // An empty description makes the adapter show its fallback text for every
                    // beacon press.
                    pin.setDesc("");
                    pin.setDate(postDate);
                    pin.setDate_ui(HelperFunctions.dateFormatting(formatDate, true));
                    // Beacon presses get fixed type labels, so a search for "recovery" matches all
                    // of them.
                    pin.setPin_type("Recovery Help Press");
                    pin.setPin_type_short("Recovery Help");
                    beaconPresses.add(pin);
                }
            }
        } catch (Exception err) {
            // Any failure, from JSON, date parsing or number parsing, ends both loops and shows a
            // server error toast.
            err.printStackTrace();
            // Something went wrong with fetching data off the server.
            progress.dismiss();
            Toast.makeText(getContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
        }
        // Runs after a failure too, so the screen shows whatever was parsed and the progress
        // dialog is dismissed.
        redPinPopulate();
    }

    /**
     * Renders the list for the current tab: picks it by isRedPins, sorts it, builds a new adapter
     * and toggles the empty-state label.
     */
    public void redPinPopulate(){
        ArrayList<PinModel> pinsInUse;
        if(isRedPins) {
            pinsInUse = allPins;
            noPins.setText(R.string.no_red_pins);
        } else {
            pinsInUse = beaconPresses;
            noPins.setText(R.string.no_beacon_presses);
        }
        // Sorting by PinModel's natural order and then reversing gives the opposite order; both
        // act in place on the field list.
        Collections.sort(pinsInUse);
        Collections.reverse(pinsInUse);

        // With no view yet, or none any more, nothing is rendered and only the progress dialog is
        // dismissed.
        if (this.getView() != null){
            list = (RecyclerView) this.getView().findViewById(R.id.pin_list);
            // The adapter shows a copy of pinsInUse, so its filter results leave this fragment's
            // list whole.
            adapter = new RedPinRecycleAdapter(getActivity(), pinsInUse, this);
            list.setLayoutManager(new LinearLayoutManager(getContext()));
            list.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // The count covers both lists, whichever tab is showing.
            mActivity.newRedPinCount = allPins.size() + beaconPresses.size();
            EditText searchET = (EditText)getActivity().findViewById(R.id.rrp_search_input);
            // Each edit is sent to the adapter field as it is at that moment, so the newest
            // adapter is filtered.
            searchET.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    adapter.getFilter().filter(s);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // An empty list shows the tab's empty-state text in place of the list.
            if(pinsInUse.size() == 0){
                noPins.setVisibility(View.VISIBLE);
                list.setVisibility(View.INVISIBLE);
            } else {
                noPins.setVisibility(View.INVISIBLE);
                list.setVisibility(View.VISIBLE);
            }
        }
        progress.dismiss();
    }

    /**
     * Confirms before deleting; only the positive button starts a DeletePin.
     */
    @Override
    public void onDismissClick(final PinModel pm) {
        // Ask if they really want to delete.
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this.getContext());
        alertDialogBuilder.setCancelable(true)
                .setTitle(getString(R.string.confirm_delete_dialog_title))
                .setMessage(getString(R.string.pin_confirm_delete_dialog_body))
                .setPositiveButton(getString(R.string.confirm_delete_dialog_positive_response), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Deleting the dismissed red pin.
                        deletePin = new DeletePin(pm);
                        // Stored in the field so onPause can cancel it.
                        deletePin.execute();
                    }
                }).setNegativeButton(getString(R.string.confirm_delete_dialog_negative_response), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        android.support.v7.app.AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    @Override
    public void onProfileImageClick(String id) {
        // Passes the profile id to the host for navigation.
        mListener.redPinToProfile(id);
    }

    @Override
    public void onClick(View v) {
        // Handles the upper-right menu icon and the search icon; other views fall to the default
        // branch.
        switch (v.getId()) {
            case R.id.right_upper:
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(v.getContext());
                CharSequence[] options;
                if(isRedPins){
                    options = new CharSequence[]{getString(R.string.clear_all_red_pins), getString(R.string.action_cancel_short)};
                } else {
                    options = new CharSequence[]{getString(R.string.clear_all_beacon_presses), getString(R.string.action_cancel_short)};
                }

                builder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        if(which == 0) {
                            // The task gets the tab flag as it is when the item is picked, so it
                            // clears that tab's list even if the tab changes later.
                            ClearFeed deleteFeed = new ClearFeed(isRedPins);
                            deleteFeed.execute();
                        }
                        // The dialog is closed after either choice; index 1 (cancel) does nothing
                        // else.
                        dialog.cancel();
                    }
                });
                builder.show();
                break;
            // Shows the hidden search box, focuses it and asks for the soft keyboard.
            case R.id.rrp_search_icon:
                // Setting the search box visible.
                search_input.setVisibility(View.VISIBLE);
                // Giving it focus and raising keyboard.
                search_input.requestFocus();
                InputMethodManager lManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                lManager.showSoftInput(search_input ,InputMethodManager.SHOW_IMPLICIT);
            default:
                break;
        }
    }

    /**
     * Fetches the clinician feed for the stored user guid and hands it to formatRedPins on the
     * main thread.
     */
    class GetRedPins extends AsyncTask<Void, Void, JSONObject> {
        protected void onPreExecute (){
            super.onPreExecute();
            progress.show();
        }
        protected JSONObject doInBackground(Void... arg0) {
            try {
                String URL = "https://api2.clinic-service.example/v1/users/" + HelperFunctions.getValue(getActivity(), "user_guid") + "/clinician";
                // Get the response from the server as a JSON object.
                String response = HelperFunctions.APIRequestGET(getActivity(), URL);
                // Any exception from the request or from JSON parsing falls to the catch and
                // yields null.
                return new JSONObject(response);
            }catch (Exception err){
                err.printStackTrace();
            }
            // Reached only after an exception, as the success path returns above.
            progress.dismiss();
            // Must have been a server error if this is returning null.
            return null;
        }

        /**
         * Not called for a cancelled task, so a fetch cancelled in onPause never redraws.
         */
        protected void onPostExecute(JSONObject response){
            super.onPostExecute(response);
            // Add the red pins to the table.
            if (response == null){
                Toast.makeText(getContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
            }else{
                formatRedPins(response);
                Log.d("RedPinTracker", "In if Post Execute");
            }
            Log.d("RedPinTracker", "End of Post Execute");
        }
    }

    /**
     * Deletes one entry locally first, then posts a hide request chosen by the current tab, then
     * redraws.
     */
    class DeletePin extends AsyncTask<Void, Void, Void> {
        PinModel pin;
        public DeletePin(PinModel pin){
            this.pin = pin;
        }

        /**
         * Local removal comes before the POST, so the pin stays removed locally even if the
         * request throws. It runs on the main thread and gives the adapter the list, as its own
         * copy still holds the pin, keeping any search.
         */
        protected void onPreExecute(){
            (isRedPins ? allPins : beaconPresses).remove(pin);
            adapter.setData(isRedPins ? allPins : beaconPresses);
            adapter.notifyDataSetChanged();
        }

        /**
         * The new adapter from redPinPopulate has no saved query, so the text still in the box is
         * applied to it again.
         */
        protected void onPostExecute(Void response){
            super.onPostExecute(response);

            // A new adapter, given the search still in the box.
            redPinPopulate();
            adapter.getFilter().filter(search_input.getText());
            // The count is set again after the deletion, covering both lists.
            mActivity.newRedPinCount = allPins.size() + beaconPresses.size();
        }
        /**
         * Builds the hide URL for the pin id and posts it; errors are printed and swallowed, so
         * onPostExecute runs whatever the outcome.
         */
        protected Void doInBackground(Void... arg0) {
            try {
                int pin_id = pin.getPin_id();
                String URL;
                // The endpoint, like the local list, follows isRedPins at run time, not the list
                // the pin came from.
                if(isRedPins) {
                    URL = "https://api2.clinic-service.example/v1/users/" + HelperFunctions.getValue(getActivity(), "user_guid") + "/clinician/hidepin/" + pin_id;
                } else {
                    URL = "https://api2.clinic-service.example/v1/users/" + HelperFunctions.getValue(getActivity(), "user_guid") + "/clinician/hidebeacon/" + pin_id;
                }
                HelperFunctions.APIRequestPOST(getActivity(), URL);

            }catch (Exception err){
                err.printStackTrace();
            }
            return null;
        }
        /**
         * Finds the type in Constants.RP_PIN_TYPE and returns the entry at the same index of
         * Constants.RP_DELETE_ABBREV, or null when the type is absent.
         */
        public String getAbbrev(String type){
            int index = Arrays.asList(Constants.RP_PIN_TYPE).indexOf(type);
            if (index != -1){
                return Constants.RP_DELETE_ABBREV[index];
            }
            return null;
        }
    }

    /**
     * Clears one whole feed on the server, then empties the matching local list and redraws.
     */
    class ClearFeed extends AsyncTask<Void, Void, Void> {

        Boolean isRedPin;
        public ClearFeed(Boolean isRedPin){
            this.isRedPin = isRedPin;
        }

        /**
         * The local list is cleared whatever the request did, since doInBackground swallows its
         * exceptions.
         */
        protected void onPostExecute(Void response){
            super.onPostExecute(response);
            if(isRedPin) {
                allPins.clear();
            } else {
                beaconPresses.clear();
            }
            redPinPopulate();
            mActivity.newRedPinCount = allPins.size() + beaconPresses.size();
        }

        protected Void doInBackground(Void... arg0) {
            try {
                JSONObject body = new JSONObject();
                // The flag in the body tells the clearall endpoint which feed to clear.
                body.put("isRedPin", isRedPin);
                String URL = "https://api2.clinic-service.example/v1/users/" + HelperFunctions.getValue(getActivity(), "user_guid") + "/clinician/clearall";
                HelperFunctions.APIRequestPOST(getActivity(), URL, body);
            }catch (Exception err){
                err.printStackTrace();
            }
            return null;
        }
        /**
         * Same parallel-array lookup as DeletePin.getAbbrev: the matching RP_DELETE_ABBREV entry,
         * or null for an unknown type.
         */
        public String getAbbrev(String type){
            int index = Arrays.asList(Constants.RP_PIN_TYPE).indexOf(type);
            if (index != -1){
                return Constants.RP_DELETE_ABBREV[index];
            }
            return null;
        }
    }
}
