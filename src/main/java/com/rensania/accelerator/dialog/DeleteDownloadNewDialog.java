/*
 * Asks the user to confirm deleting a download, reusing the privacy dialog layout with its title
 * turned into a close icon. The message depends on whether the saved file still exists and has the
 * game's name filled in. Confirm removes the download through DownloadManager; both confirm and
 * the close icon dismiss the dialog.
 */
package com.rensania.accelerator.dialog;

import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rensania.accelerator.R;
import com.rensania.accelerator.bean.DownloadInfo;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.download.DownloadManager;

import org.apache.commons.lang3.StringUtils;

public class DeleteDownloadNewDialog extends BaseDiologFragment implements View.OnClickListener {
    private TextView tvContent;
    private DownloadInfo downloadInfo;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View view= inflater.inflate(R.layout.dialog_privacy, container);
        init(view);
        return view;
    }
    private void init(View view) {
        tvContent=view.findViewById(R.id.tv_content);
        tvContent.setText("");
        TextView tvComfirm=view.findViewById(R.id.tv_comfirm);
        TextView tvTitle=view.findViewById(R.id.tv_title);
        tvContent.setGravity(Gravity.CENTER);
        // setData must be called before the view is created; without it the dialog closes right
        // after clearing the text.
        if (downloadInfo==null){
            dismiss();
            return;
        }
        String savePath = downloadInfo.getFileSavePath();
        // fileIsExists picks the string resource, each GAME token in it is replaced with the game
        // name, and the result is then parsed as HTML.
        tvContent.setText(Html.fromHtml(StringUtils.replaceEach(mContext.getResources().getString(AppUtils.fileIsExists(savePath)?R.string.tips_delete_not_finish:R.string.tips_delete_finish), new String[]{"GAME"}, new String[]{downloadInfo.getGameName()})));
        tvTitle.setText("");
        // The empty title shows only a grey close icon on its right, and its click listener makes
        // it act as a close button.
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(null,null,mContext.getResources().getDrawable(R.mipmap.ic_close_gray),null);
        tvComfirm.setText("确定");
        tvComfirm.setOnClickListener(this);
        tvTitle.setOnClickListener(this);
    }

    public void setData(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }

    @Override
    public void onClick(View view) {
        // Any other clicked view, here only the title, dismisses without removing the download.
        if (view.getId()==R.id.tv_comfirm){
            LogUtis.e("onClick","============onClick");
            DownloadManager.getInstance().removeDownload(downloadInfo);
        }
        dismiss();
    }
}
