/*
 * Builds a popup that lists cast devices, keeps the list in step with device discovery and reports
 * the user's pick through DeviceSelectListener. The constructor fills the adapter from
 * DeviceManager, then registers a DeviceListener on the given DeviceController. That listener
 * posts its add and remove callbacks to the activity's UI thread. The device list, a loading
 * indicator and an empty layout share one space, and the code switches their visibility as the
 * device count and network state change.
 */
package com.selnotec.xiquku.fraga;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import adapter.ClingDeviceAdapter;
import dlna.ClingManager;
import dlna.DeviceController;
import dlna.DeviceListener;
import util.ObjectChecks;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.screen.entity.ClingDeviceItem;
import com.selnotec.xiquku.screen.entity.DeviceEntity;
import com.selnotec.xiquku.screen.entity.DeviceManager;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.ui.KanActivity;

import org.fourthline.cling.model.meta.Device;

/**
 * @Desc: 设备选择弹窗
 **/
public class ClingDevicePopup extends PopupWindow {
    private DeviceController deviceController;
    private Context context;
    /**
     * Only used to post device-list changes onto the UI thread.
     */
    private KanActivity activity;

    /**
     * 设备列表
     */
    private ListView deviceListView;

    /**
     * 投屏设备列表
     */
    private ArrayAdapter<ClingDeviceItem> adapter;

    /**
     * 空布局
     */
    private LinearLayout emptyLayout;

    /**
     * Visibility is left as inflated at start; it is hidden once a device is known or the network
     * check fails.
     */
    private LinearLayout loadingLayout;
    private ImageView loadingImage;

    /**
     * 选择设备
     */
    public interface DeviceSelectListener {
        /**
         * 选择设备
         */
        void onDeviceSelected(Device device);
    }

    /**
     * May stay null, and every call site checks it; it is read at click time, so a listener set
     * after construction still takes effect.
     */
    private DeviceSelectListener selectListener;


    public void setSelectListener(DeviceSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public ClingDevicePopup(final Context context, KanActivity activity, final DeviceController deviceController) {
        super(context);
        View rootView = LayoutInflater.from(context).inflate(R.layout.pop_layout_cling_device_horizal, null);
        this.context = context;
        this.activity = activity;
        this.deviceController = deviceController;
        deviceListView = rootView.findViewById(R.id.rv_list);
        emptyLayout = rootView.findViewById(R.id.llEmpty);
        loadingLayout = rootView.findViewById(R.id.ll_loading);
        loadingImage = rootView.findViewById(R.id.iv_loading);
        Glide.with(context).asGif().apply(new RequestOptions()).load(R.drawable.ic_video_lelink_loading).into(loadingImage);
        adapter = new ClingDeviceAdapter(context, 1);
        // Devices found before the popup was built appear at once; with none, the three views keep
        // their inflated visibility.
        if (DeviceManager.getInstance().getDevices().size() > 0) {
            adapter.addAll(DeviceManager.getInstance().getDevices());
            deviceListView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
        }
        deviceListView.setAdapter(adapter);
        // Network types -1 and 1 are the same values the click handler answers with a same-WiFi
        // toast, so the popup shows the empty layout here instead of the loading indicator.
        if (DisplayUtil.getNetworkType(context) == -1 || DisplayUtil.getNetworkType(context) == 1) {
            loadingLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (DisplayUtil.getNetworkType(context) == -1 || DisplayUtil.getNetworkType(context) == 1) {
                    Toast.makeText(context, "手机与投屏设备必须连接于同一WiFi", Toast.LENGTH_LONG).show();
                } else {
                    if (selectListener != null) {
                        // The listener is called with null before the tapped item is looked up, so
                        // implementations must accept a null device; it is called again below with
                        // the real device.
                        selectListener.onDeviceSelected(null);
                    }
                    dismiss();
                    // The adapter holds ClingDeviceItem instances, so the tapped position maps
                    // straight to the item that ClingManager records as the selection.
                    final ClingDeviceItem item = adapter.getItem(position);
                    if (ObjectChecks.isNotNull(item)) {
                        ClingManager.getInstance().setSelectedDevice(item);
                        Device device = item.getDevice();
                        if (ObjectChecks.isNotNull(device)) {
                            if (selectListener != null) {
                                selectListener.onDeviceSelected(device);
                            }
                            dismiss();
                        }
                    }
                }

            }
        });
        this.deviceController.addListener(new DeviceListener() {
            @Override
            public void onDeviceAdded(final DeviceEntity device) {
                // Discovery callbacks may arrive on another thread, and the ArrayAdapter and views
                // must be changed on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cast requires the controller to report only ClingDeviceItem
                        // instances; any other DeviceEntity type throws ClassCastException here.
                        adapter.add((ClingDeviceItem) device);
                        // The count comes from DeviceManager, not the adapter, so the views switch
                        // only when the shared list holds exactly one device, for example on the
                        // first discovery after an empty start.
                        if (DeviceManager.getInstance().getDevices().size() == 1) {
                            deviceListView.setVisibility(View.VISIBLE);
                            loadingLayout.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onDeviceRemoved(final DeviceEntity device) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.remove((ClingDeviceItem) device);
                        // When the shared list empties, the empty layout replaces both the list
                        // and the loading indicator.
                        if (DeviceManager.getInstance().getDevices().size() == 0) {
                            deviceListView.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
        this.setContentView(rootView);
        this.setWidth(FrameLayout.LayoutParams.WRAP_CONTENT);
        this.setHeight(FrameLayout.LayoutParams.MATCH_PARENT);
        this.setTouchable(true);
        // Outside touches together with a non-null background let a tap outside the popup dismiss
        // it.
        this.setOutsideTouchable(true);
        // Without focus, key events stay with the window beneath the popup.
        this.setFocusable(false);
        this.setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
        this.getContentView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        //保持全局全屏显示
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Measures the root at its natural size before update applies the window settings.
        rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.update();
    }

}
