/*
 * RecyclerView adapter listing Bluetooth devices by name and MAC. Each row is bound from a
 * BtDevBean, and a row tap goes to the optional OnItemClickListener. The caller owns the list:
 * setDate swaps in a new list and redraws every row, while remove only tells the view that a row
 * went away.
 */
package com.telrotra.contro.gearphone.module.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrotra.contro.gearphone.R;
import com.telrotra.contro.gearphone.module.main.bean.BtDevBean;

import java.util.List;

/**
 * T is generic, but onBindViewHolder casts every element to BtDevBean. Any other element type
 * fails with ClassCastException when bound.
 */
public class DevListAdapter<T> extends RecyclerView.Adapter {

    private List<T> mData;
    private Context mContext;
    public OnItemClickListener<T> mOnItemClickListener;

    public DevListAdapter(List<T> data, Context context) {
        mData = data;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_dev_list_layout, parent, false);
        DeviceViewHolder holder = new DeviceViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BtDevBean device = (BtDevBean) mData.get(position);
        DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
        viewHolder.textViewName.setText(device.getBtName());
        viewHolder.textViewMac.setText(device.getBtMac());
        // A new listener is set on each bind and captures that row's bean, so a tap reports the
        // device shown when the row was last bound.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener may be absent or set after binding. It is read when the tap happens,
                // not when the row is bound.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(device);
                }
            }
        });
    }

    /**
     * Replaces the list reference rather than copying it, then rebinds every row.
     */
    public void setDate(List<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.mData.size();
    }

    /**
     * Only notifies the view. The caller must first remove element i from the same list, or
     * getItemCount and the animated change disagree.
     */
    public void remove(int i) {
        notifyItemRemoved(i);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        public TextView textViewName;
        public TextView textViewMac;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            this.textViewName = (TextView) itemView.findViewById(R.id.tv_dev_name);
            this.textViewMac = (TextView) itemView.findViewById(R.id.tv_dev_mac);
        }
    }

    public interface OnItemClickListener<T> {
        void onItemClick(BtDevBean device);

        boolean onItemLongClick(BtDevBean device);
    }
}
