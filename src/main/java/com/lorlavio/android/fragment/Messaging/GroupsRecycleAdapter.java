/*
 * Shows the messaging groups in a RecyclerView and turns a click on a row into a
 * ListAdapterListener call. onBindViewHolder passes the GroupModel at each position to
 * GroupHolder.bind, which fills in the name, the member count, the picture and the unread
 * indicator and sets where a click goes. setData refills the held list in place and redraws the
 * list.
 */
package com.lorlavio.android.fragment.Messaging;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.models.GroupModel;

import java.util.ArrayList;
import java.util.List;

public class GroupsRecycleAdapter extends RecyclerView.Adapter<GroupsRecycleAdapter.GroupHolder> {
    /**
     * toAllParts is for the row whose isAll is true; toGroupSubjects is for every other row and
     * gets that group's id and name.
     */
    public interface ListAdapterListener {
        void toAllParts();
        void toGroupSubjects(String guid, String groupName);
    };

    private ListAdapterListener mFragment;
    private List<GroupModel> groups = new ArrayList<>();
    protected Context context;

    public GroupsRecycleAdapter(Context context, List<GroupModel> groups, ListAdapterListener mFragment){
        this.context = context;
        // The caller's list is kept, not copied, so setData clears and refills that same list. A
        // null list shows no rows until setData fills a list of the adapter's own.
        this.groups = groups;
        this.mFragment = mFragment;
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_item, parent, false);
        return new GroupHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return groups != null ? groups.size() : 0;
    }
    @Override
    public void onBindViewHolder(GroupHolder holder, final int position){
        holder.bind(groups.get(position));
    }

    /**
     * Clears the held list, first creating one if the constructor got null, copies the new groups
     * in and redraws all rows.
     */
    public void setData(List<GroupModel> groups){
        if (this.groups == null) this.groups = new ArrayList<>();
        this.groups.clear();
        this.groups.addAll(groups);
        notifyDataSetChanged();
    }

    public class GroupHolder extends RecyclerView.ViewHolder{
        private TextView groupName;
        private TextView groupSize;
        private ImageView groupImage;
        private View unreadIndicator;
        private RelativeLayout list_item;

        public GroupHolder(View view) {
            super(view);
            groupImage = (ImageView) view.findViewById(R.id.group_profile_pic);
            groupName = (TextView) view.findViewById(R.id.group_list_name);
            groupSize = (TextView) view.findViewById(R.id.group_list_size);
            list_item = (RelativeLayout) view.findViewById(R.id.group_list_item);
            unreadIndicator = view.findViewById(R.id.unreadIndicator);
        }

        public void bind(final GroupModel group){
            groupName.setText(group.getName());
            // The text is the size value, a space and the group_size_text string, so a size of 5
            // reads as 5 followed by that string.
            String sizeText = group.getSize() + " " + context.getString(R.string.group_size_text);
            groupSize.setText(sizeText);

            // The image and a click listener are set in both branches, so a recycled holder never
            // keeps the previous row's picture or target.
            if (group.isAll()) {
                groupImage.setImageResource(R.drawable.all_group);
                list_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFragment.toAllParts();
                    }
                });
            } else {
                groupImage.setImageResource(R.drawable.group);
                list_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener captures the final group parameter, so each row calls back
                        // with the id and name it was bound with.
                        mFragment.toGroupSubjects(group.getId(), group.getName());
                    }
                });
            }

            // INVISIBLE hides the indicator but keeps its layout space. Both branches set the
            // visibility, so a recycled row does not keep the last value.
            if(!group.getHasUnread()){
                unreadIndicator.setVisibility(View.INVISIBLE);
            } else {
                unreadIndicator.setVisibility(View.VISIBLE);
            }
        }
    }
}
