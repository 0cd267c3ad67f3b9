/*
 * Lists daily check-ins in a RecyclerView, each as a date and either a confident or a
 * not-confident icon, with an anchor line on the check-in with the latest date. The constructor
 * finds that latest entry once by scanning the list. On an empty list it instead writes a no-data
 * message into a view looked up in the hosting activity. Each bind compares its check-in with the
 * saved entry through equals.
 */
package com.lorlavio.android.fragment.ParticipantProfile.Graph;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.models.DailyCheckinModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DailyCheckingRecycleAdapter extends RecyclerView.Adapter<DailyCheckingRecycleAdapter.DailyCheckinHolder> {
    private Context context;
    private ArrayList<DailyCheckinModel> dailyCheckin;
    private DailyCheckinModel mostRecent;
    private SimpleDateFormat sdf = new SimpleDateFormat("M/dd");
    private TextView prevCheckins;
    private int latestIndex = 0;

    public DailyCheckingRecycleAdapter(Context context, ArrayList<DailyCheckinModel> dailyCheckin){
        this.context = context;
        this.dailyCheckin = dailyCheckin;
        // context must be an Activity for this cast; the looked-up view is written only when the
        // list is empty.
        this.prevCheckins = (TextView) ((Activity) context).findViewById(R.id.tvPreviousCheckins);

        // Tracks the index of the latest date. Only a strictly later date replaces it, so on a tie
        // the first entry wins. An empty list leaves latestIndex at 0.
        for(int i = 0; i < this.dailyCheckin.size(); ++i){
            if(dailyCheckin.get(i).getDate().after( dailyCheckin.get(latestIndex).getDate())){
                latestIndex = i;
            }
        }

        if(dailyCheckin.size() != 0) {
            mostRecent = dailyCheckin.get(latestIndex);
        }else {
            prevCheckins.setText(R.string.daily_checkin_no_data);
            // The plain float overload of setTextSize takes scaled pixels, so this is 15sp.
            prevCheckins.setTextSize(15);
        }
    }

    @NonNull
    @Override
    public DailyCheckinHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against parent for its layout params; the RecyclerView attaches the view
        // itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.daily_checkin_list_item, parent, false);
        return new DailyCheckinHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DailyCheckinHolder holder, int position) {
        holder.bind(dailyCheckin.get(position));
    }

    @Override
    public int getItemCount() {
        return dailyCheckin.size();
    }

    public class DailyCheckinHolder extends RecyclerView.ViewHolder {
        private View leftLine, rightLine, anchorLine;
        private TextView checkinDate;
        private ImageView confidentIcon, notConfidentIcon;
        private SimpleDateFormat sdf = new SimpleDateFormat("M/dd");

        public DailyCheckinHolder(View view) {
            super(view);
            this.leftLine = view.findViewById(R.id.leftLine);
            this.rightLine = view.findViewById(R.id.rightLine);
            this.checkinDate = view.findViewById(R.id.tvDate);
            this.confidentIcon = view.findViewById(R.id.ivConfident);
            this.notConfidentIcon = view.findViewById(R.id.ivNotConfident);
            this.anchorLine = view.findViewById(R.id.anchorLine);
        }

        public void bind(DailyCheckinModel checkin) {
            // "M/dd" formats the 5th of March as "3/05".
            this.checkinDate.setText(sdf.format(checkin.getDate()));

            // mostRecent stays null when the list was empty at construction and is never
            // recomputed, so entries added later cannot take the anchor from it.
            if (checkin.equals(mostRecent)){
                this.anchorLine.setVisibility(View.VISIBLE);
            } else {
                this.anchorLine.setVisibility(View.GONE);
            }

            // Each branch sets both icons, so a recycled holder drops the other icon; INVISIBLE
            // keeps the hidden icon's space, so rows stay aligned.
            if(checkin.isConfident()){
                this.confidentIcon.setVisibility(View.VISIBLE);
                this.confidentIcon.setImageResource(R.drawable.confident);
                this.notConfidentIcon.setVisibility(View.INVISIBLE);
            }else {
                this.notConfidentIcon.setVisibility(View.VISIBLE);
                this.notConfidentIcon.setImageResource(R.drawable.not_confident);
                this.confidentIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

}
