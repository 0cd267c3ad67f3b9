/*
 * Fills a grid cell for each CheckboxModel with the image resource from its getColor() and its
 * text. A recycled cell is reused; otherwise the cell layout is inflated with no parent. The two
 * child views are looked up again on every bind, and every item reports id 0.
 */
package com.lorlavio.android.fragment.ParticipantProfile.Graph;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.models.GraphModels.CheckboxModel;

import java.util.ArrayList;

public class CheckboxGridAdapter  extends BaseAdapter {
    private Context context;
    private ArrayList<CheckboxModel> checkboxModels;

    public CheckboxGridAdapter(Context context, ArrayList<CheckboxModel> checkboxModels){
        this.checkboxModels = checkboxModels;
        this.context = context;
    }

    @Override
    public int getCount() {
        return checkboxModels.size();
    }

    @Override
    public Object getItem(int i) {
        return checkboxModels.get(i);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if(view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.grid_checkbox_adapter, null);
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.checkButton);
        TextView tvImageText = (TextView) view.findViewById(R.id.checkText);

        // Both views are set on every bind, so a recycled cell never keeps the previous item's
        // image or text.
        imageView.setImageResource(checkboxModels.get(position).getColor());
        tvImageText.setText(checkboxModels.get(position).getText());
        return view;
    }
}
