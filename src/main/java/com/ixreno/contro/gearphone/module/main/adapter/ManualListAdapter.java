/*
 * Shows a list of manual entries, each row with a number, title and body text taken from a
 * ManualBean. The layout rl_line_parent is hidden on the last row. The list must hold ManualBean
 * items, since binding casts to that type.
 */
package com.ixreno.contro.gearphone.module.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.module.main.bean.ManualBean;

import java.util.List;

public class ManualListAdapter<T> extends RecyclerView.Adapter {
    private List<T> mData;
    private Context mContext;

    public ManualListAdapter(List<T> data, Context context) {
        this.mData = data;
        this.mContext = context;
    }

    int mPosition = 0;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //创建viewHolder
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_manual_list_layout, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //设置数据
        ManualBean manualBean = (ManualBean) mData.get(position);
        DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
        viewHolder.tv_manual_num.setText(manualBean.getM_num());
        viewHolder.tv_manual_context.setText(manualBean.getM_context());
        viewHolder.tv_manual_title.setText(manualBean.getM_title());
        // Both branches are needed because rows are recycled: a holder that was once the last row
        // stays INVISIBLE unless it is reset here. INVISIBLE, unlike GONE, keeps its space. With 5
        // items, only position 4 hides it.
        if (position == mData.size()-1){
            viewHolder.rl_line_parent.setVisibility(View.INVISIBLE);
        }else{
            viewHolder.rl_line_parent.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Replaces the list reference and rebinds every row, so the row that used to be last shows its
     * line again.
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
     * Only notifies the view, so the item must already be gone from the list. The new last row is
     * not rebound, and its line stays visible until another change.
     */
    public void remove(int pos) {
        notifyItemRemoved(pos);
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_manual_num, tv_manual_title, tv_manual_context;
        public RelativeLayout rl_line_parent;


        public DeviceViewHolder(View itemView) {
            super(itemView);
            //init layout
            tv_manual_num = (TextView) itemView.findViewById(R.id.tv_manual_num);
            tv_manual_title = (TextView) itemView.findViewById(R.id.tv_manual_title);
            tv_manual_context = (TextView) itemView.findViewById(R.id.tv_manual_context);
            rl_line_parent = (RelativeLayout) itemView.findViewById(R.id.rl_line_parent);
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
