/*
 * Lists timer choices from ItemBean entries and checks one row against
 * PlayerService.getTimerMode(). The mode is read again on every bind, so a notifyDataSetChanged
 * after a mode change moves the mark. Rows carry their position as a String tag, which the
 * adapter, as the click listener of every row, passes to OnItemClickListener.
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

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.serv.PlayerService;

import java.util.List;

/**
 * Marks the row whose value equals the running timer mode kept by PlayerService.
 */
public class TimerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {
    private long endTime = 0;
    private long startTime = 0;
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
    /**
     * Here each ItemBean's getCount carries the timer mode value to match, and getText gives the
     * row label.
     */
    public List<ItemBean> items ;
    // 点击事件监听
    private OnItemClickListener listener = null;

    public TimerAdapter(Context ctx, List<ItemBean> items,long startTime,long endTime) {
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
        ItemBean item = this.items.get(position);
        ListItemViewHolder vh = (ListItemViewHolder) holder;
        vh.titleView.setText(item.getText());
        int timer = PlayerService.getTimerMode();
        // For example, if getTimerMode returns 2, only rows whose getCount is 2 get orange text
        // and a visible check. Every other row is reset, which matters for recycled holders.
        if (item.getCount() == timer) {
            vh.titleView.setTextColor(ContextCompat.getColor(context,R.color.orange_dark));
            vh.checkIcon.setVisibility(View.VISIBLE);
        } else {
            vh.titleView.setTextColor(ContextCompat.getColor(context,R.color.avatar_background));
            vh.checkIcon.setVisibility(View.GONE);
        }
        // "" + position turns row 4 into "4", the String that onClick casts the tag to.
        holder.itemView.setTag("" + position);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks do nothing.
        if (null != listener){
            listener.onItemClick(v,(String)v.getTag());
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Shares its row layout with FontSizeAdapter; the click listener is attached once for each
        // created view.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_unit_timer_item,parent,false);
        RecyclerView.ViewHolder viewHolder = new ListItemViewHolder(view);
        view.setOnClickListener(this);
        return viewHolder;
    }
}
