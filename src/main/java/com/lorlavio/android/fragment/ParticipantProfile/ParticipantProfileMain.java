/*
 * Shows one participant's profile header and hosts a graph fragment and a notes fragment beneath
 * it. onCreate finds the participant in MainActivity's patient list from a "patient_guid"
 * char-array argument. onCreateView takes over the activity's shared top-bar buttons, fills the
 * header and adds the two children once, or pops itself with a toast when no participant was
 * found. Clicks open the patient details screen, go back, or pass the participant to the host's
 * toMessage. onAttach requires the host to implement OnFragmentInteractionListener.
 */
package com.lorlavio.android.fragment.ParticipantProfile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.fragment.ParticipantProfile.Graph.ParticipantGraph;
import com.lorlavio.android.fragment.ParticipantProfile.Notes.Notes;
import com.lorlavio.android.fragment.ParticipantProfile.PatientDetails.PatientDetails;
import com.lorlavio.android.models.PatientModel;
import com.lorlavio.android.util.HelperFunctions;

import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

public class ParticipantProfileMain extends Fragment implements View.OnClickListener{
    private MainActivity mActivity;
    private OnFragmentInteractionListener mListener;
    private ImageView user_image, infoCircle;
    private TextView user_name, full_name, loc_date, loc_title;
    private Button info;
    private Fragment graph, notes;

    private PatientModel participant;

    /**
     * The Bundle is empty; the "patient_guid" char array that onCreate reads is not added here.
     */
    public static ParticipantProfileMain newInstance() {
        ParticipantProfileMain fragment = new ParticipantProfileMain();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is cast to MainActivity, so this fragment works only inside that activity.
        mActivity=(MainActivity)getActivity();
        if (getArguments() != null) {
            String guid = new String(getArguments().getCharArray("patient_guid"));

            // indexOf matches by PatientModel.equals, so this probe carries only the guid and an
            // empty id, and a patient is found only if equals matches on those fields.
            PatientModel tempPatient = new PatientModel();
            tempPatient.setGuid(guid);
            tempPatient.setId("");
            int index = mActivity.patients.indexOf(tempPatient);
            // A miss leaves participant null, which onCreateView turns into a pop and a toast.
            if(index > -1){
                participant = mActivity.patients.get(index);
            }
            // Registers the SignalR client's Android platform component; this runs only when
            // arguments are present.
            Platform.loadPlatformComponent(new AndroidPlatformComponent());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_participant_profile_main, container, false);

        user_name = rootView.findViewById(R.id.pp_user_name);
        full_name = rootView.findViewById(R.id.pp_full_name);
        user_image = rootView.findViewById(R.id.pp_user_image);
        info = rootView.findViewById(R.id.patientInfo);
        infoCircle = rootView.findViewById(R.id.infoCircle);
        loc_title = rootView.findViewById(R.id.pp_loc);
        loc_date = rootView.findViewById(R.id.pp_date);

        infoCircle.setOnClickListener(this);
        info.setOnClickListener(this);

        // The top-bar views belong to MainActivity and are shared, so this fragment replaces
        // whatever click listener and icon another screen gave them.
        mActivity.left_upper.setOnClickListener(this);
        mActivity.left_upper.setBackground(mActivity.getDrawable(R.drawable.arrow));
        mActivity.left_upper.setVisibility(View.VISIBLE);

        mActivity.right_upper.setOnClickListener(this);
        mActivity.right_upper.setBackground(mActivity.getDrawable(R.drawable.messgbubble));
        mActivity.right_upper.setVisibility(View.VISIBLE);

        mActivity.title_upper.setText(mActivity.getString(R.string.participants_profile_header));

        // popBackStack is asynchronous, so the view is still returned here, with nothing else
        // filled in.
        if(participant == null){
            mActivity.getSupportFragmentManager().popBackStack();
            Toast.makeText(mActivity, "No patient profile exists for this user.", Toast.LENGTH_LONG).show();
        }
        else {
            user_name.setText(participant.getScreen_name());
            full_name.setText(participant.getFull_name());
            HelperFunctions.glideOrDefault(getContext(), participant.getImage_url(), user_image);
            // Children kept on the back stack or restored by the system are reused, so a view made
            // again gets no second graph and notes.
            graph = getChildFragmentManager().findFragmentById(R.id.pp_graph);
            notes = getChildFragmentManager().findFragmentById(R.id.pp_notes);
            if (graph == null) {
                // The graph gets this view's location title and date TextViews to write into.
                graph = ParticipantGraph.newInstance(loc_title, loc_date);

                char [] guidArray = participant.getGuid().toCharArray();
                // One Bundle carries the guid to both children, under the same key and in the same
                // char-array form this fragment reads.
                Bundle args = new Bundle();
                args.putCharArray("patient_guid", guidArray);
                graph.setArguments(args);

                getChildFragmentManager().beginTransaction().add(R.id.pp_graph, graph).commit();

                // notes is made only together with a new graph, and each is added in its own
                // commit.
                notes = new Notes();
                notes.setArguments(args);
                getChildFragmentManager().beginTransaction().add(R.id.pp_notes, notes).commit();
            }
        }

        return rootView;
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

    public interface OnFragmentInteractionListener {
        void toMessage(String inputRecipientGuid, final String inputAction, String recipientName, boolean isChat);
    }

    /**
     * Both fields must be non-null, which holds only after onCreateView has added or found the
     * children; notes is removed first, in its own commit.
     */
    public void removingNested(){
        getChildFragmentManager().beginTransaction().remove(notes).commit();
        getChildFragmentManager().beginTransaction().remove(graph).commit();
    }

    @Override
    public void onClick(View v) {
        char [] guidArray ;
        Bundle args;
        FragmentTransaction transaction;
        switch (v.getId()){
            case R.id.infoCircle:
            case R.id.patientInfo:
                // PatientDetails gets the guid in the same "patient_guid" char-array form.
                guidArray = participant.getGuid().toCharArray();
                args = new Bundle();
                args.putCharArray("patient_guid", guidArray);
                PatientDetails details = new PatientDetails();
                details.setArguments(args);
                // The activity's fragment manager replaces the whole fragHolder, and the
                // back-stack entry lets Back return to this profile.
                transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragHolder, details);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.left_upper:
                mActivity.getSupportFragmentManager().popBackStack();
                break;
            case R.id.pp_send_message:
            case R.id.right_upper:
                // Passes the participant's guid, no action, the screen name, and true for isChat.
                mListener.toMessage(participant.getGuid(), null,
                        participant.getScreen_name(), true);
                break;
            default: break;
        }
    }
}
