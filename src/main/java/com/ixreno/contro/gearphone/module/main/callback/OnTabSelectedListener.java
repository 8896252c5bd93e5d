/*
 * Callback for tab selection, deselection and reselection by position, with index constants 0 to
 * 4.
 */
package com.ixreno.contro.gearphone.module.main.callback;

//定义二次点击事件的 Listener
public interface OnTabSelectedListener {

    int HOMEPAGE_INDEX = 0;
    int BUILDING_INDEX = 1;
    int RECOMMEND_INDEX = 2;
    int MEMBER_INDEX = 3;
    int MINE_INDEX = 4;


    void onTabSelected(int position);

    void onTabUnselected(int position);

    void onTabReselected(int position);
}
