/*
 * Base for the app's fragments. onCreate builds a HttpRequestUtil bound to the host activity and
 * makes this fragment both its data and its error listener. Subclasses can then post through
 * requestUtil and receive answers in their own onResponseObject. Errors are shown as toasts, and
 * one shared GsonTool parses responses.
 */
package com.rensania.accelerator.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.GsonTool;
import com.rensania.accelerator.util.HttpRequestUtil;

import me.jessyan.autosize.AutoSizeCompat;

public class BaseFragment extends Fragment implements HttpRequestUtil.OnGetResponseDataListener,HttpRequestUtil.OnResponseErrorListener {

    protected boolean isCreated = false;

    /**
     * Being static, one GsonTool is shared by every fragment instance.
     */
    protected static final GsonTool mGsonTool = new GsonTool();
    protected HttpRequestUtil requestUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, which runs before onCreateView, so subclasses can send requests
        // while building their views.
        requestUtil = new HttpRequestUtil(getActivity());
        requestUtil.setOnGetResponseDataListener(this);
        requestUtil.setOnErrorResponseListener(this);

        isCreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the AndroidAutoSize density for a 375-unit-wide design on every resume, as
        // autoSize does.
        AutoSizeCompat.autoConvertDensity(super.getResources(), 375, true);
    }

    @Override
    public void onResponseObject(Object beanData, int requestTag, boolean isRequestOK) {
    }

    @Override
    public void onErrorResponse(String msg) {
        // The toast is skipped when the fragment has no activity or the activity is finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            AppUtils.toast(getActivity(), msg);
        }
    }

    protected void autoSize() {
        AutoSizeCompat.autoConvertDensity(super.getResources(), 375, true);
    }
}
