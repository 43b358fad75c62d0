/*
 * Shows a list of DeviceInfoCache entries as rows of a list view, inflating device_list_item only
 * when no recycled row is passed in and filling the row on every getView call. An entry whose id
 * equals "-999" is drawn as the add-device block instead of device details, so callers can place
 * that entry in the list as an extra row. setDevices swaps the backing list without redrawing,
 * while updateList swaps it and calls notifyDataSetChanged.
 */
package com.example.hlk_sw16_mycolud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.hlk_sw16.dao.DeviceInfoCache;
import com.example.hlk_sw16_mycolud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @类的作用 : 设备列表的适配器
 *
 */
public class DeviceListAdapter extends BaseAdapter{
    private Context mContext;
    /**
     * Held by reference, not copied, and not null-checked; getCount and getView need it non-null.
     */
    private List<DeviceInfoCache> devices;

    public DeviceListAdapter(Context context, ArrayList<DeviceInfoCache> device){
        this.mContext = context;
        this.devices = device;
    }

    /**
     * Replaces the data without notifying the view, so rows change only after a later
     * notifyDataSetChanged or updateList.
     */
    public void setDevices(ArrayList<DeviceInfoCache> devices) {
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    public void updateList(ArrayList<DeviceInfoCache> device){
        devices = device;
        this.notifyDataSetChanged();
    };

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // Reuses the recycled row when one is passed; otherwise inflates a new one without
        // attaching it to the parent.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.device_list_item, viewGroup, false);
        }
        TextView name = (TextView) view.findViewById(R.id.device_text);
        TextView mac = (TextView) view.findViewById(R.id.device_pwd);
        ImageView imgRight = (ImageView) view.findViewById(R.id.imgRight);
        TextView connecting = (TextView)view.findViewById(R.id.tvConnecting);

        LinearLayout llDeviceInfo = (LinearLayout)view.findViewById(R.id.llDeviceInfo);
        LinearLayout llAddDevice = (LinearLayout)view.findViewById(R.id.llAddDevice);

        // The add-device entry is recognised only by its id string; equals is called on getId, so
        // every entry needs a non-null id.
        if(devices.get(position).getId().equals("-999")){ //填充addDevice
            llDeviceInfo.setVisibility(View.GONE);
            imgRight.setVisibility(View.GONE);
            connecting.setVisibility(View.GONE);
            llAddDevice.setVisibility(View.VISIBLE);
        }else{//填充设备信息
            // Every visibility is set in both branches because a recycled row may last have shown
            // the other kind of entry.
            llDeviceInfo.setVisibility(View.VISIBLE);
            imgRight.setVisibility(View.VISIBLE);
            llAddDevice.setVisibility(View.GONE);
            name.setText(devices.get(position).getName());
            mac.setText("MAC：" + devices.get(position).getUid());

            // The connecting label shows only when the state equals IS_CONNECTING; any other state
            // hides it.
            if(devices.get(position).getState() == DeviceInfoCache.IS_CONNECTING){ //正在连接中
                connecting.setVisibility(View.VISIBLE);
            }else{
                connecting.setVisibility(View.GONE);
            }
        }

        return view;
    }
}
