/*
 * RecyclerView adapter that shows one string per row in a TextView and reports taps, by row index,
 * to a ListClickListener. setDataset replaces the whole array, and the caller must notify the
 * adapter afterwards, as HistoryActivity does when clearing.
 */
package com.qualera.logiccalculator;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.ViewHolder>
{
    private ListClickListener mListClickListener;
    private String[] mDataset;

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView textView;
        public int index;

        public ViewHolder(TextView view)
        {
            super(view);
            textView = view;
        }
    }

    public HistoryListAdapter(String[] dataset, ListClickListener listener)
    {
        mDataset = dataset;
        mListClickListener = listener;
    }

    public void setDataset(String[] dataset)
    {
        mDataset = dataset;
    }

    @Override
    public HistoryListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        TextView view = (TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_list_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * The click listener captures the position at bind time; a recycled view is rebound and gets a
     * fresh listener, so a tap reports the row it currently shows. When no listener was given, no
     * click handler is attached.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        holder.textView.setText(mDataset[position]);
        holder.index = position;
        if (mListClickListener != null)
        {
            holder.textView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    mListClickListener.itemClicked(position);
                }
            });
        }
    }

    @Override
    public int getItemCount()
    {
        return mDataset.length;
    }
}
