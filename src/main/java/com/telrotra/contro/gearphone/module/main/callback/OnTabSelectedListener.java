/*
 * Declares three callbacks keyed by an int tab index, plus the constants 0 through 4 naming each
 * tab's index.
 */
package com.telrotra.contro.gearphone.module.main.callback;

/**
 * 底部导航切换监听
 */
public interface OnTabSelectedListener {
    int HOMEPAGE_INDEX = 0;
    int BUILDING_INDEX = 1;
    int RECOMMEND_INDEX = 2;
    int MEMBER_INDEX = 3;
    int MINE_INDEX = 4;

    void onTabSelected(int index);

    void onTabUnselected(int index);

    void onTabReselected(int index);

}
