/*
 * Single-choice list of sound effects. The selected index starts from the value stored under
 * EarPhone.KEY_CH, moves to whichever row is tapped, and is reported to OnItemClickListener. A row
 * shows the select_p icon only when it is at that index and its bean is marked selected.
 */
package com.ixreno.contro.gearphone.module.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.module.constant.EarPhone;
import com.ixreno.contro.gearphone.module.main.bean.SoundEffectBean;
import com.ixreno.contro.gearphone.utils.SPUtils;

import java.util.List;

public class SoundEffectListAdapter<T> extends RecyclerView.Adapter {
    private List<T> mData;
    private Context mContext;

    public SoundEffectListAdapter(List<T> data, Context context) {
        this.mData = data;
        this.mContext = context;
        // The result of SPUtils.get is cast to int with 0 as the fallback, so when nothing is
        // stored the first row is the selected index.
        mPosition = (int) SPUtils.get(mContext, EarPhone.KEY_CH, 0);
    }

    /**
     * Declared without an initializer, so the value set in the constructor is not overwritten.
     */
    int mPosition;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //创建viewHolder
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_sound_effect_layout, parent, false);
        DeviceViewHolder holder = new DeviceViewHolder(view);
        // Set once per holder. getAdapterPosition reads the row's current position at tap time,
        // and a NO_POSITION result (while the row is being removed or laid out) makes the tap do
        // nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                mPosition = position;
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(mPosition);
                }
                ((SoundEffectBean) mData.get(mPosition)).setSelect(true);
                // The icon changes at once, and notifyDataSetChanged then rebinds every row to
                // clear the old choice.
                holder.mImEffect.setImageResource(R.mipmap.select_p);
                notifyDataSetChanged();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //设置数据
        SoundEffectBean device = (SoundEffectBean) mData.get(position);
        DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
        viewHolder.mTvEffect.setText(device.getEffectName());
        // Beans tapped earlier keep isSelect true, so this position check is what leaves a single
        // row checked. A bean not marked selected stays unchecked even at the stored index: with
        // index 2 restored and bean 2 unselected, no row shows a check until a tap.
        if (position == mPosition && device.isSelect()) {
            viewHolder.mImEffect.setImageResource(R.mipmap.select_p);
        } else {
            viewHolder.mImEffect.setImageResource(R.mipmap.select_n);
        }
    }


    public void setDate(List<T> mFriendList) {
        mData = mFriendList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void remove(int pos) {
        notifyItemRemoved(pos);
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView mTvEffect;
        public ImageView mImEffect;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            //init layout
            mTvEffect = (TextView) itemView.findViewById(R.id.tv_sound_effect);
            mImEffect = (ImageView) itemView.findViewById(R.id.iv_sound_effect);
        }
    }

    public interface OnItemClickListener<T> {
        void onItemClick(int position);

    }

    public OnItemClickListener<T> mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

}
