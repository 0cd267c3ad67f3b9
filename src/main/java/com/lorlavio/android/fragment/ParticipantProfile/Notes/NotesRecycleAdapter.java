/*
 * Binds note models to list rows, holding its own copy of the given list in reverse order. Each
 * row shows the formatted date and text and expands or collapses on tap. Its edit button sends the
 * note to the listener. Its delete button starts a DeleteNote request and removes the row at once,
 * without waiting for the reply. The context must be MainActivity, which DeleteNote uses to read
 * the stored user guid.
 */
package com.lorlavio.android.fragment.ParticipantProfile.Notes;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlavio.android.R;
import com.lorlavio.android.activities.MainActivity;
import com.lorlavio.android.models.NotesModel;
import com.lorlavio.android.util.HelperFunctions;

import java.util.ArrayList;
import java.util.List;

//Adapter for the recycler view containing the notes on the patient's overview.

public class NotesRecycleAdapter extends RecyclerView.Adapter<NotesRecycleAdapter.NotesHolder>{
    private List<NotesModel> notes = new ArrayList<NotesModel>();
    private ListAdapterListener mFragment;
    private MainActivity mActivity;

    public NotesRecycleAdapter(Context c, List<NotesModel> list, ListAdapterListener l){
        // Copies in reverse, so a list of A, B, C is shown as C, B, A; later changes to the
        // caller's list are not seen here.
        for(int i = list.size()-1;i >= 0;--i){
            notes.add(list.get(i));
        }

        this.mFragment = l;
        mActivity = (MainActivity) c;
    }

    @Override
    public NotesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View notesView =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.notes_list_item, parent, false);
        return new NotesHolder(notesView);
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    /**
     * Replaces the rows with the new list reversed; the view refreshes only after a notify call.
     */
    public void setData(List<NotesModel> notes){
        this.notes.clear();
        for(int i = notes.size()-1;i >= 0;--i){
            this.notes.add(notes.get(i));
        }
    }

    @Override
    public void onBindViewHolder(NotesHolder holder, int position) {
        holder.bind(notes.get(position), position);
    }

    public class NotesHolder extends RecyclerView.ViewHolder{
        TextView text;
        LinearLayout surface;
        ImageView edit;
        ImageView delete;
        public NotesHolder(View v) {
            super(v);
            text = (TextView) v.findViewById(R.id.notes_text);
            surface = (LinearLayout) v.findViewById(R.id.notes_surface);
            edit = (ImageView) v.findViewById(R.id.notes_edit_button);
            delete = (ImageView) v.findViewById(R.id.notes_delete_button);
        }

        public void bind(final NotesModel nm,final int position){
            String content = nm.getDateFormatted()+" - "+nm.getText();
            text.setText(content);
            surface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A row limited to three lines expands to unlimited, and any other limit
                    // collapses it to three.
                    if(text.getMaxLines() == 3){
                        text.setMaxLines(Integer.MAX_VALUE);
                    } else {
                        text.setMaxLines(3);
                    }
                }
            });
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFragment.editClick(nm);
                }
            });
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DeleteNote dn = new DeleteNote(nm);
                    dn.execute();

                    // The row is removed right away, whatever the request's outcome.
                    notes.remove(position);
                    notifyItemRemoved(position);
                    // Rebinds the rows after the removed one so their captured positions shift;
                    // for example, deleting row 1 of 4 leaves 3 rows, with old rows 2 and 3 now
                    // bound as 1 and 2.
                    notifyItemRangeChanged(position, notes.size());
                }
            });
        }
    }

    public interface ListAdapterListener {
        void editClick(NotesModel nm);
    }

    class DeleteNote extends AsyncTask<Void, Void, Void>{
        private NotesModel nm;
        public DeleteNote(NotesModel nm){
            this.nm = nm;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The path uses the note's subject guid and note id; the request's result is ignored.
            String path = "https://api.notes-backend.example/v1/users/"+HelperFunctions.getValue(mActivity,"user_guid") + "/clinician/notes/" + nm.getSubject().getGuid()+"/"+nm.getId();
            HelperFunctions.APIRequestDELETE(mActivity,path);
            return null;
        }
    }
}
