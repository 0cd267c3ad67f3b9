/*
 * Shows the activity's shared patient list with five category toggle buttons and a hidden search
 * field, in one of two modes chosen by the "area" argument. "participants" is browsing mode; any
 * other value is choose mode, which has a different header, background and close button. The list
 * comes from a ParticipantListViewAdapter built over mActivity.patients. Search text drives the
 * adapter's text filter, and button clicks drive its category filters. A tapped row comes back
 * through onPatientChosen, which hands the guid, area and aptChanges to the host activity. The
 * host must be a MainActivity that implements OnFragmentInteractionListener, because onAttach
 * throws otherwise and onCreateView casts getActivity().
 */
package com.lorlavio.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.util.HelperFunctions;

import java.util.ArrayList;
import java.util.Collections;

public class ParticipantGrid extends Fragment implements View.OnClickListener, ParticipantListViewAdapter.GridAdapterListener {

    /**
     * Index into btns of a button to click once the list is built. Only values above 0 trigger a
     * click, so the default -1 and 0 (all) both leave the unfiltered list.
     */
    public int preselected = -1;
    private ToggleButton btnWeekly, btnNotWeekly, btnActive, btnInactive, btnAll;
    /**
     * Filled in onCreateView in the order all, active, inactive, weekly taken, weekly not taken.
     * That order is what preselected indexes and what switchButtonStyle walks.
     */
    private ArrayList<ToggleButton> btns = new ArrayList<>();
    /**
     * Compared against "participants" to pick the mode, and passed back unchanged to the listener
     * on selection.
     */
    private String area;
    private ListView lvParticipants;
    private ParticipantListViewAdapter lvAdapter;
    private EditText search_input;

    private MainActivity mActivity;
    private OnFragmentInteractionListener mListener;
    /**
     * The whole argument bundle, kept only when it has a "title" key, otherwise null. It is
     * forwarded as-is to selectedFromGridView.
     */
    private Bundle aptChanges;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The area is stored in the arguments as a char array, not a String.
            area = new String(getArguments().getCharArray("area"));

