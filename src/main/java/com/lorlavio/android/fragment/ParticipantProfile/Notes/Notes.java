/*
 * Shows one participant's notes in a list loaded from the server by a background task, and hands
 * note editing and messaging to the host activity. onCreate resolves the participant from the
 * activity's patient list. onCreateView resets the note list and starts GetNotes, whose result
 * populateNotes turns into models and an adapter. onPause cancels the task, and onResume starts a
 * fresh one only if the last was cancelled before a result arrived. The host must implement
 * OnFragmentInteractionListener, which receives the add, edit and send-message taps.
 */
package com.lorlavio.android.fragment.ParticipantProfile.Notes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.models.NotesModel;
import com.lorlavio.android.models.PatientModel;
import com.lorlavio.android.util.HelperFunctions;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

//General Patient Notes fragment dealing with the core of displaying notes on the patient's overview.

public class Notes extends Fragment implements NotesRecycleAdapter.ListAdapterListener, View.OnClickListener{
    private PatientModel participant;
    private OnFragmentInteractionListener mListener;
    private ArrayList<NotesModel> notes;
    private RecyclerView list;
    private ImageView addNote;
    private NotesRecycleAdapter adapter;
    private GetNotes getNotes;
    private MainActivity mActivity;
    private TextView noNotes;
    private Button sendMessage;
    /**
     * Set only in GetNotes.onPostExecute, which a cancelled task skips, so it tells onResume
     * whether a new fetch is needed.
     */
    private boolean notesLoaded = false;

    public Notes() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();

        if (getArguments() != null) {
            // Uses the same probe lookup as the editor, the guid with an empty id matched by
            // PatientModel's equality; without arguments the participant stays null.
            String guid = new String(getArguments().getCharArray("patient_guid"));
            PatientModel pm = new PatientModel();
            pm.setGuid(guid); pm.setId("");
            participant = mActivity.patients.get(mActivity.patients.indexOf(pm));
        }

    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notes, container, false);

        addNote = (ImageView) v.findViewById(R.id.notes_add);
        addNote.setOnClickListener(this);

        noNotes = (TextView) v.findViewById(R.id.no_notes);
        list = (RecyclerView) v.findViewById(R.id.notes_list);
        sendMessage = (Button) v.findViewById(R.id.pp_send_message);
        sendMessage.setOnClickListener(this);
        list.setNestedScrollingEnabled(false);

        /**
         * Reset notes and api request.
         */
        this.notes = new ArrayList<NotesModel>();

        // Each view creation starts a new fetch on an empty list, so coming back to this screen
        // reloads the notes.
        getNotes = new GetNotes();
        getNotes.execute();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // For example, leaving before the reply calls cancel in onPause, onPostExecute never runs
        // and notesLoaded stays false, so the next resume fetches again; after a completed fetch
        // nothing is repeated.
        if(getNotes.isCancelled() && !notesLoaded){
            getNotes = new GetNotes();
            getNotes.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getNotes != null)
            getNotes.cancel(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without the listener fails at once rather than on the first tap.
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
    @Override
    public void editClick(NotesModel nm) {
        // Forwards the note's subject guid, text and id, which are the values the editor needs for
        // edit mode.
        mListener.editNote(nm.getSubject().getGuid(), nm.getText(), nm.getId());
    }

    //Populate the recycler with the notes returned from the server for the subject.
    public void populateNotes(JSONArray ja) {
        try {
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                // Note text comes URL-encoded and is decoded as UTF-8. Every note gets this
                // fragment's participant as its subject, which DeleteNote later uses to build its
                // path.
                notes.add(new NotesModel(URLDecoder.decode(jo.getString("Notes"), "UTF-8"), participant, jo.getString("Notes_ID"),
                        jo.getString("Patient_ID"), jo.getString("Counselor_ID"), jo.getString("Create_Date")));
            }

            // The adapter is built only when there are notes; otherwise the empty label takes the
            // list's place.
            if (notes.size() > 0) {
                adapter = new NotesRecycleAdapter(getContext(),notes, this);
                list.setLayoutManager(new LinearLayoutManager(getContext()));
                list.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                noNotes.setVisibility(View.VISIBLE);
                list.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            // A null array from a failed fetch, or a missing field, lands here, which leaves both
            // the list and the empty label as they were.
            e.printStackTrace();
        }
    }

     public interface OnFragmentInteractionListener {
        void editNote(String guid, String text, String id);
        void toMessage(String guid, String topicid, String name, boolean newConv);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.notes_add:
                // A new note is requested with empty text and an empty id.
                mListener.editNote(participant.getGuid(), "","");
                break;
            case R.id.pp_send_message:
                mListener.toMessage(participant.getGuid(),null,participant.getScreen_name(), true);
                break;
            default:
                break;
        }
    }

    class GetNotes extends AsyncTask<Void, Void, JSONArray> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            super.onPostExecute(result);

            populateNotes(result);
            notesLoaded = true;
        }

        @Override
        protected JSONArray doInBackground(Void... voids) {
            try {
                // Reads every note for the participant; a failed request or a reply that is not a
                // JSON array gives null.
                String path = "https://api.notes-backend.example/v1/users/"+HelperFunctions.getValue(getActivity(),"user_guid") + "/clinician/notes/"+ participant.getGuid() + "/getall";
                String response = HelperFunctions.APIRequestGET(getActivity(), path);
                return new JSONArray(response);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
