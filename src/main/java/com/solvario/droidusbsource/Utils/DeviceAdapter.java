package com.solvario.droidusbsource.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvaro.icastsdk.data.DeviceInfo;
import com.solvario.droidusbsource.R;

import java.util.List;

/**
 * Rows of found devices over the caller's own list, so the caller's positions match the rows.
 * A device with status 1 is the connected one; its row says so, or that it is mirroring once the
 * wireless display is up.
 */
public class DeviceAdapter extends BaseAdapter {
    Context mContext;
    List<DeviceInfo> mList;
    int displayState = 0;
    OnItemClick onItemClick;

    public interface OnItemClick {
        void onClick(DeviceInfo info, int position);
    }

    public DeviceAdapter(Context context, List<DeviceInfo> list) {
        mContext = context;
        mList = list;
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    public void addDevice(DeviceInfo info) {
        mList.add(info);
        notifyDataSetChanged();
    }

    public void setDisplayState(int state) {
        displayState = state;
        notifyDataSetChanged();
    }

    /**
     * Marks the listed device with the same IP as connected and every other one as not.
     */
    public void setConnectDevice(DeviceInfo info) {
        for (DeviceInfo device : mList) {
            device.setStatus(device.getDeviceIP().equals(info.getDeviceIP()) ? 1 : 0);
        }
        notifyDataSetChanged();
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device, parent, false);
        }
        final DeviceInfo info = mList.get(position);
        ((TextView) convertView.findViewById(R.id.device_name)).setText(info.getName());
        TextView state = convertView.findViewById(R.id.device_state);
        if (info.getStatus() == 1) {
            state.setText(displayState == DefaultScreenCaptureService.WIRELESS_DISPLAY_CREATE
                    ? R.string.wireless_mirroring : R.string.device_connected);
            state.setVisibility(View.VISIBLE);
        } else {
            state.setVisibility(View.GONE);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick.onClick(info, position);
            }
        });
        return convertView;
    }
}
