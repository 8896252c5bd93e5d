/*
 * Hosts the main screen: a three-tab pager whose pages are the device, OTA and manual fragments,
 * each tab drawn from a custom icon-and-title view. initContentView builds the titles, asks the
 * presenter for permissions, opens Bluetooth, then wires the adapter, the fragment list and the
 * pager in that order. Fragment tags are saved in onSaveInstanceState and read back in onCreate so
 * the adapter can reattach existing fragments. Tab changes are forwarded to every fragment that
 * implements OnTabSelectedListener. exit() needs two presses within two seconds to close.
 */
package com.ixreno.contro.gearphone.module.main.v;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.base.BasePresenterActivity;
import com.ixreno.contro.gearphone.base.BleFragmentPagerAdapter;
import com.ixreno.contro.gearphone.base.toast.ToastBao;
import com.ixreno.contro.gearphone.manager.BtSppManager;
import com.ixreno.contro.gearphone.module.main.callback.OnTabSelectedListener;
import com.ixreno.contro.gearphone.module.main.fragment.dev.v.DevFragment;
import com.ixreno.contro.gearphone.module.main.fragment.manual.v.ManualFragment;
import com.ixreno.contro.gearphone.module.main.fragment.ota.v.OtaFragment;
import com.ixreno.contro.gearphone.module.main.p.MainPresenter;
import com.ixreno.contro.gearphone.utils.KLog;
import com.ixreno.contro.gearphone.widget.EGViewPager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BasePresenterActivity<MainPresenter, MainPresenter.IMainView>
        implements MainPresenter.IMainView {

    private static final String TAG = "MainActivity";
    /**
     * Time of the last back press that showed the leave prompt; it starts at 0, so the first call
     * to exit always shows the prompt.
     */
    private long mExitTime;

    /**
     * Tab icons by index; the order must match tabTitles and the fragment order in
     * initFragmentList, because initViewPager pairs them by position.
     */
    private final static List<Integer> tabResIds = new ArrayList<>();
    static {
        tabResIds.add(R.drawable.main_dev_icon_bt);
        tabResIds.add(R.drawable.main_ota_icon_bt);
        tabResIds.add(R.drawable.main_manual_icon_bt);
    }
    /**
     * Static, but rebuilt from string resources on each initContentView.
     */
    private static List<String> tabTitles;

    private TabLayout tabs;
    private boolean updateDialogShowing = false;
    private static final String UPDATE_TAG = "tag_update";
    private static final String UPDATE_LOADING_TAG = "tag_update_loading";

    private EGViewPager viewpager;
    private BleFragmentPagerAdapter pagerAdapter;
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Fragment tags restored from the saved state; null on a fresh start. They are passed to the
     * adapter in initViewPager.
     */
    private ArrayList<String> mFragmentTags;
    /**
     * Index of the tab selected last, set in the tab listener.
     */
    private int previousPosition = 0;
    private int targetPosition = 0;
    private int selectPosition = 0;
    /**
     * When true, onResume moves the pager and tab to selectPosition once and then clears the flag.
     */
    private boolean onLoginPageBack = false;

    @Override
    protected boolean isLightStatusBar() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        // Titles must exist before initTab, which hands this list to the adapter.
        tabTitles = new ArrayList<>();
        tabTitles.add(getString(R.string.main_dev_title));
        tabTitles.add(getString(R.string.main_ota_title));
        tabTitles.add(getString(R.string.main_manual_title));

        viewpager = (EGViewPager) findViewById(R.id.viewPager);
        tabs = (TabLayout) findViewById(R.id.tabs);

        mPresenter.grantPermission(this);
        BtSppManager.getInstance().openBT(this);

        // The adapter is created over the still-empty fragments list, initFragmentList then fills
        // that same list, and initViewPager pushes it to the adapter together with the saved tags.
        initTab();
        initFragmentList();
        initViewPager();
        immerse();
    }


    @Override
    protected boolean showToolbar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //恢复Fragment的Tag
        if (savedInstanceState != null) {
            // Read before super.onCreate so the tags are already set if the view setup that ends
            // in initViewPager runs inside it.
            mFragmentTags = savedInstanceState.getStringArrayList("fragmentTags");
        }
        super.onCreate(savedInstanceState);
    }

    public void initFragmentList() {
        // Clearing first keeps the list at exactly three fragments if this is called again.
        fragments.clear();
        fragments.add(new DevFragment());
        fragments.add(new OtaFragment());
        fragments.add(new ManualFragment());
    }

    /**
     * 保存Fragment的Tag
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pagerAdapter != null) {
            outState.putStringArrayList("fragmentTags", pagerAdapter.getFragmentTags());
        }
    }

    private void initTab() {
        pagerAdapter = new BleFragmentPagerAdapter(getSupportFragmentManager(), fragments, tabTitles);
        viewpager.setAdapter(pagerAdapter);

        viewpager.setCanSlide(false);
        // The second argument keeps the tabs in step with later adapter changes.
        tabs.setupWithViewPager(viewpager, true);

        //创建一个依赖于ViewPager的OnTabSelectedListener，当Tab选择时，ViewPager文档选择一个合适的位置(参阅setScrollPosition(int, float, boolean))。
        tabs.clearOnTabSelectedListeners();
        tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewpager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                KLog.i(TAG, "onTabSelected  index=" + tab.getPosition());
                if (tab == null) {
                    return;
                }
                // The parent call moves the ViewPager to the tab's page; the fragments are told
                // afterwards.
                super.onTabSelected(tab);
                previousPosition = tab.getPosition();
                // Every fragment hears about every selection, not only the one being shown, so
                // each one checks the index itself.
                for (Fragment fragment : fragments) {
                    if (fragment instanceof OnTabSelectedListener) {
                        ((OnTabSelectedListener) fragment).onTabSelected(tab.getPosition());
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                KLog.i(TAG, "onTabUnselected  index=" + tab.getPosition());

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                KLog.i(TAG, "onTabReselected  index=" + tab.getPosition());

                // Reselecting the current tab does not move the pager; it only informs the
                // listening fragments.
                for (Fragment fragment : fragments) {
                    if (fragment instanceof OnTabSelectedListener) {
                        ((OnTabSelectedListener) fragment).onTabReselected(tab.getPosition());
                    }
                }
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public void switchToTab(int tabIndex) {
        // Indexes outside 0..tabCount-1 are ignored instead of failing on a null tab.
        if (tabIndex >= 0 && tabIndex < tabs.getTabCount()) {
            tabs.getTabAt(tabIndex).select();
        }
    }

    private void initViewPager() {
        KLog.i(TAG, "initViewPager fragments size=" + fragments.size());
        pagerAdapter.updateFragments(fragments, mFragmentTags);

        //缓存全部Fragment
        viewpager.setOffscreenPageLimit(fragments.size());

        // With 3 fragments the tabs stay fixed; only more than 5 would make them scroll.
        if (fragments.size() > 5) {
            tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            tabs.setTabMode(TabLayout.MODE_FIXED);
        }

        // Titles and icons are paired by index: index 1 gets the OTA title and main_ota_icon_bt.
        // tabResIds must hold at least as many entries as tabTitles.
        for (int i = 0; i < tabTitles.size(); i++) {
            String title = tabTitles.get(i);
            int resId = tabResIds.get(i);
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (tab != null) {
                View view = getTabView(title, resId);
                tab.setCustomView(view);
            }
        }
    }
    private View getTabView(String title, int imageResId) {
        // Inflated without a parent, so the tab's own layout decides the size.
        View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_tab_layout, null);
        // A zero resource id leaves the icon unset and a null title leaves the text unset.
        if (imageResId != 0) {
            ImageView imageView = (ImageView) v.findViewById(R.id.iv_center_icon);
            imageView.setImageResource(imageResId);
        }
        if (title != null) {
            TextView tv = (TextView) v.findViewById(R.id.tv_title);
            tv.setText(title);
        }
        return v;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        KLog.e(TAG, "onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        KLog.e(TAG, "onResume onResult=" + onLoginPageBack + ",selectPosition=" + selectPosition + ",previousPosition=" + previousPosition);
        if (onLoginPageBack) {
            // The pager and the tab are both moved so that page and highlight match.
            viewpager.setCurrentItem(selectPosition);
            switchToTab(selectPosition);
            onLoginPageBack = false;
        }
    }

    @Override
    protected MainPresenter initPresenter() {
        return new MainPresenter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //退出提示语
    public void exit() {
        // Example: a first press at time t shows the toast and stores t; a second press before
        // t+2000 ms finishes the activity, and a later one shows the toast again.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            ToastBao.showLong("再按一次离开");
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    @Override
    public void bleConnect() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
