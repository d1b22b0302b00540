/*
 * Shows a dark dialog with a single confirm button telling the driver that the passenger
 * cancelled, and removes this fragment from ActivityMain once that dialog closes. The fragment
 * draws nothing itself: onCreateView opens the dialog and returns the default Fragment view, which
 * is null. Tapping the close icon or the confirm button dismisses the dialog, and the dismiss
 * listener then does the removal. onDestroy also closes a dialog that is still showing.
 */
package com.evdevik.android.taxi.driver.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;

/**
 * 乘客取消订单 Fragment
 */
public class OrderCanceled extends Fragment {
    private ActivityMain activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be ActivityMain, because the dialog builder, the inflater, removeFragment
        // and mDisplayMetrics all come from it.
        activity = (ActivityMain) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new dialog is built each time the view is created, and the dialog field keeps only the
        // latest one.
        showDialogOrderCanceled();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private AlertDialog dialog;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still open keeps it from outliving the fragment. It also
        // runs the dismiss listener set in showDialogOrderCanceled.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @SuppressLint("NewApi")
    private void showDialogOrderCanceled() {
        // From API 14 the dialog uses the device default dark theme; older builds fall back to the
        // default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        } else {
            dialog = new AlertDialog.Builder(activity).create();
        }
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate( R.layout.dialog_layout_only_enter, null);

        ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }

        });
        TextView tvQuestion = (TextView)layout.findViewById(R.id.tv_question);
        tvQuestion.setText("乘客取消打车了…");

        Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
        btnDialogEnter.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Every way the dialog can close ends here: the close icon, confirm, back-key cancel or
        // onDestroy. So removal happens once, in one place.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (activity != null) {
                    activity.removeFragment(OrderCanceled.this);
                }

            }
        });

        dialog.setView(layout);
        dialog.show();
        // The size is applied after show(). The width is 80% of the screen, for example 1080 px
        // becomes 864 px, and the height wraps the content.
        dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

}
