/*
 * Lets a clinician write a new note, or change an existing one, for one subject, with a limit of
 * 500 characters. onCreate reads the subject guid from the arguments and switches to edit mode
 * when both a text and a note id are given. onCreateView then fills the shared header, the
 * subject's name and image, the text box and a live character counter. The save button starts a
 * SaveNote task that posts the text in the background and pops back once the reply arrives, while
 * the header's close button pops back at once. The edit flag, subject guid and views are shared
 * between the fragment and its task.
 */
package com.lorlavio.android.fragment.ParticipantProfile.Notes;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.models.PatientModel;
import com.lorlavio.android.util.HelperFunctions;

import org.json.JSONObject;

public class EditNote extends Fragment implements View.OnClickListener{
    private String subjectGuid;
    private PatientModel subject;
    private EditText noteEt;
    private TextView charCounterTv;
    private Button saveBtn;
    /**
     * True only when the arguments carry both "text" and "noteId"; it picks the header title, the
     * starting counter value and whether the task calls update or add.
     */
    private boolean isEdit;
    private String noteText;
    private String noteId;
    /**
     * Last save task started; onClick checks its status so only one request runs at a time.
     */
    private SaveNote saveNote;
    private MainActivity mActivity;

    public EditNote(){

    }
    public static EditNote newInstance() {
        EditNote fragment = new EditNote();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            if(getArguments().containsKey("subjectId")){
                // Arguments arrive as char arrays and are turned into Strings; without "subjectId"
                // the guid stays null.
                subjectGuid = new String(getArguments().getCharArray("subjectId"));
            }
            // Both keys are needed for edit mode; a bundle with only one of them is treated as a
            // new note, and noteId stays null.
            if(getArguments().containsKey("text") && getArguments().containsKey("noteId")){
                noteText = new String(getArguments().getCharArray("text"));
                noteId = new String(getArguments().getCharArray("noteId"));
                isEdit = true;
            } else {
                isEdit = false;
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_note, container, false);
        // The cast requires the host to be MainActivity, whose header views and patient list are
        // used below.
        mActivity = (MainActivity) getActivity();

        /**
         * Setup Header
         */
        mActivity.left_upper.setVisibility(View.GONE);
        // The header shows only the close button on the right, and its clicks go to this
        // fragment's onClick, which pops this screen.
        mActivity.right_upper.setVisibility(View.VISIBLE);
        mActivity.right_upper.setBackground(mActivity.getDrawable(R.drawable.small_close));
        mActivity.right_upper.setOnClickListener(this);


        ImageView patientIv = (ImageView) v.findViewById(R.id.edit_note_patient_image);
        TextView nameTv = (TextView) v.findViewById(R.id.edit_note_patient_name);
        noteEt = (EditText) v.findViewById(R.id.edit_note_text);
        saveBtn = (Button) v.findViewById(R.id.edit_note_save);
        saveBtn.setOnClickListener(this);
        charCounterTv = (TextView) v.findViewById(R.id.edit_note_counter);
        charCounterTv.setText(Integer.toString(500));

        PatientModel pm = new PatientModel();
        pm.setGuid(subjectGuid); pm.setId("");
        // Finds the subject in the activity's patient list through indexOf on a probe model
        // holding the guid and an empty id, so the match rests on PatientModel's equality.
        subject = mActivity.patients.get(mActivity.patients.indexOf(pm));
        nameTv.setText(subject.getScreen_name());

        HelperFunctions.glideOrDefault(getContext(), subject.getImage_url(),patientIv);

        if(isEdit){
            noteEt.setText(noteText);
            // Starts the counter from the existing text; for example, a 120-character note shows
            // 380.
            int remaining = 500 - noteText.length();
            charCounterTv.setText(Integer.toString(remaining));
            mActivity.title_upper.setText(mActivity.getString(R.string.edit_note_header));
        }else {
            charCounterTv.setText(Integer.toString(500));
            mActivity.title_upper.setText(mActivity.getString(R.string.new_note_header));
        }

        noteEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Recounts on every change; at 520 characters remaining is -20, so the counter
                // turns the accent color and the save button hides until the text is back to 500
                // or fewer.
                int remaining = 500 - charSequence.length();
                if(remaining < 0){
                    charCounterTv.setTextColor(ContextCompat.getColor(getContext(),R.color.accent_color));
                    saveBtn.setVisibility(View.GONE);
                } else {
                    charCounterTv.setTextColor(ContextCompat.getColor(getContext(),R.color.white));
                    saveBtn.setVisibility(View.VISIBLE);
                }
                charCounterTv.setText(Integer.toString(remaining));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        return v;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.edit_note_save:
                    String text = noteEt.getText().toString();
                    // Empty text is never sent; the hint is recolored instead. Whitespace-only
                    // text still counts as non-empty. A tap while a save is running sends nothing.
                    if(saveNote != null && saveNote.getStatus() != AsyncTask.Status.FINISHED) {
                        break;
                    }
                    if(text.length() > 0) {
                        // The note id is null for a new note, because onCreate sets it only in
                        // edit mode.
                        saveNote = new SaveNote(text, noteId);
                        saveNote.execute();
                    }else{
                        noteEt.setHintTextColor(ContextCompat.getColor(getContext(),R.color.accent_color));
                    }
                break;
            case R.id.right_upper:
                // Closing drops the typed text without saving it.
                mActivity.getSupportFragmentManager().popBackStack();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the note on a background thread, then leaves the screen once it is saved.
     */
    class SaveNote extends AsyncTask<Void, Void, Void> {
        private String noteTxt;
        private String noteId;
        /**
         * Starts false and becomes true only when the POST returns a non-null reply, so a thrown
         * exception also leaves it false.
         */
        private boolean saved;
        public SaveNote(String text, String noteId){
            this.noteTxt = text;
            this.noteId = noteId;
        }
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs after every request, including failed ones, because doInBackground swallows its
            // exceptions. On a failure the screen stays, with the text, for another try.
            if (saved) {
                mActivity.getSupportFragmentManager().popBackStack();
            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.server_error), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Edit posts to ".../update" with text and note_id; a new note posts to ".../add" with
            // text only. The reply is null when the request fails or its answer is not JSON.
            String path = "https://api.notes-backend.example/v1/users/"+HelperFunctions.getValue(getActivity(),"user_guid") + "/clinician/notes/"+ subjectGuid;
            if(isEdit) {
                path = path + "/update";
                try {
                    JSONObject json = new JSONObject();
                    json.put("text", noteTxt);
                    json.put("note_id", noteId);
                    // Any non-null reply counts as saved; its content is not inspected.
                    saved = HelperFunctions.APIRequestPOST(EditNote.this.getActivity(), path, json , false) != null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                path = path + "/add";
                try {
                    JSONObject json = new JSONObject();
                    json.put("text", noteTxt);
                    saved = HelperFunctions.APIRequestPOST(EditNote.this.getActivity(), path, json , false) != null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

}
