/*
 * Bottom dialog that lists DLNA devices and lets the user pick one for casting. On creation it
 * shows the devices the shared DeviceManager already knows. Otherwise it shows a loading
 * animation, or an empty view when the network check fails. It then subscribes to the
 * DeviceController and updates the adapter on the UI thread as devices appear or disappear.
 * Choosing a device records it in ClingManager, reports it to the DeviceSelectListener and
 * detaches the controller from the registry.
 */
package com.selnotec.xiquku.fraga;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.screen.entity.ClingDeviceItem;
import com.selnotec.xiquku.screen.entity.DeviceEntity;
import com.selnotec.xiquku.screen.entity.DeviceManager;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.ui.KanActivity;

import adapter.ClingDeviceAdapter;
import dlna.ClingManager;
import dlna.DeviceController;
import dlna.DeviceListener;
import util.ObjectChecks;

import org.fourthline.cling.model.meta.Device;

/**
 * Bottom dialog listing DLNA devices found by the given DeviceController; it cannot be cancelled, so it
 * closes only through the close bar or a selection.
 */
public class ClingDeviceDialog extends AppCompatDialog {

    /**
     * Receives the underlying Cling Device of the chosen row, not the list item itself.
     */
    public interface DeviceSelectListener {
        void onDeviceSelected(Device device);
    }

    private LinearLayout loadingLayout;
    private LinearLayout emptyLayout;
    private LinearLayout closeLayout;
    private DeviceSelectListener selectListener;

    private ListView deviceList;
    private ImageView loadingImage;

    private Context context;
    /**
     * Used only to post controller callbacks onto the UI thread.
     */
    private KanActivity activity;
    private ArrayAdapter<ClingDeviceItem> deviceAdapter;

    /**
     * Source of add and remove events, and the listener taken off the registry when the dialog
     * closes.
     */
    private DeviceController deviceController;

    public ClingDeviceDialog(Context context,KanActivity activity,DeviceController deviceController) {
        // The title feature is requested here, before any content is set, which Android requires.
        super(context, R.style.dialog_center);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        this.activity = activity;
        this.deviceController = deviceController;
    }

    public void setSelectListener(DeviceSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initViews runs before the controller listener is added, because the callbacks use the
        // adapter and views it sets up.
        super.onCreate(savedInstanceState);

        View rootView = View.inflate(context, R.layout.dialog_cling_device, null);
        initViews(rootView);
        setContentView(rootView);
        setupWindow();
        // -1 and 1 mean no usable WiFi connection
        if(DisplayUtil.getNetworkType(context) == -1 || DisplayUtil.getNetworkType(context) == 1){
            loadingLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // The DeviceController calls back on other threads, so adapter and view changes are posted to the
        // UI thread.
        deviceController.addListener(new DeviceListener() {
            @Override
            public void onDeviceAdded(final DeviceEntity entity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cast requires every entity this controller reports to be a
                        // ClingDeviceItem.
                        deviceAdapter.add((ClingDeviceItem) entity);
                        // The count comes from DeviceManager, not the adapter; a count of exactly
                        // 1 marks the first device and switches from loading or empty to the list.
                        if(DeviceManager.getInstance().getDevices().size()==1){
                            deviceList.setVisibility(View.VISIBLE);
                            loadingLayout.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onDeviceRemoved(final DeviceEntity entity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceAdapter.remove((ClingDeviceItem)entity);
                        // When DeviceManager has no devices left, the list is hidden and the empty
                        // view shown.
                        if(DeviceManager.getInstance().getDevices().size()==0){
                            deviceList.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * setupWindow makes the dialog non-cancelable, so this default back handling does not close
     * it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Anchors the dialog to the bottom at full screen width, with height following the content.
     */
    private void setupWindow() {
        getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(wl);
        setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * Looks up views, wires the close bar, starts the loading GIF and fills the adapter from
     * DeviceManager.
     */
    public final void initViews(View rootView) {
        deviceList = rootView.findViewById(R.id.rv_list);
        emptyLayout = rootView.findViewById(R.id.llEmpty);
        loadingLayout = rootView.findViewById(R.id.ll_loading);
        loadingImage = rootView.findViewById(R.id.iv_loading);
        closeLayout = rootView.findViewById(R.id.closed_layout);

        closeLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (ClingManager.getInstance().getService() != null) {
                    // Unregisters the DeviceController from the registry before closing, so that discovery
                    // stops sending updates to this dialog.
                    ClingManager.getInstance().getRegistry().removeListener(deviceController);
                }
                dismiss();
            }
        });
        // Plays the loading drawable as an animated GIF through Glide.
        Glide.with(context).asGif().apply(new RequestOptions()).load(R.drawable.ic_video_lelink_loading).into(loadingImage);
        deviceAdapter = new ClingDeviceAdapter(context, 0);
        // Devices found before the dialog opened appear at once, replacing the loading view.
        if(DeviceManager.getInstance().getDevices().size()>0){
            deviceAdapter.addAll(DeviceManager.getInstance().getDevices());
            deviceList.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
        }
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same network check as in onCreate; a selection is refused with a toast unless a
                // WiFi connection is present.
                if (DisplayUtil.getNetworkType(context) == -1 || DisplayUtil.getNetworkType(context) == 1) {
                    Toast.makeText(context, "手机与投屏设备必须连接于同一WiFi", Toast.LENGTH_LONG).show();
                } else {
                    dismiss();
                    ClingDeviceItem deviceItem = deviceAdapter.getItem(position);
                    if (ObjectChecks.isNotNull(deviceItem)) {
                        // The chosen item is stored in ClingManager before the listener is called.
                        ClingManager.getInstance().setSelectedDevice(deviceItem);
                        Device device = deviceItem.getDevice();
                        if (ObjectChecks.isNotNull(device)) {
                            if (selectListener != null) {
                                selectListener.onDeviceSelected(device);
                            }
                            // The controller is detached only once a non-null Device is chosen; a
                            // null item or device leaves it registered.
                            if (ClingManager.getInstance().getService() != null) {
                                ClingManager.getInstance().getRegistry().removeListener(deviceController);
                            }
                            dismiss();
                        }
                    }
                }
            }
        });
    }
}
