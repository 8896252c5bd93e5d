/*
 * Base fragment that logs its lifecycle callbacks, lets the subclass supply its view and one-time
 * setup, and routes events to and from the host activity. onCreateView returns getBaseView,
 * onViewCreated passes that view to initView, and the first onResume runs initData, so data setup
 * comes after view setup. A progress dialog is created lazily on the host activity, and the shared
 * timer is cancelled in onDestroy. Events go up through dispatchEvent and come back through
 * onEvent, which hands the back-press event to onBackPressed.
 */
package com.telrotra.contro.gearphone.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telrotra.contro.gearphone.R;
import com.telrotra.contro.gearphone.base.callback.IEventData;
import com.telrotra.contro.gearphone.base.callback.IEventListener;
import com.telrotra.contro.gearphone.utils.KLog;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseFragment extends Fragment implements IEventListener {
    private static final String TAG = "BaseFragment";

    private static final int EVENT_BACK_PRESSED = 1;
    /**
     * Cleared on the first onResume, so initData runs once per fragment instance rather than on
     * every return to the foreground.
     */
    protected boolean isFirstLoad = true;
    private Context mContext;

    private ProgressDialog mDialog;
    public TimerTask task;
    /**
     * Tasks scheduled on this timer run on its own background thread; once onDestroy cancels it,
     * it accepts no new tasks.
     */
    public final Timer timer = new Timer();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        KLog.d(TAG, "[" + getClass().getSimpleName() + "]: onAttach");
        this.mContext = context;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        KLog.d(TAG, "[" + getClass().getSimpleName() + "]: onDetach");
        this.mContext = null;
    }

    /**
     * mContext is set only between onAttach and onDetach, so while detached this returns the
     * application context instead of null; that context cannot host dialogs.
     */
    @Override
    public Context getContext() {
        if(mContext==null){
            return BaseApplication.getInstance().getApplicationContext();
        }
        return mContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KLog.d(TAG, "[" + getClass().getSimpleName() + "]: onCreate");
    }

    @Override
    public void onStart() {
        super.onStart();
        KLog.d(TAG, "[" + getClass().getSimpleName() + "]: onStart");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        KLog.d(TAG, "[" + getClass().getSimpleName() + "]: onHiddenChanged");
    }

    @Override
    public void onResume() {
        super.onResume();
        KLog.d(TAG, "[" + getClass().getSimpleName() + "]: onResume");
        if (isFirstLoad) {
            isFirstLoad = false;
            initData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        KLog.d(TAG, "[" + getClass().getSimpleName() + "]: onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        KLog.d(TAG, "[" + getClass().getSimpleName() + "]: onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KLog.d(TAG, "[" + getClass().getSimpleName() + "]: onDestroy");
        timer.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        KLog.d(TAG, "[" + getClass().getSimpleName() + "]: onCreateView");
        return getBaseView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        KLog.d(TAG, "[" + getClass().getSimpleName() + "]: onViewCreated");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        KLog.d(TAG, "[" + getClass().getSimpleName() + "]: onActivityCreated");
    }

    /**
     * 子类在覆写该方法时，需要加上super.setUserVisibleHint(isVisibleToUser);
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        KLog.d(TAG, "[" + getClass().getSimpleName() + "]: setUserVisibleHint " + isVisibleToUser);
    }

    /**
     * 返回当前 Fragment 所包含的视图，由子类进行实现
     */
    protected abstract View getBaseView();

    /**
     * 初始化视图
     */
    protected void initView(View content) {
        //do nothing
    }

    /**
     * 初始化数据
     */
    protected void initData() {
        //do nothing
    }


    /**
     * Reuses the dialog while it exists; the isShowing check stops a second show, and the
     * isFinishing check skips an activity that is closing.
     */
    public void showLoadingDialog() {
        if (mDialog == null) {
            mDialog = new ProgressDialog(getActivity(), getString(R.string.uc_loading_title));
        }
        if (!mDialog.isShowing() && !getActivity().isFinishing()) {
            mDialog.show();
        }
    }

    public void hideLoadingDialog() {
        try {
            // Dismisses only a showing dialog on a live activity and then drops it, so the next
            // showLoadingDialog builds a new one; any exception here is swallowed.
            if (mDialog != null && mDialog.isShowing() && !getActivity().isFinishing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Exception e) {

        }
    }

    public void dispatchEvent(int event) {
        dispatchEvent(event, null);
    }

    /**
     * Only when the host activity's onEvent returns true and the host is a BaseActivity is the
     * event passed on to dispatchActivityEvent; a missing or non-listening host does nothing.
     */
    public void dispatchEvent(int event, IEventData data) {
        Activity activity = getActivity();

        if (activity instanceof IEventListener) {
            if (((IEventListener) activity).onEvent(event, data)) {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).dispatchActivityEvent(event, data);
                }
            }
        }
    }

    /**
     * True only if this fragment is visible and any listening parent accepts the event; for
     * BaseFragment parents the check repeats up the chain.
     */
    public boolean isEventTarget(int event, IEventData data) {
        boolean result = true;

        Fragment parent = getParentFragment();

        if (parent instanceof IEventListener) {
            result = ((IEventListener) parent).isEventTarget(event, data);
        }

        result = result && isVisible();

        return result;
    }

    protected boolean onBackPressed() {
        return false;
    }

    /**
     * Event 1 goes to onBackPressed, which returns false by default; every other event returns
     * false, meaning not handled.
     */
    public boolean onEvent(int event, IEventData data) {
        boolean result = false;

        switch (event) {
            case EVENT_BACK_PRESSED:
                result = onBackPressed();
                break;
            default:
                break;
        }

        return result;
    }

}
