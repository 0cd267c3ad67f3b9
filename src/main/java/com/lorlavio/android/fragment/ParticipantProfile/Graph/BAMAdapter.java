/*
 * Turns a list of BAMAdapterModel rows into list rows, each with an icon, a name and either a bold
 * text value or a score button. Only the names "Overall", "Reported Use" and "Number of Days",
 * matched exactly, get the text form. Other rows get a button labelled with the model value
 * shifted by 3.5, truncated and held to 0 through 7. setScoreBackground colours the button from
 * the same shifted value, in one order or the reverse depending on words in the name. Rows are
 * recycled, with their child views cached in a ViewHolder kept as the row's tag.
 */
package com.lorlavio.android.fragment.ParticipantProfile.Graph;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.models.GraphModels.BAMAdapterModel;

import java.util.ArrayList;

public class BAMAdapter extends BaseAdapter {

    private Activity context;
    private int layout;
    private ArrayList<BAMAdapterModel> bamModel;
    private LayoutInflater inflater;

    public BAMAdapter(Activity context, int layout, ArrayList<BAMAdapterModel> bamModel){
        super();
        this.context = context;
        this.layout = layout;
        this.bamModel = bamModel;
        // The inflater is made once here and reused by every getView call.
        inflater = LayoutInflater.from(context);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bamModel.size();
    }

    @Override
    public Object getItem(int position) {
        return bamModel.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        BAMAdapterModel bam = bamModel.get(position);
        if(convertView == null) {
            // Inflated against parent so the row gets the list's layout params, but not attached,
            // since the ListView attaches the returned view itself.
            convertView = inflater.inflate(R.layout.bam_listview, parent, false);
            holder = new ViewHolder();

            holder.ivBAM = (ImageView) convertView.findViewById(R.id.bamImage);
            holder.tvBAM = (TextView) convertView.findViewById(R.id.bamText);
            holder.tvButtonText = (TextView) convertView.findViewById(R.id.bamButtonText);
            holder.tvButton = (Button) convertView.findViewById(R.id.bamButton);

            // Keeping the holder as the tag lets a recycled row skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        if(bamModel.get(position) != null) {
            // Both branches set the visibility and typeface of each view they touch, because a
            // recycled row may still hold the state of a row of the other kind.
            if (bam.getName().equals("Overall") || bam.getName().equals("Reported Use") ||
                    bam.getName().equals("Number of Days")) {
                holder.tvButtonText.setVisibility(View.VISIBLE);
                holder.tvButtonText.setTypeface(Typeface.DEFAULT_BOLD);
                holder.tvBAM.setTypeface(Typeface.DEFAULT_BOLD);
                holder.tvButton.setVisibility(View.GONE);
                holder.tvButtonText.setText(bam.getButtonReplace());
            }
            else {
                holder.tvBAM.setTypeface(Typeface.DEFAULT);
                holder.tvButtonText.setTypeface(Typeface.DEFAULT);
                holder.tvButtonText.setVisibility(View.GONE);
                holder.tvButton.setVisibility(View.VISIBLE);
                // The label is value + 3.5 cast to int, which truncates toward zero: -1.2 gives
                // 2.3 and "2", -4 gives -0.5 and "0", 3.6 gives 7.1 and "7"; the two checks clamp
                // before any cast.
                if((bam.getValue() + 3.5) < 0  ){
                    holder.tvButton.setText("0");
                }
                else if ((bam.getValue() + 3.5) > 7) {
                    holder.tvButton.setText("7");
                }
                else {
                    holder.tvButton.setText(String.valueOf((int) (bam.getValue() + 3.5)));
                }
            }

            // Called for text rows too, though their button is hidden.
            setScoreBackground(bam.getValue(), bam.getName(), holder);

            holder.tvBAM.setText(bam.getName());
            holder.ivBAM.setImageResource(bam.getImage());
        }
        return convertView;
    }

    private void setScoreBackground(double value, String name, ViewHolder holder){
        // i has the same shift but no clamp, so it can fall below 0 or above 7, and the <= 0 and
        // >= 7 branches take those ends; value -3.9 gives -0.4, cast to 0.
        int i = (int) (value+3.5);
        // These case-sensitive substring tests pick the ascending scale, where i maps to
        // background i; every other name uses the reversed scale, so i = 2 gives ws_4_que_2_bg
        // here but ws_4_que_5_bg below.
        if(name.contains("Confidence") || name.contains("meeting") || name.contains("Spiritual") ||
                name.contains("Activities") || name.contains("Time") || name.contains("Overall")){
            if(i  <= 0){
                holder.tvButton.setBackgroundResource(R.drawable.ws_4_que_0_bg);
            }
            else if(i == 1){
                holder.tvButton.setBackgroundResource(R.drawable.ws_4_que_1_bg);
            }
            else if(i == 2){
                holder.tvButton.setBackgroundResource(R.drawable.ws_4_que_2_bg);
            }
            else if(i == 3){
                holder.tvButton.setBackgroundResource(R.drawable.ws_4_que_3_bg);
            }
            else if(i == 4){
                holder.tvButton.setBackgroundResource(R.drawable.ws_4_que_4_bg);
            }
            else if(i == 5){
                holder.tvButton.setBackgroundResource(R.drawable.ws_4_que_5_bg);
            }
            else if(i == 6){
                holder.tvButton.setBackgroundResource(R.drawable.ws_4_que_6_bg);
            }
            else if(i >= 7){
                holder.tvButton.setBackgroundResource(R.drawable.ws_4_que_7_bg);
            }
        }
        else {
            // Reversed scale: the background index is 7 - i, with i >= 7 taking index 0 and i <= 0
            // taking index 7.
            if (i >= 7) {
                holder.tvButton.setBackgroundResource(R.drawable.ws_4_que_0_bg);
            }
            else if(i == 6){
                holder.tvButton.setBackgroundResource(R.drawable.ws_4_que_1_bg);
            }
            else if(i == 5){
                holder.tvButton.setBackgroundResource(R.drawable.ws_4_que_2_bg);
            }
            else if(i == 4){
                holder.tvButton.setBackgroundResource(R.drawable.ws_4_que_3_bg);
            }
            else if(i == 3){
                holder.tvButton.setBackgroundResource(R.drawable.ws_4_que_4_bg);
            }
            else if(i == 2){
                holder.tvButton.setBackgroundResource(R.drawable.ws_4_que_5_bg);
            }
            else if(i == 1){
                holder.tvButton.setBackgroundResource(R.drawable.ws_4_que_6_bg);
            }
            else if(i <= 0){
                holder.tvButton.setBackgroundResource(R.drawable.ws_4_que_7_bg);
            }
        }

    }

    /**
     * Holds the four child views looked up once when a row is inflated.
     */
    static class ViewHolder {
        ImageView ivBAM;
        TextView tvBAM;
        Button tvButton;
        TextView tvButtonText;
    }
}
