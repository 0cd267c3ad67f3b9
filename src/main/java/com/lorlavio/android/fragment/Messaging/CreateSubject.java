package com.lorlavio.android.fragment.Messaging;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CreateSubject.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link CreateSubject#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CreateSubject extends Fragment implements View.OnClickListener {
    /**
     * Form for naming a new subject inside a group. On submit, the host is asked to open a message
     * screen for it.
     */
    private OnFragmentInteractionListener mListener;
    private String groupGuid;
    private String groupName;
    private TextView groupNameText;
    private EditText subjectName;
    private Button submit;

    /**
     * Use this factory method to create a new instance of
     * this fragment for the group with this guid and name.
     *
     * @return A new instance of fragment CreateSubject.
     */
    public static CreateSubject newInstance(String guid, String name) {
        CreateSubject fragment = new CreateSubject();

        Bundle args = new Bundle();
        args.putCharArray("guid", guid.toCharArray());
        args.putCharArray("name", name.toCharArray());

        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Expects "guid" and "name" stored as char arrays, as newInstance puts them.
            this.groupGuid = new String(getArguments().getCharArray("guid"));
            this.groupName = new String(getArguments().getCharArray("name"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_create_subject, container, false);
        groupNameText = (TextView) view.findViewById(R.id.create_subject_group_name);
        // groupName is set in onCreate, which runs before onCreateView.
        groupNameText.setText(this.groupName);

        subjectName = (EditText)  view.findViewById(R.id.create_subject_name);

        ((MainActivity)getActivity()).right_upper.setVisibility(View.GONE);

        submit = (Button)  view.findViewById(R.id.create_subject_submit);
        submit.setOnClickListener(this);
        return view;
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

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.create_subject_submit:
                String name = subjectName.getText().toString();

                // An empty name is ignored without feedback. There is no trim, so a name of only
                // spaces still passes.
                if (name.length() > 0) {
                    // "newTopic" fills the first parameter, and isExisting false tells the host
                    // this subject does not exist yet.
                    mListener.toMessage("newTopic", groupGuid, name, false);
                }
                break;
        }
    }

    /**
     * Same signature as ConversationsList's listener, so one host method serves both fragments.
     */
    public interface OnFragmentInteractionListener {
        void toMessage(String subjectGuid, String groupId, String subjectName, boolean isExisting);
    }
}
