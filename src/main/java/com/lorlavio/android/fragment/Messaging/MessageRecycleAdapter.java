/*
 * Shows the messages of one conversation in a RecyclerView, building each row from a JSONObject.
 * When isMe is true, MessageHolder.bind puts the message on the right with the user's own picture
 * and a blue bubble. Otherwise it goes on the left with the sender's picture, a white bubble and,
 * in groups, the screen name. Each left-side bind starts a ProfileCard task, which fetches the
 * sender's profile and builds a dialog that opens when the picture is clicked. The MainActivity
 * supplies the profile bitmap, stored values, the dialog context and the fragment manager.
 */
package com.lorlavio.android.fragment.Messaging;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.fragment.ParticipantProfile.ParticipantProfileMain;
import com.lorlavio.android.util.HelperFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageRecycleAdapter extends RecyclerView.Adapter<MessageRecycleAdapter.MessageHolder> {
    /**
     * Every message is read for text, isMe and date. Depending on the side it is also read for
     * imageUrl, viewed, isGroup, GUID and screenname.
     */
    private List<JSONObject> messages = new ArrayList<>();
    protected Context context;
    private MainActivity mActivity;

    public MessageRecycleAdapter(Context context, List<JSONObject> messages, MainActivity mActivity){
        this.context = context;
        // The caller's list is kept, not copied, so setData clears and refills that same list.
        this.messages = messages;
        this.mActivity = mActivity;
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item, parent, false);
        return new MessageHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, final int position){
        holder.bind(messages.get(position));
    }

    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    public class MessageHolder extends RecyclerView.ViewHolder{
        private TextView text;
        private TextView name;
        private TextView timestamp;
        private ImageView profile_img_right;
        private ImageView profile_img_left;
        private LinearLayout whole;
        private ImageView seen_message;
        public MessageHolder(View view) {
            super(view);
            profile_img_left = (ImageView) view.findViewById(R.id.message_profile_picture_left);
            profile_img_right = (ImageView) view.findViewById(R.id.message_profile_picture_right);
            text = (TextView) view.findViewById(R.id.message_text);
            name = (TextView) view.findViewById(R.id.message_screenname);
            timestamp = (TextView) view.findViewById(R.id.message_timestamp);
            whole = (LinearLayout) view.findViewById(R.id.message_side);
            seen_message = (ImageView) view.findViewById(R.id.ivSeenMessage);
        }

        public void bind(JSONObject message){
            // Any failure in this block, such as a missing key read with getString or getBoolean,
            // is caught at the end and only printed. The steps after the failing one, including
            // the timestamp, are then skipped for that row.
            try {
                text.setText(message.getString("text"));

                if(message.getBoolean("isMe")){
                    // Adding ALIGN_PARENT_RIGHT moves the bubble to the right. The other branch
                    // removes the rule, so a recycled holder switches sides.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) whole.getLayoutParams();
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    whole.setLayoutParams(lp);
                    ((LinearLayout)text.getParent()).setGravity(Gravity.END);
                    profile_img_left.setVisibility(View.GONE);
                    profile_img_right.setVisibility(View.VISIBLE);
                    // The activity's profile_picture bitmap is used when it is set. Only otherwise
                    // is the message's imageUrl used, read with optString so a missing key does
                    // not throw.
                    if(mActivity.profile_picture != null) {
                        profile_img_right.setImageBitmap(mActivity.profile_picture);
                    }
                    else{
                        HelperFunctions.glideOrDefault(context, message.optString("imageUrl"), profile_img_right);
                    }
                    text.setBackground(context.getDrawable(R.drawable.message_bubble_blue));
                    text.setTextColor(ContextCompat.getColor(context, R.color.white));
                    text.setLinkTextColor(ContextCompat.getColor(context, R.color.white));
                    name.setVisibility(View.GONE);

                    // The seen mark shows only for a one-to-one message whose viewed count is
                    // above zero, for example viewed 1 with isGroup false. isGroup is read only
                    // when viewed is present and not JSON null.
                    if(!message.isNull("viewed")) {
                        if(message.getInt("viewed") > 0  && !message.getBoolean("isGroup")){
                            seen_message.setVisibility(View.VISIBLE);
                        }else{
                            seen_message.setVisibility(View.GONE);
                        }
                    }
                }
                else{
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) whole.getLayoutParams();
                    lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    whole.setLayoutParams(lp);
                    ((LinearLayout)text.getParent()).setGravity(Gravity.START);
                    profile_img_right.setVisibility(View.GONE);
                    profile_img_left.setVisibility(View.VISIBLE);
                    final String GUID = message.getString("GUID");
                    String profile_url = message.optString("imageUrl");
                    HelperFunctions.glideOrDefault(context, profile_url, profile_img_left);
                    // Creating the card starts its profile request at once, on every bind of a
                    // left-side row.
                    final ProfileCard cardDialog = new ProfileCard(profile_url, GUID);

                    profile_img_left.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            AlertDialog dialog = cardDialog.getAlertDialog();
                            // The dialog exists only after the card's request has returned a
                            // profile with a full name. A click before that, or after a failed
                            // request, does nothing.
                            if (dialog != null) {
                                dialog.show();
                            }
                        }
                    });

                    text.setBackground(context.getDrawable(R.drawable.message_bubble_white));
                    text.setTextColor(ContextCompat.getColor(context, R.color.black_type));
                    text.setLinkTextColor(ContextCompat.getColor(context, R.color.black_type));
                    seen_message.setVisibility(View.GONE);

                    // Only group rows show the name; the isMe branch hides it on a recycled holder.
                    name.setVisibility(message.getBoolean("isGroup") ? View.VISIBLE : View.GONE);
                    if(message.getBoolean("isGroup")){
                        name.setText(message.getString("screenname") + " | ");
                    }
                }

                // Dates that already read as a time of day (a ':' at index 1 or 2) are shown as they are; others get formatted.
                if(message.getString("date").charAt(1) != ':' && message.getString("date").charAt(2) != ':') {
                    // For example, 10:45 has ':' at index 2 and is shown as it is. A string with
                    // no ':' at index 1 or 2 goes through dateFormatting with true. A string
                    // shorter than three characters throws in the check and is caught below.
                    timestamp.setText(HelperFunctions.dateFormatting(message.getString("date"), true));
                } else {
                    timestamp.setText(message.getString("date"));
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fetches one participant's profile off the main thread and builds the dialog card from it.
     * The constructor calls execute, so each instance runs once.
     */
    class ProfileCard extends AsyncTask <Void, Void, String> {
        String GUID;
        String imageURL;
        AlertDialog alertDialog;
        String fullName;
        View card;
        ProfileCard(String imageURL, String guid) {
            this.imageURL = imageURL;
            this.GUID = guid;
            execute();
        }
        @Override
        protected String doInBackground(Void... arg0) {
            // The request names the profiled participant by GUID and names the current user, read
            // from the stored user_guid value, as the requester.
            String curr_user = HelperFunctions.getValue(mActivity, "user_guid");
            String url = "https://api.service.example/v1/users/" + GUID + "/profile?requester_guid=" + curr_user;
            return HelperFunctions.APIRequestGET(mActivity, url);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Expects a profile object that holds full_name. If the result can't be parsed or
                // a key is missing, the error is printed and no dialog is built.
                JSONObject jobj = new JSONObject(result);
                JSONObject profile = jobj.getJSONObject("profile");;
                this.fullName = profile.getString("full_name");
                generateAlertDialog();
            }
            catch (JSONException e){
                e.printStackTrace();
            }
        }

        private void generateAlertDialog() {
            alertDialog = new AlertDialog.Builder(mActivity).create();
            // The card is inflated with no parent and handed to the dialog through setView at the
            // end.
            card = LayoutInflater.from(mActivity).inflate(R.layout.message_profile_card, null, false);
            ImageView card_profile_pic = (ImageView) card.findViewById(R.id.iv_profile);
            TextView card_name = (TextView) card.findViewById(R.id.tv_name);
            HelperFunctions.glideOrDefault(context, imageURL, card_profile_pic);
            card_name.setText(fullName);
            card_name.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Closes the card, then swaps the fragHolder content for
                    // ParticipantProfileMain, passing the GUID as a char array under patient_guid.
                    // The change is added to the back stack, so Back returns to the conversation.
                    alertDialog.dismiss();
                    Bundle arguments = new Bundle();
                    arguments.putCharArray("patient_guid", GUID.toCharArray());

                    ParticipantProfileMain fragment = new ParticipantProfileMain();
                    fragment.setArguments(arguments);
                    FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fragHolder, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });

            card.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The close icon only dismisses the dialog; it stays built and shows again on
                    // the next picture click.
                    alertDialog.dismiss();
                }
            });
            alertDialog.setView(card);
        }

        AlertDialog getAlertDialog(){
            return this.alertDialog;
        }
    }

    public void setData(List<JSONObject> messages){
        // Clears and refills the list given to the constructor, then redraws all rows.
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }
}
