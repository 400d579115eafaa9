/*
 * Pages a fixed list of views, adding each view to the pager when its page is created and removing
 * it when the page is destroyed. The view itself serves as the page key, which is why
 * isViewFromObject compares by identity.
 */
package com.selnotec.xiquku.ada;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class ViewPageAdapter extends PagerAdapter {
    private List<View> views;
    public ViewPageAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (null != views && position < views.size()) {
            //删除每个子容器的子View
            container.removeView(views.get(position)); // 删除页卡
        }
    }

    @Override
    public int getCount() {
        //返回子容器的总数
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Positions outside the list return null instead of a view.
        if (null != views && position < views.size()) {
            //获取需要填充的子容器
            ViewGroup parent = (ViewGroup)views.get(position).getParent();
            if (parent != null) {
                //如果不移除原来的父容器，添加到另一个父容器就会崩溃
                parent.removeView(views.get(position));
            }
            container.addView(views.get(position)); // 添加页卡
            return views.get(position); // 返回该view对象
        } else {
            return null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * 刷新所有子容器的view，view的adapter数据
     */
    @Override
    public void notifyDataSetChanged(){
        // Every page must be a RecyclerView with an adapter set, or the cast or the adapter call
        // fails. Each inner adapter is notified, so every page rebinds its rows.
        for (View view: this.views) {
            RecyclerView recyclerView =(RecyclerView) view;
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
