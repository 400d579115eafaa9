/*
 * Lists font size choices and marks the one equal to the font scale saved in AppPreferences2,
 * which is the same value CoreApplication.getResources applies as fontScale. Every bind reads the
 * saved value again, so a notifyDataSetChanged after the preference changes moves the mark. Rows
 * carry their position as a String tag, which the adapter, as the click listener of every row,
 * passes to OnItemClickListener.
 */
package com.selnotec.xiquku.ada;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.tool.AppPreferences2;

import java.util.List;

public class FontSizeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {
    private Context context;

    public class ListItemViewHolder extends RecyclerView.ViewHolder {

        TextView    titleView;
        ImageView checkIcon;

        ListItemViewHolder(View itemView) {
            super(itemView);
            checkIcon         = itemView.findViewById(R.id.timing_closed_selected);
            titleView   = itemView.findViewById(R.id.pop_list_item);
        }
    }

    public interface OnItemClickListener{
        /**
         * recycle item点击回调接口
         *
         * @param view v
         * @param string 点击索引
         */
        void onItemClick(View view, String string);
    }
    public List<FontSizeItem> items ;
    // 点击事件监听
    private OnItemClickListener listener = null;

    public FontSizeAdapter(Context ctx, List<FontSizeItem> items) {
        this.items = items;
        context = ctx;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FontSizeItem item = this.items.get(position);
        ListItemViewHolder vh = (ListItemViewHolder) holder;
        vh.titleView.setText(item.getLabel());
        // Reads through CoreApplication.appContext, which CoreApplication.onCreate sets.
        float fontSize = AppPreferences2.getInstance(CoreApplication.appContext).getFontSize();
        // This is exact float equality: the item's size must be the very value stored. For
        // example, 1.15f matches a saved 1.15f but not a value that differs in its last bit.
        if (item.getSize() == fontSize) {
            // Both branches set the text color and the icon visibility, because recycled holders
            // keep the previous row's state.
            vh.titleView.setTextColor(ContextCompat.getColor(context,R.color.orange_dark));
            vh.checkIcon.setVisibility(View.VISIBLE);
        } else {
            vh.titleView.setTextColor(ContextCompat.getColor(context,R.color.avatar_background));
            vh.checkIcon.setVisibility(View.GONE);
        }
        holder.itemView.setTag("" + position);
    }

    @Override
    public void onClick(View v) {
        if (null != listener){
            listener.onItemClick(v,(String)v.getTag());
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses the same row layout as TimerAdapter, with the check icon and title ids.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_unit_timer_item,parent,false);
        RecyclerView.ViewHolder viewHolder = new ListItemViewHolder(view);
        view.setOnClickListener(this);
        return viewHolder;
    }
}
