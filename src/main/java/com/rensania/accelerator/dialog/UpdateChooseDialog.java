/*
 * Asks the user to confirm or decline an update and reports the answer through ChooseListener. The
 * listener is optional and only needs to be set before a button is tapped. Each button reports its
 * choice, true for confirm and false for cancel, and then dismisses. Outside touches, back and
 * menu keys are all swallowed, so a button tap is the only way to close the dialog.
 */
package com.rensania.accelerator.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.rensania.accelerator.R;

public class UpdateChooseDialog extends BaseDiologFragment implements View.OnClickListener {
    private ChooseListener chooseListener;
    /**
     * Receives the user's choice once per button tap, before the dialog dismisses.
     */
    public interface ChooseListener {
        void onChoose(boolean isConfirm);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.dialog_update_choose, container);
        init(view);
        return view;
    }

    public void setChooseListener(ChooseListener chooseListener) {
        this.chooseListener = chooseListener;
    }

    private void init(View view) {
        TextView tvCancel = view.findViewById(R.id.tvCancel);
        TextView tvComfirm = view.findViewById(R.id.tvComfirm);
        tvCancel.setOnClickListener(this);
        tvComfirm.setOnClickListener(this);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvCancel) {
            // Without a listener the report is skipped, but the dialog still closes.
            if (chooseListener != null) {
                chooseListener.onChoose(false);
            }
            dismiss();
        } else if (id == R.id.tvComfirm) {
            if (chooseListener != null) {
                chooseListener.onChoose(true);
            }
            dismiss();
        }
    }
}
