/*
 * RecyclerView adapter for picking a sound effect, with one row per SoundEffectBean. The selected
 * row starts from the index saved under EarPhone.KEY_CH, with 0 as the default. A tap records the
 * new index, tells the listener, marks that bean selected and redraws every row. A row shows the
 * selected icon only when its position equals the current index and its bean is flagged selected.
 */
package com.telrotra.contro.gearphone.module.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrotra.contro.gearphone.R;
import com.telrotra.contro.gearphone.module.constant.EarPhone;
import com.telrotra.contro.gearphone.module.main.bean.SoundEffectBean;
import com.telrotra.contro.gearphone.utils.SPUtils;

import java.util.List;

public class SoundEffectListAdapter<T> extends RecyclerView.Adapter {

    private List<T> mData;
    private Context mContext;
    public OnItemClickListener<T> mOnItemClickListener;
    int mPosition;

    public SoundEffectListAdapter(List<T> data, Context context) {
        mData = data;
        mContext = context;
        // The cast needs the stored value to be an Integer. The saved index only shows as selected
        // if that bean's isSelect is already true.
        mPosition = (int) SPUtils.get(context, EarPhone.KEY_CH, 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_sound_effect_layout, parent, false);
        DeviceViewHolder holder = new DeviceViewHolder(view);
        // The listener is set once per holder, so the position is read at tap time with
        // getAdapterPosition instead of being captured at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION occurs while the row is being removed or a layout is pending. The
                // tap is ignored there, so mData is never indexed with -1.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // mPosition is updated before the callback, so the listener and the rebinding both
                // see the new index.
                mPosition = position;
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(mPosition);
                }
                ((SoundEffectBean) mData.get(mPosition)).setSelect(true);
                // Shows the selected icon at once. The notifyDataSetChanged that follows rebinds
                // every row and clears the old highlight.
                holder.mImEffect.setImageResource(R.mipmap.select_p);
                notifyDataSetChanged();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SoundEffectBean device = (SoundEffectBean) mData.get(position);
        DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
        viewHolder.mTvEffect.setText(device.getEffectName());

        // Both checks are needed. The saved index alone would highlight a bean that is not flagged
        // selected, and the flag alone would leave old selections lit.
        if (position == mPosition && device.isSelect()) {
            viewHolder.mImEffect.setImageResource(R.mipmap.select_p);
        } else {
            viewHolder.mImEffect.setImageResource(R.mipmap.select_n);
        }
    }

    public void setDate(List<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.mData.size();
    }

    public void remove(int i) {
        notifyItemRemoved(i);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        public TextView mTvEffect;
        public ImageView mImEffect;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            mTvEffect = (TextView) itemView.findViewById(R.id.tv_sound_effect);
            mImEffect = (ImageView) itemView.findViewById(R.id.iv_sound_effect);
        }
    }

    public interface OnItemClickListener<T> {
        void onItemClick(int postion);
    }
}
