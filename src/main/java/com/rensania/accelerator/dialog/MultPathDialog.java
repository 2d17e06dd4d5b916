/*
 * Shows the multipath explanation with three actions. The details action opens an in-app web page
 * and leaves the dialog open. Cancel and an outside touch close it without side effects. Confirm
 * closes it and then notifies the listener registered through setOpenListener.
 */
package com.rensania.accelerator.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.util.ClickUtils;
import com.rensania.accelerator.util.Constants;

/**
 * Explains multipath acceleration before it is turned on. Only the open button calls the
 * listener; cancel or an outside touch leaves the setting off.
 */
public class MultPathDialog extends BaseDiologFragment implements View.OnClickListener {
    /**
     * May stay null, in which case confirm only closes the dialog.
     */
    private OpenListener mOpenListener;

    public interface OpenListener {
        void onOpen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // An outside touch closes the dialog the same way cancel does, so the listener is not
        // called.
        getDialog().setCanceledOnTouchOutside(true);
        View view = inflater.inflate(R.layout.dialog_mult_path, container);
        view.findViewById(R.id.tv_detail).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        view.findViewById(R.id.tv_comfirm).setOnClickListener(this);
        return view;
    }

    public void setOpenListener(OpenListener listener) {
        mOpenListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The dialog is not dismissed here, so it is still showing when the user comes back
            // from the web page.
            case R.id.tv_detail:
                Intent intent = new Intent(mContext, LoadWebPageInnerActivity.class);
                intent.putExtra("url", Constants.H5_MULTPATH);
                ClickUtils.getInstance().startActivity(mContext, intent);
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_comfirm:
                // dismiss runs before the callback, so the listener always acts after this dialog
                // has begun closing.
                dismiss();
                if (mOpenListener != null) {
                    mOpenListener.onOpen();
                }
                break;
        }
    }
}
