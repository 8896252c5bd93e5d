/*
 * Base fragment that logs each lifecycle step and takes its root view from the subclass through
 * getBaseView. It runs initView once the view exists, and runs initData only on the first resume.
 * Events go up to the host activity through IEventListener, and the back-press event is answered
 * through onBackPressed. isEventTarget lets a parent fragment block delivery. The fragment also
 * owns one Timer, cancelled on destroy, and a loading dialog that is created when first needed.
 */
package com.ixreno.contro.gearphone.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.base.callback.IEventData;
import com.ixreno.contro.gearphone.base.callback.IEventListener;
import com.ixreno.contro.gearphone.utils.KLog;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseFragment extends Fragment implements IEventListener {

    private static final String TAG = "BaseFragment";

    /**
     * Holds the attached context; it is set in onAttach and cleared in onDetach.
     */
    private Context mContext;

    private ProgressDialog mDialog;

    /**
     * Protected so a subclass can set it back to true, which makes initData run again on the next
     * resume.
     */
    protected boolean isFirstLoad = true;

    /**
     * The only event code that onEvent handles; it maps to onBackPressed.
     */
    private static final int EVENT_BACK_PRESSED              = 1;

    /**
     * One Timer per fragment, made at construction; after onDestroy cancels it, any further
     * schedule call throws IllegalStateException.
     */
    public final Timer timer = new Timer();

    public TimerTask task;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        KLog.d(TAG, "[" + getClass().getSimpleName() + "]: onAttach");
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        KLog.d(TAG, "[" + getClass().getSimpleName() + "]: onDetach");
        mContext = null;
    }

    @Override
    public Context getContext() {
        // When the fragment is detached this falls back to the application context, so callers get
        // a Context instead of null.
        if (mContext == null) return BaseApplication.getInstance().getApplicationContext();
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
        // Later resumes skip initData; only the first resume after creation loads data.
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
        // Cancelling stops every TimerTask scheduled on this timer along with its thread.
        timer.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        KLog.d(TAG, "[" + getClass().getSimpleName() + "]: onCreateView");
        // The inflater and container are ignored; the subclass must build and return the whole
        // view itself.
        return getBaseView();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before the log line, so subclasses can find their views as soon as the view exists.
        initView(view);
        KLog.d(TAG, "[" + getClass().getSimpleName() + "]: onViewCreated");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        KLog.d(TAG, "[" + getClass().getSimpleName() + "]: onActivityCreated");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        KLog.d(TAG, "[" + getClass().getSimpleName() + "]: setUserVisibleHint " + isVisibleToUser);
    }

    protected abstract View getBaseView();

    protected void initView(View content) {

    }

    protected void initData() {

    }

    public void dispatchEvent(int event) {
        dispatchEvent(event, null);
    }

    /**
     * Sends the event to the host activity when it implements IEventListener. If the activity
     * returns true and is a BaseActivity, the event is passed on to dispatchActivityEvent; for
     * example, event 1 accepted by a BaseActivity host then reaches dispatchActivityEvent(1,
     * data).
     */
    public void dispatchEvent(int event, IEventData data) {
        Activity activity = getActivity();
        if (activity instanceof IEventListener) {
            boolean result = ((IEventListener) activity).onEvent(event, data);

            if (result && (activity instanceof BaseActivity))
                ((BaseActivity) activity).dispatchActivityEvent(event, data);
        }
    }

    @Override
    public boolean isEventTarget(int event, IEventData data) {
        // A parent that implements IEventListener can block the event, and a hidden fragment is
        // never a target. For example, a visible child inside a parent that returns false gives
        // false.
        Fragment parentFragment = getParentFragment();
        boolean result = true;
        if (parentFragment instanceof IEventListener) {
            result = ((IEventListener) parentFragment).isEventTarget(event, data);
        }
        return result && isVisible();
    }

    @Override
    public boolean onEvent(int event, IEventData data) {
        // Returns true only when the back-press handler consumes the event; every other code
        // returns false, meaning not handled.
        switch (event) {
            case EVENT_BACK_PRESSED: {
                return onBackPressed();
            }
            default:
                break;
        }
        return false;
    }

    protected boolean onBackPressed() {
        return false;
    }

    public void showLoadingDialog() {
        // Created on first use and then reused until hideLoadingDialog drops it; this needs an
        // attached activity.
        if (mDialog == null) {
            mDialog = new ProgressDialog(getActivity(), getString(R.string.uc_loading_title));
        }
        // Skipped when the dialog is already on screen or the activity is finishing, so repeated
        // calls do not stack dialogs.
        if (mDialog.isShowing() || getActivity().isFinishing()) return;
        mDialog.show();
    }

    public void hideLoadingDialog() {
        try {
            // When the activity is finishing the dialog is left as it is; any exception thrown
            // here is swallowed.
            if (mDialog != null && mDialog.isShowing() && !getActivity().isFinishing()) {
                mDialog.dismiss();
                // The reference is dropped so the next showLoadingDialog builds a new dialog.
                mDialog = null;
            }
        } catch (Exception ignored) {
        }
    }
}
