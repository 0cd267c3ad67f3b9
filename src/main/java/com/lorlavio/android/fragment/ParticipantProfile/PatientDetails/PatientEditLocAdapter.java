package com.lorlavio.android.fragment.ParticipantProfile.PatientDetails;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.models.LevelOfCareModel;
import com.lorlavio.android.models.PatientInfoModels;
import com.lorlavio.android.util.HelperFunctions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The listview adapter for editing the levels of care with their start and end dates
 */
public class PatientEditLocAdapter extends BaseAdapter {
    private ArrayList<PatientInfoModels> levelOfCare;
    private final ArrayList<LevelOfCareModel> locFull;
    private Context context;
    private MainActivity mActivity;
    /**
     * The four-argument constructor sets the caller's list here; otherwise the adapter keeps its
     * own. removeRow adds to it.
     */
    private ArrayList<Integer> removeLOC = new ArrayList<>();

    /**
     * Constructor without a list for removed levels of care
     *
     * @param context     the context that the listview is instantiated
     * @param levelOfCare the level of care options shown in the edit dialog
     * @param locFull     the levels of care that are displayed
     */
    public PatientEditLocAdapter(Context context, ArrayList<PatientInfoModels> levelOfCare, ArrayList<LevelOfCareModel> locFull) {
        this.context = context;
        // The context must be a MainActivity; any other context fails this cast.
        mActivity = (MainActivity) context;
        this.levelOfCare = levelOfCare;
        this.locFull = locFull;
    }

    public PatientEditLocAdapter(Context context, ArrayList<PatientInfoModels> levelOfCare, ArrayList<LevelOfCareModel> locFull, ArrayList<Integer> removeLOC) {
        this.context = context;
        mActivity = (MainActivity) context;
        this.levelOfCare = levelOfCare;
        this.locFull = locFull;
        this.removeLOC = removeLOC;
    }

    /**
     * Simply returns the amount of level of care s there are
     *
     * @return the number of level of cares
     */
    @Override
    public int getCount() {
        return locFull.size();
    }

    /**
     * Returns the level of care for the provided position
     *
     * @param position the position of the clicked on level of care
     * @return the level of care at the position
     */
    @Override
    public Object getItem(int position) {
        return locFull.get(position);
    }

    /**
     * Returns the id of the LevelOfCareModel
     *
     * @param position the position of the clicked on level of care
     * @return the id of the level of care at the position
     */
    @Override
    public long getItemId(int position) {
        return locFull.get(position).getLocID();
    }

