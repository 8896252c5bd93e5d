/*
 * RecyclerView adapter for the user manual list, showing a number, title and body text for each
 * ManualBean. Each row has a divider container that is hidden on the last row only. The click
 * listener can be set, but no row in this adapter calls it.
 */
package com.telrotra.contro.gearphone.module.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrotra.contro.gearphone.R;
import com.telrotra.contro.gearphone.module.main.bean.ManualBean;

import java.util.List;

public class ManualListAdapter<T> extends RecyclerView.Adapter {

    private List<T> mData;
    private Context mContext;
    public OnItemClickListener<T> mOnItemClickListener;
    int mPosition = 0;

    public ManualListAdapter(List<T> data, Context context) {
        mData = data;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_manual_list_layout, parent, false);
        DeviceViewHolder holder = new DeviceViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Elements must be ManualBean, whatever T is declared as.
        ManualBean manualBean = (ManualBean) mData.get(position);
        DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
        viewHolder.tv_manual_num.setText(manualBean.getM_num());
        viewHolder.tv_manual_context.setText(manualBean.getM_context());
        viewHolder.tv_manual_title.setText(manualBean.getM_title());
        // The else branch is needed because holders are recycled. Without it, a holder once used
        // for the last row would keep a hidden divider elsewhere. For example, with 5 items only
        // position 4 is hidden. INVISIBLE keeps the divider's space in the layout.
        if (position == mData.size() - 1) {
            viewHolder.rl_line_parent.setVisibility(View.INVISIBLE);
        }else {
            viewHolder.rl_line_parent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A full rebind also places the hidden divider on the new last row.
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
     * Notifies only. The caller removes the element from the list, and the new last row's divider
     * is not recalculated until it is bound again.
     */
    public void remove(int i) {
        notifyItemRemoved(i);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        public TextView tv_manual_num;
        public TextView tv_manual_title;
        public TextView tv_manual_context;
        public RelativeLayout rl_line_parent;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            tv_manual_num = (TextView) itemView.findViewById(R.id.tv_manual_num);
            tv_manual_title = (TextView) itemView.findViewById(R.id.tv_manual_title);
            tv_manual_context = (TextView) itemView.findViewById(R.id.tv_manual_context);
            rl_line_parent = (RelativeLayout) itemView.findViewById(R.id.rl_line_parent);
        }
    }

    public interface OnItemClickListener<T> {
        void onItemClick(int position);
    }
}
