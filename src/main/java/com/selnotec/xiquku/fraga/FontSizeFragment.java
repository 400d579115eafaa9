/*
 * Shows a bottom dialog listing five text scale factors. A click on a row whose factor differs
 * from the stored font size broadcasts it to this package, and the dialog closes either way. The
 * stored size is read once, when the listener is set up; the dialog itself never writes the
 * preference. As with other list dialogs, initFontSizes must run before setupListener, because the
 * adapter is only attached when it already exists.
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
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.ada.FontSizeAdapter;
import com.selnotec.xiquku.ada.FontSizeItem;
import com.selnotec.xiquku.plugin.SplitLineDecoration;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.tool.AppPreferences2;

import java.util.ArrayList;
import java.util.List;

public class FontSizeFragment extends BaseDialogFragment {
    private RecyclerView recyclerView;
    private LinearLayout closedLayout;
    private List<FontSizeItem> fontSizeItems= new ArrayList<>();
    private FontSizeAdapter fontSizeAdapter;

    private LinearLayoutManager layoutManager;

    public static FontSizeFragment newInstance() {
        return new FontSizeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog); // 去掉Dialog默认的Title
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 设置无标题
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置内容区域为透明
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        // Bottom gravity plus the full-width layout in onStart makes the dialog a sheet along the
        // lower edge.
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(lp);

        View view = inflater.inflate(R.layout.frag_fontsize, container);

        recyclerView = view.findViewById(R.id.pop_list);

        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        // Five fixed rows, so the list size never changes.
        recyclerView.setHasFixedSize(true);

        // 取消
        closedLayout = view.findViewById(R.id.closed_layout);
        closedLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dismiss();
            }
        });

        // Must precede setupListener, which skips attaching the adapter while fontSizeAdapter is
        // null.
        initFontSizes();

        setupListener();

        addDividers();

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getDialog().setCanceledOnTouchOutside(true); // 点击对话框外部取消选择。
    }

    private void initFontSizes() {
        // 添加字号选项
        addFontSize("标准", 1.0f);
        addFontSize("大一号", 1.15f);
        addFontSize("超大号", 1.3f);
        addFontSize("特大号", 1.45f);
        addFontSize("巨大号", 1.6f);

        fontSizeAdapter = new FontSizeAdapter(activity, fontSizeItems);
    }

    private void addDividers() {
        SplitLineDecoration decor = new SplitLineDecoration(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.addItemDecoration(decor);
    }

    private void setupListener() {
        // 读取存储的值
        AppPreferences2 prefs = AppPreferences2.getInstance(CoreApplication.appContext);
        // Captured once; if the preference changes while the dialog is open, comparisons still use
        // this earlier value.
        float currentSize=prefs.getFontSize();
        if (fontSizeAdapter != null) {
            fontSizeAdapter.setOnItemClickListener(new FontSizeAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, String position) {
                    // A non-numeric position throws NumberFormatException; an index outside 0..4
                    // matches no case and leaves the dialog open.
                    switch (Integer.parseInt(position))
                    {
                        case 0:{
                            // Exact float comparison: the broadcast is skipped only when the
                            // stored value equals this row's float literal, e.g. stored 1.0f on
                            // row 0.
                            if(currentSize!=1f) {
                                Intent intent = new Intent("com.selnotec.xiquku.fontsizechanged");
                                // The scale travels as a float extra under the key "fontsize";
                                // receivers read it with that type and key.
                                intent.putExtra("fontsize",1f);
                                intent.setPackage(activity.getPackageName());
                                activity.sendBroadcast(intent);

                            }
                            dismiss();
                            break;
                        }
                        case 1:{
                            if(currentSize!=1.15f) {
                                Intent intent = new Intent("com.selnotec.xiquku.fontsizechanged");
                                intent.putExtra("fontsize",1.15f);
                                intent.setPackage(activity.getPackageName());
                                activity.sendBroadcast(intent);
                            }
                            dismiss();
                            break;
                        }
                        case 2:{
                            if(currentSize!=1.3f) {
                                Intent intent = new Intent("com.selnotec.xiquku.fontsizechanged");
                                intent.putExtra("fontsize",1.3f);
                                intent.setPackage(activity.getPackageName());
                                activity.sendBroadcast(intent);
                            }
                            dismiss();
                            break;
                        }
                        case 3:{
                            if(currentSize!=1.45f) {
                                Intent intent = new Intent("com.selnotec.xiquku.fontsizechanged");
                                intent.putExtra("fontsize",1.45f);
                                intent.setPackage(activity.getPackageName());
                                activity.sendBroadcast(intent);
                            }
                            dismiss();
                            break;
                        }
                        case 4:{
                            if(currentSize!=1.6f) {
                                Intent intent = new Intent("com.selnotec.xiquku.fontsizechanged");
                                intent.putExtra("fontsize",1.6f);
                                intent.setPackage(activity.getPackageName());
                                activity.sendBroadcast(intent);
                            }
                            dismiss();
                            break;
                        }
                    }
                }
            });
            // The adapter is attached only inside the null check, after the handler is set.
            recyclerView.setAdapter(fontSizeAdapter);
        }
    }
    /**
     * The parameter named count is the scale factor and is stored as the item's size, alongside
     * its label.
     */
    public void addFontSize(String text, float count) {
        FontSizeItem item = new FontSizeItem();
        item.setSize(count);
        item.setLabel(text);
        fontSizeItems.add(item);
    }
}
