/*
 * Shows one page of a string list, with page counted from 1 and pageSize rows per page.
 */
package com.selnotec.xiquku.ada;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.R;

import java.util.List;

public class RecycleViewAdapter extends RecyclerView.Adapter {
    private List<String> items;
    private int page;
    private int pageSize;
    class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        public TitleViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.class_title);
        }
    }

    public RecycleViewAdapter(List<String> items,int page,int pageSize) {
        this.items = items;
        this.page = page;
        this.pageSize = pageSize;
    }

    @Override
    public int getItemCount() {
        // Returns a full page while more items remain past this page, otherwise the remainder.
        // With 25 items and pageSize 10, pages 1 and 2 give 10 and page 3 gives 25 - 20 = 5.
        return this.items.size() > this.page * this.pageSize ? this.pageSize : this.items.size() - (this.page - 1) * this.pageSize;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TitleViewHolder vh = (TitleViewHolder) holder;
        // Maps the row into this page's slice; for example, row 0 of page 3 with pageSize 10 reads
        // index 20.
        vh.titleView.setText(this.items.get(position + (this.page - 1) * this.pageSize));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_category_item,parent,false);
        return new TitleViewHolder(view);
    }
}
