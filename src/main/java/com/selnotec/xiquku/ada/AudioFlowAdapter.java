/*
 * Lists rows made of an icon, a title, and an optional description with an arrow, built from
 * ItemBean entries. Binding tags each row with its position as a String. The adapter is the click
 * listener of every inflated row and hands that String to the registered OnItemClickListener, so
 * listeners receive, for example, "3" for the fourth row.
 */
package com.selnotec.xiquku.ada;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.tool.DisplayUtil;

import java.util.List;

public class AudioFlowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {
    private AudioBean bean;
    private Context context;

    public class ListItemViewHolder extends RecyclerView.ViewHolder {

        ImageView   icon;
        TextView    titleView;
        TextView    descView;
        ImageView   goToIcon;

        ListItemViewHolder(View itemView) {
            super(itemView);
            icon        = itemView.findViewById(R.id.pop_list_view);
            titleView   = itemView.findViewById(R.id.pop_list_item);
            descView    = itemView.findViewById(R.id.pop_list_item_desc);
            goToIcon    = itemView.findViewById(R.id.go_to);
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
     * Each ItemBean supplies an image resource id through getCount, with text and label alongside.
     */
    public List<ItemBean> items ;
    // 点击事件监听
    private OnItemClickListener listener = null;

    /**
     * The list is held by reference, so changes to it show only after a notify call.
     */
    public AudioFlowAdapter(Context ctx, List<ItemBean> items, AudioBean bean) {
        this.items = items;
        this.bean = bean;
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
        // getCount must return a drawable resource id.
        vh.icon.setImageResource(item.getCount());
        vh.titleView.setText(DisplayUtil.trimToEmpty(item.getText()));
        // The label "no_goto_img" is a marker that hides the arrow and leaves no description.
        if (DisplayUtil.trimToEmpty(item.getLabel()).equals("no_goto_img")) {
            // Visibility and text are set in both branches because holders are recycled; a row
            // reused from a marker row would otherwise keep its arrow hidden.
            vh.goToIcon.setVisibility(View.GONE);
            vh.descView.setText("");
        } else {
            vh.goToIcon.setVisibility(View.VISIBLE);
            vh.descView.setText(DisplayUtil.trimToEmpty(item.getLabel()));
        }
        // The tag is rewritten on every bind, so a recycled view reports its new position. "" +
        // position turns 3 into "3", which onClick casts to String.
        holder.itemView.setTag("" + position);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks are ignored.
        if (null != listener){
            listener.onItemClick(v,(String)v.getTag());
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Clicks are wired once for each created view rather than on every bind; the tag set later
        // tells which row was hit.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_flow_layout,parent,false);
        RecyclerView.ViewHolder viewHolder = new ListItemViewHolder(view);
        view.setOnClickListener(this);
        return viewHolder;
    }
}
