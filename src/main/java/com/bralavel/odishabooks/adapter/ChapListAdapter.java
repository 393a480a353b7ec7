/*
 * Binds a list of ChapterModel to row_chapter rows and forwards both buttons of each row to one
 * ItemClickListener. View passes the chapter's id and Download passes its PDF file name, both with
 * the holder's current adapter position. The adapter uses the caller's list without copying it, so
 * changes to that list show only after the caller notifies the adapter.
 */
package com.bralavel.odishabooks.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bralavel.odishabooks.R;
import com.bralavel.odishabooks.model.ChapterModel;
import com.bralavel.odishabooks.model.ItemClickListener;

import java.util.ArrayList;

/**
 * A row per chapter: its name, and View and Download buttons that call the listener with the
 * row's position.
 */
public class ChapListAdapter extends RecyclerView.Adapter<ChapListAdapter.ViewHolder> {
    /**
     * The caller's own list; getItemCount and each bind read it live.
     */
    private final ArrayList<ChapterModel> chapList;
    private final Context context;
    private final ItemClickListener itemClickListener;

    public ChapListAdapter(ArrayList<ChapterModel> chapList, Context context, ItemClickListener itemClickListener) {
        this.chapList = chapList;
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_chapter, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ChapterModel chapter = chapList.get(position);
        holder.txtChapName.setText(chapter.getChapName());
        // Listeners are set again on every bind, so a recycled holder always calls back with the
        // chapter it was bound to last. The chapter is captured at bind time, while the position
        // is read from the holder at click time.
        holder.btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition gives the row's position when tapped, which can differ from
                // the bind-time position after items move, and is NO_POSITION (-1) for a removed
                // row.
                itemClickListener.onClickViewPDF(chapter.getChapId(), holder.getAdapterPosition());
            }
        });
        holder.btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onClickDownPDF(chapter.getChapPDF(), holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return chapList.size();
    }

    /**
     * Looks up the three views once per inflated row, so binding does no view searches.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtChapName;
        Button btnView;
        Button btnDownload;

        ViewHolder(View itemView) {
            super(itemView);
            txtChapName = itemView.findViewById(R.id.txtChapName);
            btnView = itemView.findViewById(R.id.btnView);
            btnDownload = itemView.findViewById(R.id.btnDownload);
        }
    }
}
