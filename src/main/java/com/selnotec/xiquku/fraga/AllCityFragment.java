/*
 * Shows a bottom dialog where the user picks a province-level category from a four-column grid,
 * which starts with a fixed entry whose id is 0. onCreateView sets up the window and views, then
 * calls loadCategories. loadCategories shows a loading view and fetches the list on a background
 * task. On the UI thread it then builds the adapter, swaps the loading view for the grid and
 * resizes the window to fit the rows. Picking an entry broadcasts its id and name to this app's
 * own package and closes the dialog.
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

import androidx.fragment.app.DialogFragment;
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
import com.selnotec.xiquku.tool.DisplayUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class AllCityFragment extends BaseDialogFragment {

    /**
     * Code passed in through newInstance, read in onCreateView and handed to the adapter as its
     * third argument.
     */
    private int tagCode;
    private RecyclerView recyclerView;
    private AllCategoryAdapter categoryAdapter;
    private LinearLayout closeLayout;
    /**
     * Backing list shared with the adapter; item clicks index into it by adapter position, so its
     * order must match what the adapter shows.
     */
    private List<CategoryTag> categoryTags = new ArrayList<>();
    private View loadingView;
    private View contentView;
    private FrameLayout loadFrame;
    /**
     * The code goes into the argument bundle so it survives re-creation of the fragment.
     */
    public static AllCityFragment newInstance(int curTagCode) {
        AllCityFragment fragment = new AllCityFragment();
        Bundle args = new Bundle();
        args.putInt("curTagCode", curTagCode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Appends to the shared list only; it does not notify the adapter, so entries added after the
     * adapter is set need a refresh to appear.
     */
    public void addCategory(String name, int classCode) {
        CategoryTag tag = new CategoryTag();
        tag.setName(name);
        tag.setId(classCode);
        categoryTags.add(tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window setup before content: no title, a transparent background so only the layout
        // draws, bottom-centre gravity, and a touch outside closes it.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(params);
        getDialog().setCanceledOnTouchOutside(true);

        // Without arguments tagCode keeps its default of 0, the same id as the fixed first entry.
        if (getArguments() != null) {
            tagCode = getArguments().getInt("curTagCode");
        }
        // The root frame first holds only the loading view; the content view is inflated against
        // loadFrame just for its layout params and is attached when results arrive.
        View mRootView = inflater.inflate(R.layout.load_framelayout, container, false);
        loadFrame = mRootView.findViewById(R.id.loadframe);

        contentView  = inflater.inflate(R.layout.all_city_fragment, loadFrame,false);
        recyclerView = contentView.findViewById(R.id.pop_list);
        // Four columns; refreshWindowSize divides the entry count by the same four to get rows.
        LinearLayoutManager manager = new GridLayoutManager(activity,4,GridLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        RecyclerView.ItemDecoration decor = new SplitLineDecoration(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.addItemDecoration(decor);

        closeLayout = contentView.findViewById(R.id.closed_layout);

        closeLayout.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View view) {
                dismiss();
            }
        });
        // The returned root holds only the loading view until onPostExecute runs.
        loadCategories();
        return mRootView;
    }
    /**
     * Needs loadFrame and contentView to exist already, because the task's completion swaps one
     * for the other.
     */
    private void loadCategories(){
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadFrame, false);
        loadFrame.addView(loadingView);
        // Added before the fetch so it comes first and stays even if the fetch fails.
        addCategory("不限",0);
        new BackgroundTask<Void, Void,List<CategoryTag>>() {

            @Override
            protected List<CategoryTag> doInBackground(Void... params) {
                List<CategoryTag> provinces = new ArrayList<>();
                String url = ApiUrls.buildProvinceListUrl();
                JsonObject response = NetworkClient.fetchJson(url);
                // Null covers no response, no content array and an empty list; onPostExecute
                // treats all three the same way.
                if(response == null)
                    return null;

                JsonArray array = NetworkClient.contentOf(response);
                if(array == null)
                    return null;
                int size = array.size();
                for (int i = 0; i < size; i++) {
                    // Each array element is mapped straight to a CategoryTag with the
                    // application's shared Gson.
                    CategoryTag category = CoreApplication.getGson().fromJson(array.get(i), CategoryTag.class);
                    provinces.add(category);
                }
                if(provinces.size()>0){
                    return provinces;
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<CategoryTag> list) {
                super.onPostExecute(list);
                if(list != null){
                    for (CategoryTag tag:list){
                        addCategory(tag.getName(),tag.getId());
                    }
                }
                // Built whether or not the fetch succeeded, so after a failure the grid shows only
                // the fixed entry.
                categoryAdapter = new AllCategoryAdapter(activity,categoryTags,tagCode);
                categoryAdapter.setOnItemClickListener(new AllCategoryAdapter.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {
                        // position indexes categoryTags, the same list given to the adapter.
                        final CategoryTag category = categoryTags.get(position);
                        categoryAdapter.notifyDataSetChanged();
                        Intent theatreChangedIntent = new Intent("com.selnotec.xiquku.theatrecitychanged");
                        theatreChangedIntent.putExtra("curClassCode",category.getId());
                        theatreChangedIntent.putExtra("curClassName",category.getName());
                        // setPackage limits delivery of the broadcast to receivers inside this
                        // app.
                        theatreChangedIntent.setPackage(activity.getPackageName());
                        activity.sendBroadcast(theatreChangedIntent);
                        dismiss();
                    }
                });
                recyclerView.setAdapter(categoryAdapter);
                // Removes the loading view and shows the grid in its place.
                loadFrame.removeAllViews();
                loadFrame.addView(contentView);
                refreshWindowSize();
            }
        }.execute();
    }
    /**
     * Rows are the entry count divided by four and rounded up, with at least one row. For 10
     * entries, 10 % 4 = 2, so rows = 1 + 10 / 4 = 3. The height is then 3 × (45 dp + 1 px) + 50 dp
     * + 3 px.
     */
    private void refreshWindowSize() {
        int rowCount = 0;
        if (categoryTags != null) {
            int count = categoryTags.size();
            rowCount = 1;
            if (count >= 4) {

                rowCount = count % 4 == 0 ? count / 4 : 1 + count / 4;

            }
        }

        // Leaves the size alone when the dialog or its window is already gone by the time the
        // fetch finishes.
        if (getDialog() == null || getDialog().getWindow() == null)
            return;

        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, (int) (rowCount * (DisplayUtil.dipToPx(45) + 1.0F)) + (int) DisplayUtil.dipToPx(50) + 3);
    }
}
