/*
 * Shows a short notice and passes a display time to dismissAfter, with the wording chosen by a
 * type set before showing. Types 1 and 2 report a copied website or public account. Type 3 reports
 * a game reservation with the game's icon, a coloured name and its queue position, and uses a
 * longer time. Back, Menu and outside touches are blocked.
 */
package com.rensania.accelerator.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rensania.accelerator.R;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.util.AppUtils;

public class AutoDismissTextNoticeDialog extends BaseDiologFragment {

    private TextView tvContent;
    private TextView tvTitle;
    private int type;
    /**
     * The display time for types 1, 2 and any other type; type 3 raises it to 2000.
     */
    private long showTime=1000;
    private GameData gameData;

//    type=1 代表网站复制
//    type=2 代表公众号复制
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        View view= inflater.inflate(R.layout.dialog_reservation, container);
        init(view);
        return view;
    }

    /**
     * Must be set before the view is created, since init reads type once; any value other than 1,
     * 2 or 3 leaves the layout's own content text and changes only the title.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setGameData(GameData gameData) {
        this.gameData = gameData;
    }

    private void init(View view) {
        tvContent=view.findViewById(R.id.tvInfo);
        tvTitle=view.findViewById(R.id.tvTip);
        tvTitle.setText("复制成功");
        switch (type) {
            case 1:
                tvContent.setText("已复制官方网站，快去访问吧");
                break;
            case 2:
                tvContent.setText("已复制官方公众号，快去访问吧");
                break;
            case 3:
                // Without game data there is nothing to show, so the dialog closes and returns
                // before dismissAfter is reached.
                if (gameData == null) {
                    dismiss();
                    return;
                }
                showTime=2000;
                ImageView ivIcon=view.findViewById(R.id.ivIcon);
                // tvTip and tvInfo look up the same views as tvTitle and tvContent, so the title
                // set above is overwritten here.
                TextView tvTip=view.findViewById(R.id.tvTip);
                TextView tvInfo=view.findViewById(R.id.tvInfo);
                ivIcon.setVisibility(View.VISIBLE);
                AppUtils.displayImageWithConer(mContext,ivIcon,gameData.getSmallImgUrl());
                // The name is wrapped in a font tag and parsed with Html.fromHtml so that only the
                // name is coloured within the sentence.
                String gameName="<font color=\"#FFD591\">"+gameData.getName()+"</font>";
                SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder();
                spannableStringBuilder.append("预约");
                spannableStringBuilder.append(Html.fromHtml(gameName));
                spannableStringBuilder.append("成功");
                tvTip.setText(spannableStringBuilder);
                // For example, an online number of 12 puts 12 in the queue-position sentence,
                // followed by a line saying the game will appear in the list once it is live.
                tvInfo.setText("您是第"+gameData.getOnlinenum()+"位预约者\n上线后，已预约游戏会在您的游戏列表中");
                break;
        }
        dismissAfter(showTime);
    }
}
