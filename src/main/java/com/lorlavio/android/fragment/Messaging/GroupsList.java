package com.lorlavio.android.fragment.Messaging;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlavio.android.R;
import com.lorlavio.android.models.GroupModel;

import java.util.List;

/**
 * The discussion groups tab. Activities that contain this fragment must implement the
 * {@link GroupsList.OnFragmentInteractionListener} interface. A group row opens its subjects;
 * the "All Patients" row opens the message thread to every patient.
 */
public class GroupsList extends Fragment implements GroupsRecycleAdapter.ListAdapterListener {
    private OnFragmentInteractionListener mListener;

    private List<GroupModel> groups;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.groups = getArguments().getParcelableArrayList("groups");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_groups_list, container, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.group_list);
        list.setAdapter(new GroupsRecycleAdapter(getContext(), groups, this));
        list.setLayoutManager(new LinearLayoutManager(getContext()));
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
    public void toAllParts() {
        // MessageFragment recognises the "allParticipants" guid; the title is the entry's name.
        mListener.toMessage("allParticipants", null, "All Patients", true);
    }

    @Override
    public void toGroupSubjects(String guid, String groupName) {
        mListener.groupToSubjects(guid, groupName);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void groupToSubjects(String guid, String groupName);

        void toMessage(String subjectGuid, String groupId, String subjectName, boolean isExisting);
    }
}