    /**
     * Creates the row view of the listview
     *
     * @param position                                  the position of the object in the listview
     * @param convertView                               the view being used to display the results
     * @param parent                                    the parent viewgroup for the view being used hold styling props for list view
     * @return the row view with the added items and alterations
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        // This gives the full month name, a two-digit day and a four-digit year, in the default
        // locale.
        final SimpleDateFormat sdp = new SimpleDateFormat("MMMM dd, yyyy");
        final LevelOfCareModel careModel = locFull.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.edit_patient_loc_adapter, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Views are looked up on every call, recycled rows included, so the holder always refers
        // to this row's widgets.
        holder.tvLOC = (TextView) convertView.findViewById(R.id.tvLOC);
        holder.tvStart = (TextView) convertView.findViewById(R.id.tvStart);
        holder.tvEnd = (TextView) convertView.findViewById(R.id.tvEnd);
        holder.remove = (Button) convertView.findViewById(R.id.closeLOC);
        holder.removeBackground = (ImageView) convertView.findViewById(R.id.closeBackground);
//Listener for the holder.tvLOC textview to open the edit dialog for changing the level of care
//Calls editDialog box with the dialog types as LevelOfCare
        final ViewHolder viewHolder = holder;
        // Listeners are set on every call because rows are recycled, and each one captures this
        // call's position.
        holder.tvLOC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<PatientInfoModels> selected = new ArrayList<>();
                selected.add(new PatientInfoModels("LevelOfCare", locFull.get(position).getCareType(), locFull.get(position).getLocID()));
                // The row position is passed as adapterPos, so each row keeps its own stored
                // choices. On dismiss the dialog writes the chosen title into tvLOC, and the
                // TextWatcher below copies it into careType.
                PatientEditDialog dialog = PatientEditDialog.newInstance(levelOfCare, selected, position, viewHolder.tvLOC, R.string.edit_level_of_care);
                dialog.show(mActivity.getFragmentManager(), "dialog");
                mActivity.getFragmentManager().executePendingTransactions();
                // The row is marked as changed as soon as the dialog opens, whether or not a new
                // level is picked.
                locFull.get(position).setChanged(true);
            }
        });
//Listener for the text view so it can modify the level of care type
        // A recycled row view first drops the watcher of its earlier binding, whose position may be
        // stale. The new one is added below, once the row's own text is set.
        holder.tvLOC.removeTextChangedListener(holder.watcher);
        holder.watcher = new TextWatcher() {
            //Nothing to reset here
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            //Sets the text as the care type of the respective object
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text set on tvLOC after the binding becomes the care type. The prompt shown
                // for an empty care type is set before this watcher is added.
                locFull.get(position).setCareType(s.toString());
            }

            //Nothing to change here
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        //Sets the onclick listener for the TextView where the start date is shown
        holder.tvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Calls the dialog box and instantiates it with the start date of careModel
                final PatientEditLocAdapter.DatePickerDialog datePicker = PatientEditLocAdapter.DatePickerDialog.newInstance(careModel.getStart());
                datePicker.show(mActivity.getSupportFragmentManager(), "Pick a Date");
                //Shows the dialog right away so that its dialog exists
                mActivity.getSupportFragmentManager().executePendingTransactions();
                //Once the dialog is dismissed, the picked date is stored
                datePicker.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    //Sets the date to the new date passed in
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // This also runs when the picker is closed without choosing. In that case
                        // it stores the date the picker opened with and still marks the row
                        // changed.
                        locFull.get(position).setStart(datePicker.getDate());
                        locFull.get(position).setChanged(true);
                        viewHolder.tvStart.setText(sdp.format(locFull.get(position).getStart()));
                    }
                });
            }
        });
//Sets the onclick listener for the TextView where the end date is shown
        holder.tvEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Calls the dialog box and instantiates it with the end date, or the start date if there is no end date
                final PatientEditLocAdapter.DatePickerDialog datePicker;
                // With no end date the picker opens on the start date.
                if (careModel.getEnd() == null)
                    datePicker = PatientEditLocAdapter.DatePickerDialog.newInstance(careModel.getStart());
                else
                    datePicker = PatientEditLocAdapter.DatePickerDialog.newInstance(careModel.getEnd());
                datePicker.show(mActivity.getSupportFragmentManager(), "Pick a Date");
                //Shows the dialog right away so that its dialog exists
                mActivity.getSupportFragmentManager().executePendingTransactions();
                //Once the dialog is dismissed, the picked date is stored
                datePicker.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    //Sets the date to the new date passed in
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Closed without choosing, the picker still holds the very start date it
                        // opened on, and a row without an end date keeps none.
                        if (careModel.getEnd() == null && datePicker.getDate() == careModel.getStart())
                            return;
                        locFull.get(position).setEnd(datePicker.getDate());
                        locFull.get(position).setChanged(true);
                        viewHolder.tvEnd.setText(sdp.format(locFull.get(position).getEnd()));
                    }
                });
            }
        });
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeRow(position, parent);
            }
        });
        holder.removeBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeRow(position, parent);
            }
        });
        // getCareType must not be null. An empty care type shows the prompt instead.
        if(locFull.get(position).getCareType().equals("")){
            holder.tvLOC.setText(R.string.spinner_cover_select_one);
        } else {
            holder.tvLOC.setText(locFull.get(position).getCareType());
        }
        holder.tvLOC.addTextChangedListener(holder.watcher);
        holder.tvStart.setText(sdp.format(locFull.get(position).getStart()));
        // A null end date is allowed and shows a prompt, but the start date must not be null.
        if (locFull.get(position).getEnd() != null) {
            holder.tvEnd.setText(sdp.format(locFull.get(position).getEnd()));
        } else {
            holder.tvEnd.setText("Pick an End Date");
        }
        return convertView;
    }

    /**
     * Removes the level of care from the listview
     * @param position the position of the remove button
     * @param parent the listview in which the removal button exists. Only used for updating the height of the layout
     */
    private void removeRow(int position, ViewGroup parent) {
        // The id is recorded before the row is removed. notifyDataSetChanged rebinds the rows so
        // their captured positions match the shorter list. parent must be a ListView.
        removeLOC.add(locFull.get(position).getLocID());
        locFull.remove(position);
        notifyDataSetChanged();
        HelperFunctions.setListViewHeightFromChildren((ListView) parent);
    }

    static class ViewHolder {
        TextView tvLOC, tvStart, tvEnd;
        Button remove;
        ImageView removeBackground;
        TextWatcher watcher;
    }

    public static class DatePickerDialog extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {

        private Date date;

        public static DatePickerDialog newInstance(Date date) {
            DatePickerDialog dialog = new DatePickerDialog();
            dialog.date = date;
            // The date goes in the arguments too, which a dialog recreated by the framework (on
            // rotation, say) through the empty constructor gets back.
            Bundle args = new Bundle();
            args.putSerializable("date", date);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar calendar = Calendar.getInstance();
            // date must not be null here, because Calendar.setTime dereferences it. A recreated
            // dialog takes it from its arguments.
            if (date == null)
                date = (Date) getArguments().getSerializable("date");
            calendar.setTime(date);
            return new android.app.DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker gives a full year and a zero-based month. This Date constructor takes the
            // year minus 1900 and the same zero-based month, so a picker year of 2000 becomes 100.
            // The resulting time is midnight, local time.
            date = new Date(year - 1900, month, day);
            dismiss();
        }

        public Date getDate() {
            // This returns the initial date until a date has been set.
            return date;
        }
    }
}
