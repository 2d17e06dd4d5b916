package com.rensania.accelerator.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.BaseActivity;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.bean.GameServer;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.Constants;
import com.rensania.accelerator.util.DbUtils;
import com.rensania.jni.ProxyCreator;

import java.util.List;

/**
 * Lists the game's servers (GameData.getServerList). The pick is kept as the game's lastAccId /
 * lastAccServer in the database, which MyVpnService passes to the native speedup as the area id
 * and AccelerateActivity shows. The game is then accelerated on it (AppUtils.toAccActivity), or,
 * when it is being accelerated on another server, switched over.
 */
public class ServerListDialog extends BaseDiologFragment {
    private GameData mGameData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        View view = inflater.inflate(R.layout.dialog_server_list, container);
        init(inflater, view);
        return view;
    }

    public void setData(GameData gameData) {
        mGameData = gameData;
    }

    private void init(LayoutInflater inflater, View view) {
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout llServers = view.findViewById(R.id.ll_servers);
        llServers.removeAllViews();
        if (mGameData == null) {
            return;
        }
        List<GameServer> servers = mGameData.getServerList();
        if (servers == null) {
            return;
        }
        // The server in use is marked: the last one picked, else the game's default.
        int current = mGameData.getLastAccId() > 0 ? mGameData.getLastAccId() : mGameData.getDefAccid();
        for (final GameServer server : servers) {
            View item = inflater.inflate(R.layout.item_server_list, llServers, false);
            TextView tvName = item.findViewById(R.id.tv_server_name);
            tvName.setText(server.getName());
            boolean isCurrent = server.getId() == current;
            tvName.setTextColor(mContext.getResources().getColor(isCurrent ? R.color.orange : R.color.white));
            item.findViewById(R.id.iv_server_check).setVisibility(isCurrent ? View.VISIBLE : View.INVISIBLE);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(server);
                }
            });
            llServers.addView(item);
        }
    }

    private void choose(GameServer server) {
        int oldAccId = mGameData.getLastAccId();
        mGameData.setLastAccId(server.getId());
        mGameData.setLastAccServer(server.getName());
        DbUtils.getInstance().saveGame(mGameData);
        dismiss();

        // Another server for the game being accelerated: the running speedup is stopped with the
        // switch key and AccSwichAniDialog starts it again once it is down, as AppUtils.toAccActivity
        // does for another game.
        if (ProxyCreator.getProxyInterface().accGetConnectionStatus() == 2
                && AppUtils.getAccGameId(mContext) == mGameData.getGameid()
                && oldAccId != server.getId() && mContext instanceof BaseActivity) {
            AppUtils.sendServiceMsg(mContext, Constants.MSG_STATE_SWITCH, null);
            DiologManager.getInstance().showAccSwich((BaseActivity) mContext, mGameData);
        } else {
            AppUtils.toAccActivity(mContext, mGameData);
        }
    }
}
