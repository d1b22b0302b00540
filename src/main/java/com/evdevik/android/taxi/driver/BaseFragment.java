/*
 * Gives fragments a fixed lifecycle. onCreate calls initDate. onCreateView inflates getLayoutId,
 * binds views with ButterKnife and fetches DriverApp. onActivityCreated then calls initView, so
 * subclasses can rely on bound views there. Subclasses also supply the broadcast actions for
 * registerReceiver, and they share one progress dialog field through showWaitDialog and the two
 * close methods.
 */
package com.evdevik.android.taxi.driver;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

/**
 * Declares OnCancelListener but leaves onCancel to concrete subclasses.
 */
public abstract class BaseFragment extends Fragment implements DialogInterface.OnCancelListener {
    // 进度条；
    protected ProgressDialog dialog = null;
    // 得到DriverApp；
    protected DriverApp mDriverApp;
    protected View mContentView;
    protected BroadcastReceiver receiver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDate();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so layout attributes on the XML root are not applied against
        // a container.
        mContentView = inflater.inflate(getLayoutId(), null);
        // Binds this fragment's fields to the views of its inflated layout.
        ButterKnife.bind(this, mContentView);
        mDriverApp = DriverApp.getApplication();
        return mContentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    /**
     * 注册全局广播
     *
     * @param receiver
     */
    protected void registerReceiver(BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        // Every action returned by addAction goes into one filter; the receiver is registered with
        // the hosting activity and is not stored in the receiver field.
        for (String action : addAction()) {
            intentFilter.addAction(action);
        }
        getActivity().registerReceiver(receiver, intentFilter);
    }

    /**
     * 取消进度条
     */
    protected void closeProgressDialog() {
        // Behaves like closeWaitDialog and does nothing when no dialog is showing.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * 进度条
     * @param title 标题
     */
    protected void showWaitDialog(String title) {
        // Replaces the field without closing any earlier dialog; the back key cancels and
        // dismisses it.
        dialog = ProgressDialog.show(getActivity(), null, title);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
    }

    protected void closeWaitDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Layout resource inflated in onCreateView.
     */
    protected abstract int getLayoutId();

    protected abstract void initDate();

    protected abstract void initView();

    /**
     * 注册全局广播
     *
     * @return string
     */
    protected abstract String[] addAction();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