            if (getArguments().containsKey("title"))
                aptChanges = getArguments();
            else
                aptChanges = null;
			if (getArguments().containsKey("preselected"))
				preselected = getArguments().getInt("preselected");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_patient_grid, container, false);

        // getView() is still null while onCreateView runs, so loadPatients below only sorts the
        // list. The adapter is actually built when onResume calls loadPatients again.
        lvAdapter = null;
        mActivity = (MainActivity) getActivity();

        btnAll = (ToggleButton) view.findViewById(R.id.btnAll);
        btnActive = (ToggleButton) view.findViewById(R.id.btnActive);
        btnInactive = (ToggleButton) view.findViewById(R.id.btnInactive);
        btnWeekly = (ToggleButton) view.findViewById(R.id.btnWeeklyTaken);

        btnNotWeekly = (ToggleButton) view.findViewById(R.id.btnWeeklyNotTaken);

        btnAll.setOnClickListener(this);
        btnActive.setOnClickListener(this);
        btnInactive.setOnClickListener(this);
        btnWeekly.setOnClickListener(this);
        btnNotWeekly.setOnClickListener(this);

        btns.add(btnAll);
        btns.add(btnActive);
        btns.add(btnInactive);
        btns.add(btnWeekly);
        btns.add(btnNotWeekly);

        // Without a connection the list is not rebuilt here and only a toast is shown.
        if (HelperFunctions.isNetConnected(getContext())) {
            loadPatients();
        } else {
            Toast.makeText(getContext(), getString(R.string.no_net_error), Toast.LENGTH_SHORT).show();
        }

		// The default header colour is set first; choose mode then overrides it below.
		mActivity.header.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.header));

        if (area.equals("participants")) {
            mActivity.title_upper.setText(mActivity.getString(R.string.participants_header));
            mActivity.left_upper.setBackground(mActivity.getDrawable(R.drawable.menu));
        } else {
            mActivity.title_upper.setText(mActivity.getString(R.string.new_appointment_choose_patient_header));
            ((LinearLayout) view.findViewById(R.id.partcipant_grid)).setBackground(mActivity.getDrawable(R.drawable.choose_background));
			mActivity.header.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.participants_fake_transparent));
            mActivity.left_upper.setBackground(mActivity.getDrawable(R.drawable.small_close));
        }

        view.findViewById(R.id.participants_search_icon).setOnClickListener(this);

        search_input = (EditText) view.findViewById(R.id.participants_search_input);
        // Hiding the search field on focus loss means it reappears only through the search icon.
        search_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    search_input.setVisibility(View.GONE);
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This listener is replaced just below according to the mode.
        mActivity.left_upper.setOnClickListener(this);

        mActivity.right_upper.setVisibility(View.GONE);

        if (area.equals("participants")) {
            // In browsing mode the activity handles the left header button (menu icon). In choose
            // mode this fragment handles it and pops the back stack (close icon).
            mActivity.left_upper.setOnClickListener(mActivity);
        } else {
            mActivity.left_upper.setOnClickListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the text constraint so the list starts unfiltered by text next time.
        lvAdapter.getFilter().filter("");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset previous search

        ((EditText) getActivity().findViewById(R.id.participants_search_input)).setText("");
        // Rebuilds the adapter from the current patients, so category and search state start over.
        loadPatients();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    /**
     * Adapter callback for a row tap. It clears the text filter before handing the selection to
     * the host.
     */
    public void onPatientChosen(String guid) {
        lvAdapter.getFilter().filter("");

        mListener.selectedFromGridView(guid, area, aptChanges);
    }

    /**
     * Same hand-off as onPatientChosen but leaves the current filter in place.
     */
    public void selectFromGrid(String guid) {
        mListener.selectedFromGridView(guid, area, aptChanges);
    }

    public void loadPatients() {
        // Sorts the activity's shared list in place by PatientModel's natural order; the adapter
        // then takes a copy.
        Collections.sort(mActivity.patients);
        if (this.getView() != null) {
            lvParticipants = (ListView) this.getView().findViewById(R.id.participants_listview);
            // A new adapter starts with category 0 and an empty lastCS, so earlier filter choices
            // are dropped.
            lvAdapter = new ParticipantListViewAdapter(getActivity(), mActivity.patients, this);
            lvParticipants.setAdapter(lvAdapter);
            lvAdapter.notifyDataSetChanged();

            EditText editText = (EditText) getActivity().findViewById(R.id.participants_search_input);
            // Each keystroke reruns the adapter's text filter, which also applies the current
            // category through inCategory.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    lvAdapter.getFilter().filter(s);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
			// For example, preselected 3 clicks btnWeekly, which runs filterWeekly(true) and
			// highlights that button through onClick.
			if(preselected>0)
				btns.get(preselected).performClick();
        }
    }

    /**
     * Category buttons call adapter filters that combine with the last search text, then restyle
     * the buttons.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnActive:
                lvAdapter.getFilter().filterActive(true);
                switchButtonStyle(btnActive);
                break;

            case R.id.btnAll:
                lvAdapter.getFilter().onlyTextFilter();
                switchButtonStyle(btnAll);
                break;

            case R.id.btnInactive:
                lvAdapter.getFilter().filterActive(false);
                switchButtonStyle(btnInactive);
                break;


            case R.id.btnWeeklyNotTaken:
                lvAdapter.getFilter().filterWeekly(false);
                switchButtonStyle(btnNotWeekly);
                break;

            case R.id.btnWeeklyTaken:

                lvAdapter.getFilter().filterWeekly(true);
                switchButtonStyle(btnWeekly);
                break;

            // The left header button only reaches here in choose mode.
            case R.id.left_upper:
                lvAdapter.getFilter().filter("");
                mActivity.getSupportFragmentManager().popBackStack();
                break;

            case R.id.participants_search_icon:
                search_input.setVisibility(View.VISIBLE);
                search_input.requestFocus();
                // Opens the soft keyboard for the field that was just revealed.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(search_input, InputMethodManager.SHOW_IMPLICIT);
                break;

        }
    }

    /**
     * Marks tb as clicked and every other button in btns as not clicked, so only the last clicked
     * filter looks selected.
     */
    private void switchButtonStyle(ToggleButton tb) {
        tb.setBackgroundResource(R.drawable.patient_list_button_clicked);
        tb.setTextColor(getResources().getColor(R.color.black_type));
        for (int i = 0; i < btns.size(); i++) {
            if (!btns.get(i).equals(tb)) {
                btns.get(i).setBackgroundResource(R.drawable.patient_list_button_not_clicked);
                btns.get(i).setTextColor(getResources().getColor(R.color.daily_checkin_lines));
            }
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void selectedFromGridView(String guid, String area, Bundle aptChanges);
    }
}
