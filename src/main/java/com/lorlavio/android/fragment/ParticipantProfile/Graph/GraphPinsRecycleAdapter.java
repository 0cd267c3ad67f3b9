/*
 * Lists only the GraphModel entries marked as pins, in the reverse of their input order, with each
 * row showing the pin's name and date. A tap on a row hands that pin's date and name to the
 * ListAdapterListener. The constructor and setData filter in the same way, and setData leaves
 * notifying the adapter to its caller.
 */
package com.lorlavio.android.fragment.ParticipantProfile.Graph;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.models.GraphModels.GraphModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GraphPinsRecycleAdapter extends RecyclerView.Adapter<GraphPinsRecycleAdapter.GraphPinHolder> {

    private List<GraphModel> pins = new ArrayList<>();
    private ListAdapterListener mFragment;

    protected Context context;

    public GraphPinsRecycleAdapter(Context context, List<GraphModel> data, ListAdapterListener mFragment) {
        this.mFragment = mFragment;

        //order pins from most recent to least recent
        for (int i = data.size() - 1; i >= 0; i--) {
            if (data.get(i).getIsPin()) {
                pins.add(data.get(i));
            }
        }

        this.context = context;
    }

    public void setData(List<GraphModel> data) {
        pins.clear();
        //order pins from most recent to least recent
        for (int i = data.size() - 1; i >= 0; i--) {
            if (data.get(i).getIsPin()) {
                pins.add(data.get(i));
            }
        }
    }

    @Override
    public GraphPinHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.participant_pin_list_item, parent, false);
        return new GraphPinHolder(rowView);
    }

    @Override
    public int getItemCount() {
        return pins.size();
    }

    @Override
    public void onBindViewHolder(GraphPinHolder holder, int position) {

        holder.bind(pins.get(position), position);
    }

    public class GraphPinHolder extends RecyclerView.ViewHolder {

        private TextView pin_type;
        private TextView pin_date;

        public GraphPinHolder(View itemView) {
            super(itemView);

            pin_type = (TextView) itemView.findViewById(R.id.graph_pin_type);
            pin_date = (TextView) itemView.findViewById(R.id.graph_pin_date);
        }

        public void bind(final GraphModel item, int position) {

            pin_type.setText(item.getName());
            // Slashes are quoted literals; month and day have no zero padding and the year has two
            // digits.
            pin_date.setText(new SimpleDateFormat("M'/'d'/'yy").format(item.getDate()));

            ((View) pin_type.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is on pin_type's parent view and is replaced on each bind, so a
                    // recycled row reports the item now bound to it.
                    mFragment.listClicked(item.getDate(), item.getName());
                }
            });

        }
    }

    /**
     * Implemented by the owner to react to a tapped pin.
     */
    public interface ListAdapterListener {
        void listClicked(Date date, String pinType);
    }

}
