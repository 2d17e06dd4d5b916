/*
 * Shows a game's download details and, on confirm, starts the download through the DownloadButton
 * it was given. setData must run before the dialog is shown, because onCreateView fills the views
 * from the button's GameData and then posts the game id to the server. The content in the response
 * goes into tvDeclare and is rewrapped by autoSplitText once the view has a width. A click on
 * confirm or close dismisses the dialog 200 ms later.
 */
package com.rensania.accelerator.dialog;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.DbUtils;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.views.DownloadButton;
import com.rensania.accelerator.views.JustifyTextView;
import com.rensania.jni.ProxyCreator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 下载
 */

public class DownloadDialog extends BaseDiologFragment implements View.OnClickListener {

    /**
     * The request flag sent with postRequest and matched in onResponseObject.
     */
    private final static int POST_DATA = 0;

    private GameData gameData;
    private DownloadButton downloadButton;
    private JustifyTextView tvDeclare;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close the dialog; it closes through the click handler.
        getDialog().setCanceledOnTouchOutside(false);
        View v = inflater.inflate(R.layout.dialog_download, container);
        init(v);
        // Runs after init so that tvDeclare is already assigned when onResponseObject writes to
        // it.
        getData();
        return v;
    }

    private void getData() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("gameid", gameData.getGameid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON body is passed through encOrDecPostData with true and sent as the single form
        // field "info".
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        requestUtil.postRequest("https://api.service.example/index.php?m=api&c=appant&a=gamedown", params, String.class, POST_DATA);
    }

    private void init(View v) {
        TextView tvGame = v.findViewById(R.id.tv_game);
        tvGame.setText(gameData.getName());

        TextView tvDescription = v.findViewById(R.id.tv_description);
        TextView tvSize = v.findViewById(R.id.tv_size);
        tvDescription.setText("版本：" + gameData.getVersion());
        tvSize.setText(" | " + gameData.getFilesize());

        TextView tvUrl = v.findViewById(R.id.tv_url);
        tvUrl.setText(gameData.getGamedown());
        // Games of type 2 hide the URL row.
        if (gameData.getType() == 2) {
            tvUrl.setVisibility(View.GONE);
        }

        tvDeclare = v.findViewById(R.id.tv_declare);
        ImageView ivGame = v.findViewById(R.id.iv_game);
        AppUtils.displayImageWithConer(downloadButton.getContext(), ivGame, gameData.getSmallImgUrl());

        v.findViewById(R.id.tv_comfirm).setOnClickListener(this);
        v.findViewById(R.id.iv_close).setOnClickListener(this);
    }

    /**
     * Rebuilds the text so that no line is wider than the view's inner width, measuring each
     * character with the view's Paint. For example, with a width of 100 and characters 30 wide,
     * three characters reach 90, the fourth would make 120, so a newline goes in and that
     * character starts the next line.
     */
    private String autoSplitText(final TextView tv) {
        final String rawText = tv.getText().toString();
        final Paint tvPaint = tv.getPaint();
        final float tvWidth = tv.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight();

        // Carriage returns are removed before splitting, so "\r\n" endings break the same way as
        // "\n".
        final String[] rawTextLines = rawText.replaceAll("\r", "").split("\n");
        StringBuilder sbNewText = new StringBuilder();
        for (final String rawTextLine : rawTextLines) {
            // A source line that fits is copied whole, without measuring each character.
            if (tvPaint.measureText(rawTextLine) <= tvWidth) {
                sbNewText.append(rawTextLine);
            } else {
                float lineWidth = 0;
                for (int cnt = 0; cnt != rawTextLine.length(); ++cnt) {
                    char ch = rawTextLine.charAt(cnt);
                    lineWidth += tvPaint.measureText(String.valueOf(ch));
                    if (lineWidth <= tvWidth) {
                        sbNewText.append(ch);
                    } else {
                        sbNewText.append("\n");
                        lineWidth = 0;
                        // Stepping cnt back makes the loop retry the same character on the new
                        // line, starting again from a width of zero.
                        --cnt;
                    }
                }
            }
            // Each source line ends with a newline, including the last.
            sbNewText.append("\n");
        }

        // Drops that final newline unless the source text ended with one, so "ab\ncd" comes back
        // without a trailing newline.
        if (!rawText.endsWith("\n")) {
            sbNewText.deleteCharAt(sbNewText.length() - 1);
        }

        return sbNewText.toString();
    }

    public void setData(DownloadButton downloadButton) {
        this.downloadButton = downloadButton;
        // The game data is taken from the button, so both fields always refer to the same game.
        this.gameData = downloadButton.getGameInfo();
    }

    @Override
    public void onResponseObject(Object object, int requestFlag, boolean bSuccess) {
        switch (requestFlag) {
            case POST_DATA:
                LogUtis.e("POST_DATA", (String) object);
                if (bSuccess) {
                    GameData data = mGsonTool.parseResultJson((String) object, GameData.class);
                    if (data != null) {
                        // The raw content is set first so that autoSplitText has text to read.
                        tvDeclare.setText(data.getContent());
                        // Posting defers the split until the view has been laid out; before that
                        // getWidth can be zero and every character would break.
                        tvDeclare.post(new Runnable() {
                            @Override
                            public void run() {
                                tvDeclare.setText(autoSplitText(tvDeclare));
                            }
                        });
                    }
                } else {
                    // On failure the response object is shown as the toast text.
                    AppUtils.toast(mContext, (String) object);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tv_comfirm){
            // The last-use time is stamped and the game is saved before the download starts.
            gameData.setLastUseTime(System.currentTimeMillis());
            DbUtils.getInstance().saveGame(gameData);

            downloadButton.startDownload();
            LogUtis.e("onClick","============onClick");
        }

        // Runs for every click, so the close icon and the confirm button both dismiss the dialog
        // after 200 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 200);

    }
}
