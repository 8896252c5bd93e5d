/*
 * RecyclerView adapter for the manual equalizer screen, with one vertical seek bar per band, bound
 * from an EQBean. Each bar's callbacks are passed to the optional OnSeekBarListener together with
 * the band's row position. The row's value label is then updated from the bar as the bar value
 * minus 12. Data is swapped with setDate and removed by the caller, as in the other list adapters.
 */
package com.telrotra.contro.gearphone.module.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixreno.contro.lite.widget.seekbar.OnRangeChangedListener;
import com.ixreno.contro.lite.widget.seekbar.RangeSeekBar;
import com.ixreno.contro.lite.widget.seekbar.VerticalRangeSeekBar;
import com.telrotra.contro.gearphone.R;
import com.telrotra.contro.gearphone.module.main.bean.EQBean;

import java.util.List;

public class EqSelfListAdapter<T> extends RecyclerView.Adapter {

    private List<T> mData;
    private Context mContext;
    OnSeekBarListener mListener;
    int mPosition = 0;

    public EqSelfListAdapter(List<T> data, Context context) {
        mData = data;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_eq_self, parent, false);
        DeviceViewHolder holder = new DeviceViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Elements must be EQBean, whatever T is declared as. Anything else throws
        // ClassCastException here.
        EQBean manualBean = (EQBean) mData.get(position);
        DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
        viewHolder.tv_manual_title.setText(manualBean.getFreqStr());
        // The listener is attached before setProgress below. The value label is written only
        // inside onRangeChanged, so it shows the initial value only if setProgress raises that
        // callback.
        viewHolder.sb_vertical.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                if (mListener != null) {
                    // position is the index at bind time and serves as the band index for the
                    // listener.
                    mListener.onRangeChanged(leftValue, rightValue, isFromUser, position);
                }
                // The int cast truncates toward zero. For example, a leftValue of 12 shows "0", 24
                // shows "12", 0 shows "-12", and 11.5 shows "0".
                viewHolder.tv_sb_value.setText(""+(int)(leftValue-12));
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
                if (mListener != null) {
                    mListener.onStartTrackingTouch(isLeft, position);
                }
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                if (mListener != null) {
                    mListener.onStopTrackingTouch(isLeft, position);
                }
            }
        });
        // Sets the bar from the bean's stored value. With the default of 12 from EQConstant, the
        // label reads 0.
        viewHolder.sb_vertical.setProgress(manualBean.getSbValues());
    }

    public void setDate(List<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.mData.size();
    }

    /**
     * Notifies only. The caller must already have removed the element from the list passed in.
     */
    public void remove(int i) {
        notifyItemRemoved(i);
    }

    public void setOnSeekBarListener(OnSeekBarListener listener) {
        this.mListener = listener;
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        public VerticalRangeSeekBar sb_vertical;
        public TextView tv_manual_title;
        public TextView tv_sb_value;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            this.sb_vertical = (VerticalRangeSeekBar) itemView.findViewById(R.id.sb_vertical);
            this.tv_manual_title = (TextView) itemView.findViewById(R.id.tv_sb_title);
            this.tv_sb_value = (TextView) itemView.findViewById(R.id.tv_sb_value);
        }
    }

    public interface OnSeekBarListener {
        void onRangeChanged(float leftValue, float rightValue, boolean isFromUser, int position);

        void onStartTrackingTouch(boolean isLeft, int position);

        void onStopTrackingTouch(boolean isLeft, int position);
    }
}
