/*
 * Shows category names in a list and highlights the one whose id equals the selectedId given at
 * construction. Binding stores each row's position as a tag on its view. The adapter itself is the
 * click listener for every row and passes that position on to the registered OnItemClickListener.
 */
package com.selnotec.xiquku.ada;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.parcel.CategoryTag;

import java.util.List;

public class AllCategoryAdapter extends RecyclerView.Adapter<AllCategoryAdapter.ViewHolder>
        implements View.OnClickListener {

    public interface OnItemClickListener{
        /**
         * recycle item点击回调接口
         *
         * @param view view
         * @param position 点击索引
         */
        void onItemClick(View view, int position);
    }

    // 点击事件监听
    private OnItemClickListener listener;

    private List<CategoryTag> categories;
    private int selectedId;
    private Context context;

    /**
     * categories is kept by reference, so changes to the caller's list show only after a notify
     * call. selectedId is matched against CategoryTag.getId, not against a list position.
     */
    public AllCategoryAdapter(Context context,List<CategoryTag> categories,int selectedId) {
        this.categories = categories;
        this.selectedId = selectedId;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_category_item,parent,false);
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.categories.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CategoryTag tag = this.categories.get(position);
        holder.titleView.setText(tag.getName());
        holder.itemView.setTag(position);
        // Both branches set the color and the background, because a recycled holder may still
        // carry the other state.
        if(tag.getId() == selectedId) {
            holder.titleView.setTextColor(Color.RED);
            holder.titleView.setBackgroundResource(R.drawable.story_class_selected_new);
        } else {
            holder.titleView.setTextColor(ContextCompat.getColor(context,R.color.material_grey_850));
            holder.titleView.setBackgroundResource(R.color.transparent);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.class_title);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer set by onBindViewHolder, so it reflects the row's current
        // position. All rows are rebound before the listener runs, and with no listener the click
        // only rebinds.
        int position = (int)v.getTag();
        this.notifyDataSetChanged();
        if (null != listener){
            listener.onItemClick(v,position);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }
}
