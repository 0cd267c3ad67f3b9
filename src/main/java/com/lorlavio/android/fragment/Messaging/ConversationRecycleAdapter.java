/*
 * Shows a list of conversations in a RecyclerView and passes each row's click to a
 * ListAdapterListener. onCreateViewHolder inflates a row, and onBindViewHolder hands the
 * ConversationModel at that position to ConversationHolder.bind. bind sets the picture, the read
 * or unread colors, the subject, the date and the preview text, then installs the click listener.
 * setData replaces the rows in place and redraws the list.
 */
package com.lorlavio.android.fragment.Messaging;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.models.ConversationModel;
import com.lorlavio.android.util.HelperFunctions;

import java.util.ArrayList;
import java.util.List;

public class ConversationRecycleAdapter  extends RecyclerView.Adapter<ConversationRecycleAdapter.ConversationHolder> {
    /**
     * Callbacks for a clicked row. markRead is for a conversation not yet read and also gets the
     * message guid; selectedConversation is for one already read. ConversationsList opens the
     * conversation in both cases, after a POST in the markRead case.
     */
    public interface ListAdapterListener {
        void markRead(String messageGuid, String subjectGuid, String groupId, String subjectName);
        void selectedConversation(String guid, String groupId, String subjectName);
    };

    private ListAdapterListener mFragment;
    private List<ConversationModel> chats = new ArrayList<>();
    protected Context context;
    public ConversationRecycleAdapter(Context context, List<ConversationModel> chats, ListAdapterListener mFragment){
        this.context = context;
        // The caller's list is kept, not copied, so setData clears and refills that same list. A
        // null list shows no rows until setData fills a list of the adapter's own.
        this.chats = chats;
        this.mFragment = mFragment;
    }

    @Override
    public ConversationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_list_item, parent, false);
        return new ConversationHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is bound.
        return chats != null ? chats.size() : 0;
    }
    @Override
    public void onBindViewHolder(ConversationHolder holder, final int position){
        holder.bind(chats.get(position));
    }

    /**
     * Clears the held list, first creating one if the constructor got null, copies the new rows in
     * and redraws every row.
     */
    public void setData(List<ConversationModel> chats){
        if (this.chats == null) this.chats = new ArrayList<>();
        this.chats.clear();
        this.chats.addAll(chats);
        notifyDataSetChanged();
    }

    public class ConversationHolder extends RecyclerView.ViewHolder{
        private TextView subjectName;
        private TextView chatDate;
        private TextView chatText;
        private ImageView chatImage;
        private View unreadIndicator;
        private RelativeLayout list_item;

        public ConversationHolder(View view) {
            super(view);
            chatImage = (ImageView) view.findViewById(R.id.msg_list_profile_pic);
            subjectName = (TextView) view.findViewById(R.id.msg_list_name);
            chatDate = (TextView) view.findViewById(R.id.msg_list_date);
            chatText = (TextView) view.findViewById(R.id.msg_list_text);
            list_item = (RelativeLayout) view.findViewById(R.id.msg_list_item);
            unreadIndicator = view.findViewById(R.id.unreadIndicator);
        }

        public void bind(final ConversationModel chat){
            // A non-null group guid marks a group conversation, which gets the fixed group
            // drawable; one-to-one rows pass their image url to HelperFunctions.glideOrDefault.
            if (chat.getGroupGuid() != null) {
                chatImage.setImageResource(R.drawable.group);
            } else {
                HelperFunctions.glideOrDefault(context, chat.getImg_url(), chatImage);
            }

            // Both branches set the background, all three text colors and the indicator, so a
            // recycled holder never keeps the previous row's look. Read rows get the seen colors
            // and an INVISIBLE indicator, which keeps its space; unread rows get a transparent
            // background, white text and a visible indicator.
            if(chat.isRead()){
                list_item.setBackgroundColor(ContextCompat.getColor(context, R.color.seen_message));

                subjectName.setTextColor(ContextCompat.getColor(context, R.color.seen_message_text));
                chatDate.setTextColor(ContextCompat.getColor(context, R.color.seen_message_text));
                chatText.setTextColor(ContextCompat.getColor(context, R.color.seen_message_text));

                unreadIndicator.setVisibility(View.INVISIBLE);
            } else{
                list_item.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
                subjectName.setTextColor(ContextCompat.getColor(context, R.color.white));
                chatDate.setTextColor(ContextCompat.getColor(context, R.color.white));
                chatText.setTextColor(ContextCompat.getColor(context, R.color.white));
                unreadIndicator.setVisibility(View.VISIBLE);
            }

            subjectName.setText(chat.getSubject());
            chatDate.setText(HelperFunctions.dateFormatting(chat.getDateStr(), false));
            // The checks run in order. A last message that is the literal text "null" shows
            // nothing, even for a closed group. Otherwise a group conversation whose getClosed is
            // true shows the closed notice instead of its last message.
            if(chat.getLastMessage().equals("null")){
                chatText.setText("");
            } else if (chat.getGroupGuid() != null && chat.getClosed()) {
                chatText.setText("Closed to new messages");
            } else {
                chatText.setText(chat.getLastMessage());
            }

            list_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isRead is checked when the click happens, not when the row is bound, so once
                    // the first click has set it, later clicks on the same row go to
                    // selectedConversation.
                    if(!chat.isRead()) {
                        mFragment.markRead(chat.getGuid(), chat.getSubjectGuid(), chat.getGroupGuid(), chat.getSubject());
                    } else {
                        mFragment.selectedConversation(chat.getSubjectGuid(), chat.getGroupGuid(), chat.getSubject());
                    }

                    // This changes only the model; the row keeps its unread colors until it is
                    // bound again.
                    chat.setRead(true);
                }
            });
        }
    }
}
