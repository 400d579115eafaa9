/*
 * Shows recent search keywords and reports a tapped keyword through KeywordListener.onResult. The
 * list is read from SearchHistoryManager in the constructor and again only in clearHistory.
 * Keywords saved in the meantime don't appear until a new adapter is built or the history is
 * cleared.
 */
package com.selnotec.xiquku.ada;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.db.SearchHistoryManager;
import com.selnotec.xiquku.fragb.KeywordListener;

import java.util.ArrayList;

public class RecentFindAdapter extends RecyclerView.Adapter<RecentFindAdapter.ItemHolder>{
    /**
     * The constructor replaces this with the manager's list, so the initial empty list is never
     * shown.
     */
    private ArrayList<String> history = new ArrayList<>();
    private KeywordListener listener ;

    private Context context;
    public RecentFindAdapter(Activity ctx) {
        context = ctx;
        history = SearchHistoryManager.getInstance(ctx).getRecentKeywords();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the layout parameters on the XML root are not applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_find_item,null);
        return new ItemHolder(view);
    }

    @Override
    public int getItemCount() {
        return history.size();
    }

    @Override
    public void onViewRecycled(@NonNull ItemHolder holder) {

    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        String name = history.get(position);
        holder.titleView.setText(name);
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView titleView;
        public ItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (null != listener) {
                // getAdapterPosition gives the row's current place in the data. It matches history
                // because the list changes only together with a notify call.
                listener.onResult(history.get(getAdapterPosition()));
            }
        }
    }

    public void clearHistory() {
        // Passing null to deleteKeyword clears storage. The list is then read back rather than
        // assumed empty.
        SearchHistoryManager.getInstance(context).deleteKeyword(null);
        history = SearchHistoryManager.getInstance(context).getRecentKeywords();
        this.notifyDataSetChanged();
    }

    public void setOnRecentItemClickListener (KeywordListener l) {
        listener = l;
    }
}
