/*
 * Builds a search panel with two wrapping word lists: recent searches, kept by RecentFindAdapter,
 * and hot searches, fetched from the network. A tap on a word in either list reaches this
 * fragment's onResult, which passes the keyword to the listener given through setListener.
 * loadHotWords runs once when the view is created and again on each refresh tap. It fetches and
 * parses the words in doInBackground, then in onPostExecute puts them into hotFinds and installs a
 * new adapter. The clear-all button wipes the recent history only after the user confirms in a
 * dialog.
 */
package com.selnotec.xiquku.fragb;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.ada.RecentFindAdapter;
import com.selnotec.xiquku.api.ApiUrls;
import com.selnotec.xiquku.api.NetworkClient;
import com.selnotec.xiquku.fraga.BaseFragment;
import com.selnotec.xiquku.parcel.HotFind;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * Acts as the KeywordListener for both lists, so keyword taps from recent and hot words share one
 * path out to the host's listener.
 */
public class FindHotWordFragment extends BaseFragment implements
        KeywordListener {

    private View rootView;
    /**
     * Host listener that receives chosen keywords; while it is null, onResult drops every tap.
     */
    private KeywordListener listener;
    /**
     * Each HotSearchAdapter is built with this same list object, not a copy, so clearing and
     * refilling it changes what the adapter shows.
     */
    private ArrayList<HotFind> hotFinds = new ArrayList<>();

    private RecyclerView recentRecycler;
    private RecyclerView hotRecycler;
    private FlexboxLayoutManager recentLayoutManager;
    private FlexboxLayoutManager hotLayoutManager;
    private RecentFindAdapter recentAdapter;
    private HotSearchAdapter hotAdapter;
    private TextView clearAllButton;
    private TextView refreshButton;

    public FindHotWordFragment()
    {
    }

    private void loadHotWords()
    {
        // When getNetworkType returns -1, only a short toast appears and the current hot words
        // stay in place.
        if(DisplayUtil.getNetworkType(activity) == -1)
            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
        else {
            // Each load gathers its own words off the main thread; onPostExecute then replaces the
            // previous words with them on the main thread, so a refresh does not append.
            final ArrayList<HotFind> items = new ArrayList<>();
            new BackgroundTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // A null reply ends the task early; items stays empty, so onPostExecute clears
                    // the shown words and sets an empty adapter.
                    JsonObject object = NetworkClient.fetchJson(ApiUrls.buildHotSearchUrl());
                    if (object == null)
                        return null;
                    // contentOf gives null when the key is absent or not an array, as in an error
                    // reply.
                    JsonArray content = NetworkClient.contentOf(object);
                    if (content == null)
                        return null;
                    int count = content.size();
                    for (int i = 0; i < count; i++) {
                        JsonElement element = content.get(i);
                        // Each array element becomes one HotFind through the shared Gson, so a
                        // reply with 8 elements yields 8 entries in the same order.
                        HotFind hotFind = CoreApplication.getGson().fromJson(element, HotFind.class);
                        items.add(hotFind);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    hotFinds.clear();
                    hotFinds.addAll(items);
                    // A new adapter is created on every load, so the listener must be set on it
                    // again each time. Otherwise taps on the new words would reach no listener.
                    hotAdapter = new HotSearchAdapter(activity, hotFinds);
                    hotAdapter.setListener(FindHotWordFragment.this);
                    hotRecycler.setAdapter(hotAdapter);
                }
            }.execute();
        }
    }

    public void setListener(KeywordListener listener)
    {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The inflater comes from the fragment's activity field rather than the inflater
        // parameter, so BaseFragment must have set activity before this runs.
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        rootView = layoutInflater.inflate(R.layout.frag_find_hot_words, container, false);
        hotLayoutManager = new FlexboxLayoutManager(activity);
        hotLayoutManager.setFlexDirection(FlexDirection.ROW);
        hotLayoutManager.setFlexWrap(FlexWrap.WRAP);
        hotLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        hotLayoutManager.setAlignItems(AlignItems.FLEX_START);
        recentLayoutManager = new FlexboxLayoutManager(activity);
        recentLayoutManager.setFlexDirection(FlexDirection.ROW);
        recentLayoutManager.setFlexWrap(FlexWrap.WRAP);
        recentLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        recentLayoutManager.setAlignItems(AlignItems.FLEX_START);

        //>>>>>很多搜索历史词
        recentRecycler = rootView.findViewById(R.id.recyclerview_recentsearch);
        recentRecycler.setLayoutManager(recentLayoutManager);
        recentAdapter = new RecentFindAdapter(activity);
        // The fragment is passed as the recent adapter's click target, so taps on history words
        // also go through onResult.
        recentAdapter.setOnRecentItemClickListener(this);
        recentRecycler.setAdapter(recentAdapter);
        //>>>>>很多热门词
        hotRecycler = rootView.findViewById(R.id.recyclerview_hotsearch);
        // No adapter is set here; hotRecycler has none until the first load reaches onPostExecute.
        hotRecycler.setLayoutManager(hotLayoutManager);
        refreshButton = rootView.findViewById(R.id.hot_refresh);
        refreshButton.setOnClickListener(new SafeClickListener(){
            @Override
            public void onSafeClick(View v)
            {
                if(DisplayUtil.getNetworkType(activity) == -1)
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                else
                    loadHotWords();
            }
        });
        clearAllButton = rootView.findViewById(R.id.history_clear_all);
        clearAllButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v)
            {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle("确定要清空搜索记录吗?")
                        .setPositiveButton(activity.getString(R.string.sure),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        recentAdapter.clearHistory();
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(activity.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                // AlertDialog.getButton only returns the buttons after the dialog is shown, which
                // is why Builder.show() comes before this styling. If the order were swapped, the
                // calls would get null.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(activity, R.color.dialogSureBg));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(activity, R.color.dialogCancelBg));
            }
        } );

        // The first hot-word load starts only after hotRecycler is assigned above, because
        // onPostExecute sets its adapter on that field.
        loadHotWords();
        return rootView;
    }//onCreateView

    public void onResult(String result)
    {
        // With no host listener set, the keyword is quietly dropped.
        if(listener != null)
            listener.onResult(result);
    }

    /**
     * Inner adapter with one view type, so every holder it creates and binds is an ItemViewHolder.
     */
    class HotSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * Holds the activity passed in, which hides the fragment's own activity field inside this
         * class. It is used for the network check and the toast.
         */
        private Activity activity;
        private ArrayList<HotFind> items;
        private KeywordListener listener;

        public HotSearchAdapter(Activity activity, ArrayList<HotFind> items)
        {
            this.items = items;
            this.activity = activity;
        }

        public void setListener(KeywordListener listener)
        {
            this.listener = listener;
        }

        public int getItemCount()
        {
            // Returns 0 for a null list, so the adapter can be built with no data.
            return (items == null) ?  0 : items.size();
        }
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            // The cast always holds because onCreateViewHolder returns only ItemViewHolder.
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            HotFind hotFind = items.get(position);
            holder.keywordView.setText(hotFind.getKeyword());
        }
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.frag_hot_search_item, parent, false);
            return new ItemViewHolder(view);
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            TextView keywordView;

            public ItemViewHolder(View itemView)
            {
                super(itemView);
                keywordView = itemView.findViewById(R.id.hotsearch_key);
                // The whole item row takes the tap, not just the keyword text.
                itemView.setOnClickListener(this);
            }
            @Override
            public void onClick(View view)
            {
                if(DisplayUtil.getNetworkType(activity) == -1)
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                else {
                    int pos = getAdapterPosition();
                    // getAdapterPosition gives NO_POSITION (-1) when the item has been removed or
                    // is waiting for a layout pass. Returning here avoids calling items.get(-1).
                    if(pos <= RecyclerView.NO_POSITION)
                        return ;
                    // The keyword goes to the adapter's listener, which loadHotWords sets to the
                    // fragment, and from there on to the host listener.
                    HotFind hotFind = items.get(getAdapterPosition());
                    if(listener != null)
                        listener.onResult(hotFind.getKeyword());
                }
            }
        }//ItemViewHolder
    }//HotSearchAdapter
}
