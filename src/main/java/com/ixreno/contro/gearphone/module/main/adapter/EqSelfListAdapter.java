/*
 * Shows one vertical seek bar per EQ band, labelled with the band's frequency text and set to the
 * bean's stored value. Each bar movement, and each touch start or stop, goes to the
 * OnSeekBarListener along with the row position. The row's value label shows the bar's left value
 * minus 12 as an integer. The list must hold EQBean items, since binding casts to that type.
 */
package com.ixreno.contro.gearphone.module.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.module.main.bean.EQBean;
import com.ixreno.contro.lite.widget.seekbar.OnRangeChangedListener;
import com.ixreno.contro.lite.widget.seekbar.RangeSeekBar;
import com.ixreno.contro.lite.widget.seekbar.VerticalRangeSeekBar;

import java.util.List;

public class EqSelfListAdapter<T> extends RecyclerView.Adapter {
    private final Context mContext;
    private List<T> mData;
    int mPosition = 0;

    public EqSelfListAdapter(List<T> mData, Context mContext) {
        this.mData = mData;
        this.mContext = mContext;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //创建viewHolder
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_eq_self, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        //设置数据
        EQBean manualBean = (EQBean) mData.get(position);
        DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
        viewHolder.tv_manual_title.setText(manualBean.getFreqStr());
        // The listener is replaced on every bind, so a recycled bar reports the position of the
        // row it now shows rather than its earlier row.
        viewHolder.sb_vertical.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                if (mListener != null) {
                    // position is the value passed to this bind and is not read again at callback
                    // time, so it goes stale if rows move without a rebind.
                    mListener.onRangeChanged(leftValue, rightValue, isFromUser, position);
                }
                // This runs even with no listener set. The int cast truncates toward zero: 15.7
                // shows 3, and 8.4 gives -3.6, which shows -3.
                viewHolder.tv_sb_value.setText(((int) (leftValue - 12.0F)) + "");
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
        // On each bind the bar takes its starting position from the bean. A dragged value
        // therefore lasts only until the next rebind, unless the listener writes it back into the
        // bean.
        viewHolder.sb_vertical.setProgress(manualBean.getSbValues());

    }

    public void setDate(List<T> mFriendList) {
        mData = mFriendList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Only notifies the view; the caller must remove the item from the list first.
     */
    public void remove(int pos) {
        notifyItemRemoved(pos);
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_manual_title, tv_sb_value;
        public VerticalRangeSeekBar sb_vertical;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            sb_vertical = (VerticalRangeSeekBar) itemView.findViewById(R.id.sb_vertical);
            tv_manual_title = (TextView) itemView.findViewById(R.id.tv_sb_title);
            tv_sb_value = (TextView) itemView.findViewById(R.id.tv_sb_value);
        }
    }

    OnSeekBarListener mListener;

    public void setOnSeekBarListener(OnSeekBarListener mL) {
        this.mListener = mL;
    }

    /**
     * In each method, pos is the adapter position the row had when it was bound.
     */
    public interface OnSeekBarListener {

        /**
         * view 改变范围
         *
         * @param leftValue  左边滑块的值
         * @param rightValue 右边滑块的值
         * @param isFromUser 标识是否由用户触发的范围变化
         */
        void onRangeChanged(float leftValue, float rightValue, boolean isFromUser, int pos);

        /**
         * 开始拖动
         *
         * @param isLeft 是否是左边触发了
         */
        void onStartTrackingTouch(boolean isLeft, int pos);

        /**
         * 结束拖动
         *
         * @param isLeft 是否是左边触发了
         */
        void onStopTrackingTouch(boolean isLeft, int pos);
    }
}
