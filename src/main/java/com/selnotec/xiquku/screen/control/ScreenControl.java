/*
 * Contract for showing, hiding and destroying a screen element bound to a DeviceEntity of type T
 * within an Android Context.
 */
package com.selnotec.xiquku.screen.control;

import android.content.Context;

import com.selnotec.xiquku.screen.entity.DeviceEntity;

public interface ScreenControl<T> {


    /***
     * 显示
     */
    void onShow(DeviceEntity<T> device,Context context);

    /***
     * 隐藏
     */
    void onHide(DeviceEntity<T> device,Context context);

    /***
     * 销毁
     */
    void destroy();
}
