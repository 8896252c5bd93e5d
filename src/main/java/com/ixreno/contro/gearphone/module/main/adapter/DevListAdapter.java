/*
 * Lists Bluetooth devices in a RecyclerView. Each row shows one list item's name and MAC, and a
 * tap passes that row's BtDevBean to the registered OnItemClickListener. The class is generic, but
 * binding casts each item to BtDevBean, so the list must hold only BtDevBean objects.
 */
package com.ixreno.contro.gearphone.module.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.module.main.bean.BtDevBean;

import java.util.List;

public class DevListAdapter<T> extends RecyclerView.Adapter {
    private List<T> mData;
    private Context mContext;

    public DevListAdapter(List<T> data, Context context) {
        this.mData = data;
        this.mContext = context;
    }

    /**
     * Inflates the row without attaching it to parent, since RecyclerView adds the view itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //创建viewHolder
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_dev_list_layout, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //设置数据
        BtDevBean device = (BtDevBean) mData.get(position);
        DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
        viewHolder.textViewName.setText(device.getBtName());
        viewHolder.textViewMac.setText(device.getBtMac());

        // A fresh click listener is set on every bind and captures this bind's device, so a
        // recycled row reports the device it currently shows.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while no listener is set.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick( device);
                }
            }
        });
    }

    /**
     * Keeps the passed list itself, not a copy, and redraws every row.
     */
    public void setDate(List<T> mFriendList) {
        mData = mFriendList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Only notifies the view and leaves mData unchanged. The caller must already have removed the
     * item at pos from the list, or the item count and the rows disagree.
     */
    public void remove(int pos) {
        notifyItemRemoved(pos);
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewName, textViewMac;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            //init layout
            textViewName = (TextView) itemView.findViewById(R.id.tv_dev_name);
            textViewMac = (TextView) itemView.findViewById(R.id.tv_dev_mac);
        }
    }

    public interface OnItemClickListener<T> {
        void onItemClick(BtDevBean devBean);
        boolean onItemLongClick(BtDevBean devBean);
    }

    public OnItemClickListener<T> mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

}
