/*
 * Binds SubjectModel items to row_subject rows, setting only the name text. It has no click
 * handling of its own, so a screen pairs it with RecyclerItemClickListener. That listener reports
 * the tapped position, which the screen looks up in the same list it gave here, read live without
 * a copy.
 */
package com.bralavel.odishabooks.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bralavel.odishabooks.R;
import com.bralavel.odishabooks.model.SubjectModel;

import java.util.ArrayList;

/**
 * A row per subject, showing its name. Taps are handled by the list's RecyclerItemClickListener.
 */
public class SubListAdapter extends RecyclerView.Adapter<SubListAdapter.ViewHolder> {
    private final ArrayList<SubjectModel> subList;
    private final Context context;

    public SubListAdapter(ArrayList<SubjectModel> subList, Context context) {
        this.subList = subList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_subject, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Position indexes the caller's list directly, so the list must not shrink without
        // notifying the adapter.
        holder.txtName.setText(subList.get(position).getSubName());
    }

    @Override
    public int getItemCount() {
        return subList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtName;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtName);
        }
    }
}
