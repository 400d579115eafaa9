/*
 * Shows a bottom dialog of eight sleep-timer choices. A row click stores a timer mode and value
 * through PlayerService's static setters, sends a broadcast to this package and closes the dialog.
 * onCreateView builds the list in a fixed order: initTimerItems fills timerItems and creates the
 * adapter, setupListener attaches the click handler and sets the adapter, and addDividers
 * decorates the list. The adapter reports the row index as a string, and that index selects a
 * switch case, so the order of the addTimerItem calls must match the case numbers.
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

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.ada.ItemBean;
import com.selnotec.xiquku.ada.TimerAdapter;
import com.selnotec.xiquku.plugin.SplitLineDecoration;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.serv.PlayerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom-anchored sleep-timer picker; each row maps to a timer mode and value written into
 * PlayerService, then a broadcast restricted to this app's package tells listeners the timer
 * changed or was cancelled.
 */
public class DingshiFragment extends BaseDialogFragment {
    private RecyclerView recyclerView;
    private LinearLayout closedLayout;
    private List<ItemBean> timerItems = new ArrayList<>();
    private TimerAdapter timerAdapter;

    private LinearLayoutManager layoutManager;
    /**
     * Scratch values written by the click handler just before they go to PlayerService; each timed
     * case overwrites them before use.
     */
    private long startTime;
    private long durationMs;
    private long remainingTime;
    public static DingshiFragment newInstance() {
        return new DingshiFragment();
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
        // Anchors the dialog window to the bottom centre so the list opens as a sheet from the
        // screen's lower edge.
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(lp);

        View view = inflater.inflate(R.layout.frag_unit_timer, container);

        recyclerView = view.findViewById(R.id.pop_list);

        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        // The list always holds the same eight rows, so a fixed size is declared.
        recyclerView.setHasFixedSize(true);

        // 取消
        closedLayout = view.findViewById(R.id.closed_layout);
        closedLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dismiss();
            }
        });

        // Order matters: setupListener only attaches the handler and adapter when timerAdapter is
        // non-null, so calling it before initTimerItems would leave the list empty.
        initTimerItems();

        setupListener();

        addDividers();

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs once the dialog window exists; full width with wrapped height, combined with the
        // bottom gravity set earlier, gives an edge-to-edge sheet.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getDialog().setCanceledOnTouchOutside(true); // 点击对话框外部取消选择。
    }

    private void initTimerItems() {
        // 添加定时项
        addTimerItem("不开启", 0);
        addTimerItem("播完当前戏曲后停止", 5);
        addTimerItem("10分钟后停止播放", 10);
        addTimerItem("20分钟后停止播放", 20);
        addTimerItem("30分钟后停止播放", 30);
        addTimerItem("60分钟后停止播放", 60);
        addTimerItem("90分钟后停止播放", 90);
        addTimerItem("120分钟后停止播放", 120);
        // The adapter is built only after all eight items are appended, so it receives the
        // complete list.
        timerAdapter = new TimerAdapter(activity, timerItems, 0, 0);
    }

    private void addDividers() {
        SplitLineDecoration decor = new SplitLineDecoration(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.addItemDecoration(decor);
    }

    private void setupListener() {
        if (timerAdapter != null) {
            timerAdapter.setOnItemClickListener(new TimerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, String position) {
                    // A string that is not a number throws NumberFormatException here; an index
                    // outside 0..7 matches no case, so nothing is stored and the dialog stays
                    // open.
                    switch (Integer.parseInt(position))
                    {
                        case 0:{
                            // Zeroing both mode and value clears the timer; the cancel
                            // broadcast uses a different action from the change broadcast.
                            PlayerService.setTimerMode(0);
                            PlayerService.setTimerValue(0);
                            Intent intent = new Intent("com.selnotec.xiquku.stopplaytimecancle");
                            intent.setPackage(activity.getPackageName());
                            activity.sendBroadcast(intent);
                            dismiss();
                            break;
                        }
                        case 1:{
                            // Both values come from PlayerService and are subtracted as
                            // milliseconds.
                            long duration=PlayerService.getDuration();//总时长
                            long currentPosition= PlayerService.getPosition();//已经播放了的时长
                            // Case 1 stores a remaining duration, not a wall-clock instant like
                            // cases 2..7, so the meaning of the timer value depends on the timer
                            // mode set with it; e.g. duration 240000 minus position 60000 gives
                            // 180000.
                            remainingTime = duration-currentPosition;
                            // Less than a second left stores nothing and sends nothing, yet the
                            // dialog still closes; e.g. duration 240000 minus position 239500
                            // gives 500, so the timer is left as it was.
                            if(remainingTime>=1000)
                            {
                                PlayerService.setTimerValue(remainingTime);
                                // Timer mode 5 here marks "stop after the current piece", matching
                                // the count given to row 1, not a five-minute delay.
                                PlayerService.setTimerMode(5);
                                Intent intent = new Intent("com.selnotec.xiquku.stopplaytimechanged");
                                intent.setPackage(activity.getPackageName());
                                activity.sendBroadcast(intent);
                            }
                            dismiss();
                            break;
                        }
                        case 2:{
                            // Cases 2..7 share one pattern: the mode equals the minutes of the
                            // row, and the value is the end instant, now plus the duration.
                            PlayerService.setTimerMode(10);
                            startTime = System.currentTimeMillis();
                            durationMs = 10*60*1000;
                            // E.g. now 1000000 plus 600000 ms gives an end instant of 1600000.
                            remainingTime = startTime+durationMs;
                            PlayerService.setTimerValue(remainingTime);
                            Intent intent = new Intent("com.selnotec.xiquku.stopplaytimechanged");
                            intent.setPackage(activity.getPackageName());
                            activity.sendBroadcast(intent);
                            dismiss();
                            break;
                        }
                        case 3:{
                            PlayerService.setTimerMode(20);
                            startTime = System.currentTimeMillis();
                            durationMs = 20*60*1000;
                            remainingTime = startTime+durationMs;
                            PlayerService.setTimerValue(remainingTime);
                            Intent intent = new Intent("com.selnotec.xiquku.stopplaytimechanged");
                            intent.setPackage(activity.getPackageName());
                            activity.sendBroadcast(intent);
                            dismiss();
                            break;
                        }
                        case 4:{
                            PlayerService.setTimerMode(30);
                            startTime = System.currentTimeMillis();
                            durationMs = 30*60*1000;
                            remainingTime = startTime+durationMs;
                            PlayerService.setTimerValue(remainingTime);
                            Intent intent = new Intent("com.selnotec.xiquku.stopplaytimechanged");
                            intent.setPackage(activity.getPackageName());
                            activity.sendBroadcast(intent);
                            dismiss();
                            break;
                        }
                        case 5:{
                            PlayerService.setTimerMode(60);
                            startTime = System.currentTimeMillis();
                            durationMs = 60*60*1000;
                            remainingTime = startTime+durationMs;
                            PlayerService.setTimerValue(remainingTime);
                            Intent intent = new Intent("com.selnotec.xiquku.stopplaytimechanged");
                            intent.setPackage(activity.getPackageName());
                            activity.sendBroadcast(intent);
                            dismiss();
                            break;
                        }
                        case 6:{
                            PlayerService.setTimerMode(90);
                            startTime = System.currentTimeMillis();
                            durationMs = 90*60*1000;
                            remainingTime = startTime+durationMs;
                            PlayerService.setTimerValue(remainingTime);
                            Intent intent = new Intent("com.selnotec.xiquku.stopplaytimechanged");
                            intent.setPackage(activity.getPackageName());
                            activity.sendBroadcast(intent);
                            dismiss();
                            break;
                        }
                        case 7:{
                            PlayerService.setTimerMode(120);
                            startTime = System.currentTimeMillis();
                            // The product 7200000 is computed in int and fits well within its
                            // range before widening to long.
                            durationMs = 120*60*1000;
                            remainingTime = startTime+durationMs;
                            PlayerService.setTimerValue(remainingTime);
                            Intent intent = new Intent("com.selnotec.xiquku.stopplaytimechanged");
                            intent.setPackage(activity.getPackageName());
                            activity.sendBroadcast(intent);
                            dismiss();
                            break;
                        }
                    }
                }
            });
            // Setting the adapter inside the null check ties list display to a successful
            // initTimerItems.
            recyclerView.setAdapter(timerAdapter);
        }
    }

    /**
     * Appends in call order, which fixes each row's index and so the switch case it triggers.
     */
    public void addTimerItem(String text, int count) {
        ItemBean item = new ItemBean();
        item.setCount(count);
        item.setText(text);
        timerItems.add(item);
    }
}
