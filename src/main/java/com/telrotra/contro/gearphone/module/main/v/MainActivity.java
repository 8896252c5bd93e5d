/*
 * Main screen that hosts the device, OTA and manual pages in a pager the user cannot swipe,
 * switched only through the tabs. initContentView asks the presenter for permissions and opens
 * Bluetooth before building the UI. It then builds the UI in a fixed order: initTab creates the
 * adapter around the shared fragments list while the list is still empty, initFragmentList fills
 * that same list, and initViewPager hands it to the adapter together with any fragment tags
 * restored from saved state. Tab selections are passed on to every fragment that implements
 * OnTabSelectedListener.
 */
package com.telrotra.contro.gearphone.module.main.v;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.telrotra.contro.gearphone.R;
import com.telrotra.contro.gearphone.base.BasePresenterActivity;
import com.telrotra.contro.gearphone.base.BleFragmentPagerAdapter;
import com.telrotra.contro.gearphone.base.toast.ToastBao;
import com.telrotra.contro.gearphone.manager.BtSppManager;
import com.telrotra.contro.gearphone.module.main.callback.OnTabSelectedListener;
import com.telrotra.contro.gearphone.module.main.fragment.dev.v.DevFragment;
import com.telrotra.contro.gearphone.module.main.fragment.manual.v.ManualFragment;
import com.telrotra.contro.gearphone.module.main.fragment.ota.v.OtaFragment;
import com.telrotra.contro.gearphone.module.main.p.MainPresenter;
import com.telrotra.contro.gearphone.utils.KLog;
import com.telrotra.contro.gearphone.widget.EGViewPager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BasePresenterActivity<MainPresenter, MainPresenter.IMainView> implements MainPresenter.IMainView {

    private static final String TAG ="MainActivity";
    /**
     * Static, but rebuilt with fresh strings on each initContentView so the titles follow the
     * current locale.
     */
    private static List<String> tabTitles;//标签文本
    /**
     * Icons listed in the same order as tabTitles and fragments. initViewPager indexes them by tab
     * position, so the two lists must be the same length.
     */
    private static final List<Integer> tabResIds = new ArrayList<>();
    private static final String UPDATE_TAG = "tag_update";
    private static final String UPDATE_LOADING_TAG = "tag_update_loading";

    static {
        tabResIds.add(R.drawable.main_dev_icon_bt);
        tabResIds.add(R.drawable.main_ota_icon_bt);
        tabResIds.add(R.drawable.main_manual_icon_bt);
    }
    private TabLayout tabs;
    private EGViewPager viewpager;
    private boolean updateDialogShowing = false;
    private BleFragmentPagerAdapter pagerAdapter;
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Time of the last back prompt in exit(); 0 at start, so the first press always shows the
     * prompt.
     */
    private long mExitTime;
    private int previousPosition = 0;
    private int targetPosition = 0;
    private int selectPosition = 0;//选择的Position
    private boolean onLoginPageBack = false;
    private ArrayList<String> mFragmentTags;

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
        tabTitles = new ArrayList<>();
        tabTitles.add(getString(R.string.main_dev_title));
        tabTitles.add(getString(R.string.main_ota_title));
        tabTitles.add(getString(R.string.main_manual_title));
        viewpager = findViewById(R.id.viewPager);
        tabs = findViewById(R.id.tabs);
        // Permission request and Bluetooth start-up run before the pages are created.
        mPresenter.grantPermission(this);
        BtSppManager.getInstance().openBT(this);
        initTab();
        initFragmentList();
        initViewPager();
        /**
         * 沉浸式状态栏
         * **/
        immerse();
    }

    @Override
    protected boolean showToolbar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tags saved in onSaveInstanceState are read before super.onCreate. That way they are
        // already set for any setup super.onCreate triggers, and initViewPager passes them to
        // updateFragments.
        if (savedInstanceState != null) {
            mFragmentTags = savedInstanceState.getStringArrayList("fragmentTags");
        }
        super.onCreate(savedInstanceState);
    }

    public void initFragmentList() {
        // Cleared first so a repeated call does not duplicate pages. The list object is the one
        // already given to the adapter.
        fragments.clear();
        fragments.add(new DevFragment());
        fragments.add(new OtaFragment());
        fragments.add(new ManualFragment());
    }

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
        tabs.setupWithViewPager(viewpager, true);

        // Removes the listener that setupWithViewPager added, so only the one below drives the
        // pager. Its super call still switches pages.
        tabs.clearOnTabSelectedListeners();
        tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewpager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                KLog.i(TAG,"onTabSelected  index="+tab.getPosition());
                if (tab == null) {
                    return;
                }
                super.onTabSelected(tab);
                // Despite its name, previousPosition holds the tab just selected.
                previousPosition = tab.getPosition();
                for (Fragment fragment : fragments) {
                    if (fragment instanceof OnTabSelectedListener) {
                        ((OnTabSelectedListener) fragment).onTabSelected(tab.getPosition());
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                KLog.i(TAG,"onTabUnselected  index="+tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                KLog.i(TAG,"onTabReselected  index="+tab.getPosition());
                // Reselection does not change the page; it only notifies fragments, for example so
                // one can refresh.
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
        // Out-of-range indices are ignored; within range getTabAt is non-null.
        if (tabIndex >= 0 && tabIndex < tabs.getTabCount()) {
            tabs.getTabAt(tabIndex).select();
        }
    }

    /*
     * 初始化ViewPager
     * */
    private void initViewPager() {
        KLog.i(TAG,"initViewPager fragments size="+fragments.size());
        pagerAdapter.updateFragments(fragments, mFragmentTags);
        // Keeps all pages alive (three here), so switching tabs does not recreate their fragments.
        viewpager.setOffscreenPageLimit(fragments.size());
        // With the three pages here the tabs are fixed; more than five would switch them to
        // scrollable.
        if (fragments.size() > 5) {
            tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            tabs.setTabMode(TabLayout.MODE_FIXED);
        }

        for (int i = 0; i < tabTitles.size(); i++) {
            String title = tabTitles.get(i);
            int redId = tabResIds.get(i);
            TabLayout.Tab tab = tabs.getTabAt(i);
            // Tabs created by setupWithViewPager get a custom view; a missing tab is skipped
            // rather than failing.
            if (tab == null) {
                continue;
            }
            View view = getTabView(title, redId);
            tab.setCustomView(view);
        }
    }

    /*
     * 自定义Tab内容
     * */
    private View getTabView(String title, int image_src) {
        // Inflated with a null root, so layout parameters on the item's root element are not
        // applied. Icon and title are only set when given (non-zero id, non-null text).
        View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_tab_layout, null);
        if (image_src != 0) {
            ImageView imageView = (ImageView) v.findViewById(R.id.iv_center_icon);
            imageView.setImageResource(image_src);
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

        KLog.e(TAG,"onActivityResult requestCode="+requestCode+",resultCode="+resultCode);
    }

    @Override
    protected void onResume() {
        super.onResume();

        KLog.e(TAG,"onResume onResult="+onLoginPageBack+",selectPosition="+selectPosition+",previousPosition="+previousPosition);
        // Restores the saved tab once and then clears the flag, so later resumes keep the current
        // tab.
        if (onLoginPageBack){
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


    public void exit() {
        // Double press to leave: the first press, or any press more than 2000 ms after the last
        // prompt, shows the toast and restarts the window. A second press within 2000 ms finishes
        // the activity. For example, presses at 0 ms and 1500 ms exit, while presses at 0 ms and
        // 2500 ms only prompt twice.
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
