/*
 * Lets the user pick a category in a dialog at the bottom of the screen and reports the choice by
 * broadcast. newInstance stores the current tag code and a source action. onCreateView maps that
 * source to the broadcast action and to the tagType and sourceType query values, builds a
 * three-column grid, and then calls loadCategories. loadCategories shows a loading view, fetches
 * the categories on a background thread, and on completion adds them after the fixed id-0 entry,
 * attaches the adapter and swaps in the content. Tapping an item broadcasts its id and name inside
 * this app's package and closes the dialog.
 */
package com.selnotec.xiquku.fraga;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.ada.AllCategoryAdapter;
import com.selnotec.xiquku.api.ApiUrls;
import com.selnotec.xiquku.api.NetworkClient;
import com.selnotec.xiquku.parcel.CategoryTag;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.plugin.SplitLineDecoration;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class AllCategoryFragment extends BaseDialogFragment {
    private RecyclerView recyclerView;
    private int tagCode;
    private String source;
    /**
     * Backing list for the adapter: a grid position indexes straight into it, and it is filled by
     * addCategory and read by the click handler.
     */
    private List<CategoryTag> categoryTags = new ArrayList<>();
    private AllCategoryAdapter adapter;
    private LinearLayout closeLayout;
    private TextView titleView;
    /**
     * These defaults are kept when the source matches none of the known actions: the broadcast
     * then carries an empty action, and both query values are "0".
     */
    private String actionName="";
    private String tagType="0";
    private String sourceType="0";
    private FrameLayout contentFrame;
    private View loadingView;
    private View contentView;

    public AllCategoryFragment() {
    }

    public static AllCategoryFragment newInstance(int curtagcode, String src) {
        AllCategoryFragment f = new AllCategoryFragment();
        Bundle args = new Bundle();
        args.putInt("curTagCode", curtagcode);
        args.putString("source", src);
        f.setArguments(args);
        return f;
    }

    /**
     * Appends to categoryTags, so tags appear in the order added: the fixed entry first, then the
     * fetched ones in response order.
     */
    public void addCategory(String name, int id) {
        CategoryTag tag = new CategoryTag();
        tag.setName(name);
        tag.setId(id);
        categoryTags.add(tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BaseDialogFragment.STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        WindowManager.LayoutParams wlmp = getDialog().getWindow().getAttributes();
        wlmp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        //设置标题
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(wlmp);
        getDialog().setCanceledOnTouchOutside(true);
        // When arguments exist, "source" must be non-null, because equals is called on it. The
        // three class sources set sourceType to 1, 2 or 3 and leave tagType at "0"; the video
        // source sets tagType to "1" and leaves sourceType at "0".
        if (getArguments() != null) {
            tagCode = getArguments().getInt("curTagCode");
            source = getArguments().getString("source");
            if(source.equals("com.selnotec.xiquku.danquclasschanged"))
            {
                actionName="com.selnotec.xiquku.danquclasschanged";
                sourceType="1";
            }
            if(source.equals("com.selnotec.xiquku.alumbclasschanged"))
            {
                actionName="com.selnotec.xiquku.alumbclasschanged";
                sourceType="2";
            }
            if(source.equals("com.selnotec.xiquku.artistclasschanged"))
            {
                actionName="com.selnotec.xiquku.artistclasschanged";
                sourceType="3";
            }
            if(source.equals("com.selnotec.xiquku.videoclasschanged"))
            {
                actionName="com.selnotec.xiquku.videoclasschanged";
                tagType="1";
            }

        }
        // rootView is only a frame. contentView is inflated here but is not attached until loading
        // finishes, so the loading view is shown in the meantime.
        View rootView = inflater.inflate(R.layout.load_framelayout, container, false);
        contentFrame=rootView.findViewById(R.id.loadframe);
        contentView=inflater.inflate(R.layout.all_category_fragment, contentFrame, false);
        titleView=contentView.findViewById(R.id.pop_list_title);
        titleView.setText("选择剧种分类");

        recyclerView = contentView.findViewById(R.id.pop_list);
        // Three columns, scrolling vertically.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity,3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        SplitLineDecoration decoration = new SplitLineDecoration(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.addItemDecoration(decoration);

        closeLayout=contentView.findViewById(R.id.closed_layout);
        closeLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dismiss();
            }
        });
        loadCategories();
        return rootView;
    }
    private void loadCategories()
    {
        // The spinner shown while the fetch runs; onPostExecute removes it.
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, contentFrame, false);
        contentFrame.addView(loadingView);
        // The id-0 entry is added before the fetch, so it stays first and remains available if the
        // fetch fails; each call appends it again.
        addCategory("种类不限",0);
        new BackgroundTask<Void, Void, List<CategoryTag>>(){
            @Override
            protected List<CategoryTag> doInBackground(Void ... params) {

                List<CategoryTag> tags=new ArrayList<CategoryTag>();

                // Runs off the main thread. A null response skips parsing and returns null.
                String respText=NetworkClient.fetchText(ApiUrls.buildCateUrl(tagType,sourceType));
                if(respText!=null)
                {
                    JsonParser jsonParser=new JsonParser();
                    JsonObject jsonObject = jsonParser.parse(respText).getAsJsonObject();
                    if(jsonObject!=null)
                    {
                        // The "content" member is an array of category objects; an error reply has
                        // none, and only the id-0 entry is shown.
                        JsonArray itemsArray = NetworkClient.contentOf(jsonObject);

                        if (itemsArray != null) {
                            int classCount= itemsArray.size();
                            for (int i = 0; i < classCount; i++)
                            {
                                JsonElement element=itemsArray.get(i);
                                // Gson maps each array element onto a CategoryTag.
                                CategoryTag classTag= CoreApplication.getGson().fromJson(element, CategoryTag.class);
                                tags.add(classTag);
                            }
                        }
                    }
                    // An empty result is returned as null, so onPostExecute handles failure and no
                    // data in the same way.
                    if(tags!=null && tags.size()>0)
                        return tags;

                }
                return null;
            }
            @Override
            protected void onPostExecute(List<CategoryTag> tags) {
                super.onPostExecute(tags);
                // On null only the id-0 entry added earlier is shown.
                if(tags!=null)
                {
                    for (CategoryTag tag:tags)
                    {
                        AllCategoryFragment.this.addCategory(tag.getName(),tag.getId());
                    }
                }
                // tagCode from the arguments goes to the adapter together with the shared list.
                adapter=new AllCategoryAdapter(activity,categoryTags,tagCode);
                adapter.setOnItemClickListener(new AllCategoryAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Position 0 is the id-0 entry, so choosing it broadcasts class code 0.
                        CategoryTag entity=categoryTags.get(position);
                        adapter.notifyDataSetChanged();
                        Intent intent=new Intent(actionName);
                        intent.putExtra("curClassCode",entity.getId());
                        intent.putExtra("curClassName",entity.getName());
                        // setPackage limits delivery to receivers in this app's own package.
                        intent.setPackage(activity.getPackageName());
                        activity.sendBroadcast(intent);
                        dismiss();
                    }
                });
                recyclerView.setAdapter(adapter);

                // swap the loading view for the loaded content and expand the dialog
                contentFrame.removeAllViews();
                contentFrame.addView(contentView);
                // The dialog or its window may be gone by the time the background task completes,
                // so both are checked before the window is resized to fill the screen.
                if(getDialog()!=null && getDialog().getWindow()!=null)
                {
                    getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                }
            }
        }.execute();
    }



}
