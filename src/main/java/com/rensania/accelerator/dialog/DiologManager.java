/*
 * Keeps one lazily created instance of each dialog fragment and shows it on request in a given
 * activity. Every show method records the activity in mActivity, creates the dialog if needed,
 * passes it data, and calls show under a fixed tag. It shows only when that instance is not
 * already added and the activity's fragment manager holds no fragment with that tag. Exceptions
 * from show are swallowed; only showCouponTip logs them. Some instances serve several methods
 * under different tags: the PrivacyDialog, the TipsDialog in mTipsDialog, and the
 * AutoDismissTextNoticeDialog.
 */
package com.rensania.accelerator.dialog;

import com.rensania.accelerator.activity.BaseActivity;
import com.rensania.accelerator.bean.CouponTipData;
import com.rensania.accelerator.bean.DownloadInfo;
import com.rensania.accelerator.bean.GameData;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.views.DownloadButton;

/**
 * Description: Dialog弹窗管理类
 */

public class DiologManager {
    /**
     * The single shared manager, created on first use by getInstance.
     */
    private static DiologManager mDiologManager;
    private AutoDismissTextNoticeDialog mAutoDismissTextNoticeDialog;
    private LoginAniDialog mLoginAniDialog;
    private UpdateDialog mUpdateDialog;
    private InstallAniDialog mInstallAniDialog;
    private PrivacyDialog mPrivacyDialog;
    private TipsDialog mTipsDialog;
    /**
     * A second TipsDialog, separate from mTipsDialog, so the Mi notice is checked for isAdded
     * independently of the one behind showTips and showVipTimeWarn.
     */
    private TipsDialog mMiNoticeDialog;
    private TextNoticeDialog mTextNoticeDialog;
    private ImgNoticeDialog mImgNoticeDialog;
    private MeizuNoticeDialog mMeizuNoticeDialog;
    private AccSwichAniDialog mAccSwichAniDialog;
    private TextOnlyDialog mTextOnlyDialog;
    private LogoutDialog mLogoutDialog;
    private ServerListDialog mServerListDialog;
    private DeleteDownloadNewDialog mDeleteDownloadNewDialog;
    private UpdateChooseDialog mUpdateChooseDialog;
    private DownloadDialog mDownloadDialog;
    private MultPathDialog mMultPathDialog;
    private ExchangeVipDialog mExchangeVipDialog;
    private FeedbackDialog mFeedbackDialog;
    private CouponTipDialog mCouponTipDialog;
    private InviteCodeDialog mInviteCodeDialog;

    /**
     * The activity passed to the most recent show call; no method shown here clears it, so it
     * keeps pointing at that activity after its dialog is gone.
     */
    private BaseActivity mActivity;

    /**
     * Creates the manager on the first call; later calls return the same object.
     */
    public static DiologManager getInstance() {
        if (mDiologManager == null) {
            mDiologManager = new DiologManager();
        }
        return mDiologManager;
    }

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private DiologManager() {

    }

    /**
     * Returns whichever activity last asked for a dialog, which is not necessarily the one
     * currently in front.
     */
    public BaseActivity getActivity() {
        return mActivity;
    }

    /**
     * Passes an empty extra string to the three-argument overload.
     */
    public synchronized void showTips(BaseActivity activity, int type) {
        showTips(activity, type, "");
    }

    public synchronized void showInstallDialog(BaseActivity activity) {
        mActivity = activity;
        if (mInstallAniDialog == null) {
            mInstallAniDialog = new InstallAniDialog();
        }

        // The two checks cover different cases: isAdded catches this instance already being
        // attached, and the tag lookup catches a different fragment registered under the same tag,
        // such as one the fragment manager recreated.
        if (!mInstallAniDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("InstallAniDialog") != null)) {
            try {
                // show commits a fragment transaction, which can throw, for example after the
                // activity has saved its state; the failure is dropped and nothing is shown.
                mInstallAniDialog.show(activity.getFragmentManager(), "InstallAniDialog");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns false if the dialog was never created, even when a fragment tagged
     * "InstallAniDialog" exists.
     */
    public boolean isInstallDialogShowing(BaseActivity activity) {
        if (mInstallAniDialog == null)
            return false;
        return mInstallAniDialog.isAdded() || activity.getFragmentManager().findFragmentByTag("InstallAniDialog") != null;
    }

    /**
     * Does nothing if the install dialog was never created.
     */
    public void dismissInstall() {
        if (mInstallAniDialog != null)
            mInstallAniDialog.dismiss();
    }

    public synchronized void showFeedback(BaseActivity activity) {
        mActivity = activity;
        if (mFeedbackDialog == null) {
            mFeedbackDialog = new FeedbackDialog();
        }

        if (!mFeedbackDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("FeedbackDialog") != null)) {
            try {
                mFeedbackDialog.show(activity.getFragmentManager(), "FeedbackDialog");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showExchangeVip(BaseActivity activity, ExchangeVipDialog.ExchangeListener listener) {
        mActivity = activity;
        if (mExchangeVipDialog == null) {
            mExchangeVipDialog = new ExchangeVipDialog();
        }

        if (!mExchangeVipDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("ExchangeVipDialog") != null)) {
            // The listener is set only when the dialog is about to be shown. A call that is
            // skipped because the dialog is up leaves the earlier listener in place.
            mExchangeVipDialog.setExchangeListener(listener);
            try {
                mExchangeVipDialog.show(activity.getFragmentManager(), "ExchangeVipDialog");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showMultPath(BaseActivity activity, int netType, MultPathDialog.OpenListener listener) {
        mActivity = activity;
        if (mMultPathDialog == null) {
            mMultPathDialog = new MultPathDialog();
        }

        if (!mMultPathDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("MultPathDialog") != null)) {
            // As in showExchangeVip, the listener changes only when a new show happens.
            mMultPathDialog.setOpenListener(listener);
            try {
                mMultPathDialog.show(activity.getFragmentManager(), "MultPathDialog");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showUpdateChoose(BaseActivity activity, UpdateChooseDialog.ChooseListener listener) {
        mActivity = activity;
        if (mUpdateChooseDialog == null) {
            mUpdateChooseDialog = new UpdateChooseDialog();
        }

        if (!mUpdateChooseDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("UpdateChooseDialog") != null)) {
            mUpdateChooseDialog.setChooseListener(listener);
            try {
                mUpdateChooseDialog.show(activity.getFragmentManager(), "UpdateChooseDialog");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showInviteCode(BaseActivity activity) {
        mActivity = activity;
        if (mInviteCodeDialog == null) {
            mInviteCodeDialog = new InviteCodeDialog();
        }

        if (!mInviteCodeDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("InviteCodeDialog") != null)) {
            try {
                mInviteCodeDialog.show(activity.getFragmentManager(), "InviteCodeDialog");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showCouponTip(BaseActivity activity, CouponTipData data) {
        // The whole body, including the fragment-manager lookup, sits in one try block, and any
        // failure is logged with its message instead of being ignored silently.
        try {
            mActivity = activity;
            if (mCouponTipDialog == null) {
                mCouponTipDialog = new CouponTipDialog();
            }

            if (!mCouponTipDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("CouponTipDialog") != null)) {
                // The data is set only when a new show follows, so an already showing tip keeps
                // its old data.
                mCouponTipDialog.setData(data);
                mCouponTipDialog.show(activity.getFragmentManager(), "CouponTipDialog");
            }
        } catch (Exception e) {
            LogUtis.e("showCouponTip", e.getMessage());
        }
    }

    public synchronized void showAccSwich(BaseActivity activity, GameData gameInfo) {
        mActivity = activity;
        if (mAccSwichAniDialog == null) {
            mAccSwichAniDialog = new AccSwichAniDialog();
        }

        if (!mAccSwichAniDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("AccSwichAniDialog") != null)) {
            mAccSwichAniDialog.setGameData(gameInfo);
            try {
                mAccSwichAniDialog.show(activity.getFragmentManager(), "AccSwichAniDialog");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showMeizuTips(BaseActivity activity) {
        mActivity = activity;
        if (mMeizuNoticeDialog == null) {
            mMeizuNoticeDialog = new MeizuNoticeDialog();
        }

        if (!mMeizuNoticeDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("MeizuNoticeDialog") != null)) {
            try {
                mMeizuNoticeDialog.show(activity.getFragmentManager(), "MeizuNoticeDialog");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showTextOnly(BaseActivity activity, String notice) {
        mActivity = activity;
        if (mTextOnlyDialog == null) {
            mTextOnlyDialog = new TextOnlyDialog();
        }
        // The content is set before the visibility check, so the instance's text is updated even
        // when no new show happens.
        mTextOnlyDialog.setContent(notice);
        if (!mTextOnlyDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("TextOnlyDialog") != null)) {
            try {
                mTextOnlyDialog.show(activity.getFragmentManager(), "TextOnlyDialog");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showPrivacy(BaseActivity activity) {
        mActivity = activity;
        if (mPrivacyDialog == null) {
            mPrivacyDialog = new PrivacyDialog();
        }

        if (!mPrivacyDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("PrivacyDialog") != null)) {
            try {
                mPrivacyDialog.show(activity.getFragmentManager(), "PrivacyDialog");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showMiTips(BaseActivity activity, DownloadButton downloadButton) {
        mActivity = activity;
        if (mMiNoticeDialog == null) {
            mMiNoticeDialog = new TipsDialog();
        }

        if (!mMiNoticeDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("MiNoticeDialog") != null)) {
            // The type is fixed at 13 and the button is handed over only when the dialog is about
            // to appear.
            mMiNoticeDialog.setType(13);
            mMiNoticeDialog.setDownloadButton(downloadButton);
            try {
                mMiNoticeDialog.show(activity.getFragmentManager(), "MiNoticeDialog");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showVipUseless(BaseActivity activity) {
        mActivity = activity;
        if (mPrivacyDialog == null) {
            mPrivacyDialog = new PrivacyDialog();
        }
        // One PrivacyDialog instance backs showPrivacy and the types 1, 2, 3 and 5 used here and
        // below. Each type has its own tag, "PrivacyDialog" plus the number, but isAdded is
        // checked on the shared instance, so no second variant opens while any of them is
        // attached. showPrivacy sets no type, so it shows whichever type the instance last held.
        mPrivacyDialog.setType(1, "");

        // setType has already run before this check, even when the show is skipped.
        if (!mPrivacyDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("PrivacyDialog1") != null)) {
            try {
                mPrivacyDialog.show(activity.getFragmentManager(), "PrivacyDialog1");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showServerList(BaseActivity activity, GameData gameData) {
        mActivity = activity;
        if (mServerListDialog == null) {
            mServerListDialog = new ServerListDialog();
        }
        // The game data is set before the check, so it reaches the instance even when no new show
        // happens.
        mServerListDialog.setData(gameData);

        if (!mServerListDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("ServerListDialog") != null)) {
            try {
                mServerListDialog.show(activity.getFragmentManager(), "ServerListDialog");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showAutoDismissDialog(BaseActivity activity, int type) {
        mActivity = activity;
        if (mAutoDismissTextNoticeDialog == null) {
            mAutoDismissTextNoticeDialog = new AutoDismissTextNoticeDialog();
        }
        // The tag is built from the type, so type 2 uses "AutoDismissTextNoticeDialog2". Since the
        // instance is shared, isAdded still blocks every type while any one is attached.
        mAutoDismissTextNoticeDialog.setType(type);
        if (!mAutoDismissTextNoticeDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("AutoDismissTextNoticeDialog" + type) != null)) {
            try {
                mAutoDismissTextNoticeDialog.show(activity.getFragmentManager(), "AutoDismissTextNoticeDialog" + type);
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showBookSuccess(BaseActivity activity, GameData data) {
        mActivity = activity;
        if (mAutoDismissTextNoticeDialog == null) {
            mAutoDismissTextNoticeDialog = new AutoDismissTextNoticeDialog();
        }
        // Uses the same instance with type 3 and its matching tag "AutoDismissTextNoticeDialog3",
        // plus the booked game's data.
        mAutoDismissTextNoticeDialog.setType(3);
        mAutoDismissTextNoticeDialog.setGameData(data);
        if (!mAutoDismissTextNoticeDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("AutoDismissTextNoticeDialog3") != null)) {
            try {
                mAutoDismissTextNoticeDialog.show(activity.getFragmentManager(), "AutoDismissTextNoticeDialog3");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showVipUseless1(BaseActivity activity) {
        mActivity = activity;
        if (mPrivacyDialog == null) {
            mPrivacyDialog = new PrivacyDialog();
        }
        mPrivacyDialog.setType(5, "");

        if (!mPrivacyDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("PrivacyDialog5") != null)) {
            try {
                mPrivacyDialog.show(activity.getFragmentManager(), "PrivacyDialog5");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showUpdate(BaseActivity activity, String content, boolean isCompel) {
        mActivity = activity;
        if (mUpdateDialog == null) {
            mUpdateDialog = new UpdateDialog();
        }
        // The content and the compel flag are applied before the check, so repeated calls update
        // the instance even when it is not shown again.
        mUpdateDialog.setContent(content);
        mUpdateDialog.setCompel(isCompel);
        if (!mUpdateDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("UpdateDialog") != null)) {
            try {
                mUpdateDialog.show(activity.getFragmentManager(), "UpdateDialog");
            } catch (Exception ignored) {
            }
        }
    }


    public synchronized void showTokenUseless(BaseActivity activity) {
        mActivity = activity;

        if (mPrivacyDialog == null) {
            mPrivacyDialog = new PrivacyDialog();
        }
        mPrivacyDialog.setType(2, "");
        if (!mPrivacyDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("PrivacyDialog2") != null)) {
            try {
                mPrivacyDialog.show(activity.getFragmentManager(), "PrivacyDialog2");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showDeleteNew(BaseActivity activity, DownloadInfo info) {
        mActivity = activity;
        if (mDeleteDownloadNewDialog == null) {
            mDeleteDownloadNewDialog = new DeleteDownloadNewDialog();
        }

        // setData runs even with a null info, but the null check below then stops the dialog from
        // being shown.
        mDeleteDownloadNewDialog.setData(info);

        if (!mDeleteDownloadNewDialog.isAdded() && info != null) {
            if (!(activity.getFragmentManager().findFragmentByTag("DeleteDownloadNewDialog") != null)) {
                try {
                    mDeleteDownloadNewDialog.show(activity.getFragmentManager(), "DeleteDownloadNewDialog");
                } catch (Exception ignored) {
                }
            }
        }
    }

    public synchronized void showDownload(BaseActivity activity, DownloadButton downloadButton) {
        mActivity = activity;
        if (mDownloadDialog == null) {
            mDownloadDialog = new DownloadDialog();
        }

        // The button is handed over before the check; DownloadDialog reads its game data from it
        // when its view is built.
        mDownloadDialog.setData(downloadButton);

        if (!mDownloadDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("DownloadDialog") != null)) {
            try {
                mDownloadDialog.show(activity.getFragmentManager(), "DownloadDialog");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showError(BaseActivity activity, String msg) {
        mActivity = activity;

        if (mPrivacyDialog == null) {
            mPrivacyDialog = new PrivacyDialog();
        }

        // The caller's message goes with type 3 and is shown under the tag "PrivacyDialog3".
        mPrivacyDialog.setType(3, msg);
        if (!mPrivacyDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("PrivacyDialog3") != null)) {
            try {
                mPrivacyDialog.show(activity.getFragmentManager(), "PrivacyDialog3");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showTips(BaseActivity activity, int type, String extra) {
        mActivity = activity;

        if (mTipsDialog == null) {
            mTipsDialog = new TipsDialog();
        }

        // The early return comes before setType and setContent, so a tip that is already showing
        // keeps its own type and text.
        if (mTipsDialog.isAdded() || (activity.getFragmentManager().findFragmentByTag("TipsDialog" + type) != null)) {
            return;
        }

        mTipsDialog.setType(type);
        mTipsDialog.setContent(extra);
        try {
            // The tag carries the type, so type 4 is registered as "TipsDialog4".
            mTipsDialog.show(activity.getFragmentManager(), "TipsDialog" + type);
        } catch (Exception ignored) {
        }
    }

    public synchronized void showLogout(BaseActivity activity) {
        mActivity = activity;
        if (mLogoutDialog == null) {
            mLogoutDialog = new LogoutDialog();
        }

        if (!mLogoutDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("LogoutDialog") != null)) {
            try {
                mLogoutDialog.show(activity.getFragmentManager(), "LogoutDialog");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showVipTimeWarn(BaseActivity activity, long gameid) {
        mActivity = activity;

        if (mTipsDialog == null) {
            mTipsDialog = new TipsDialog();
        }

        // Shares mTipsDialog with showTips, fixed to type 8 and the tag "TipsDialog8", so it does
        // not open while any tip from showTips is attached.
        if (mTipsDialog.isAdded() || (activity.getFragmentManager().findFragmentByTag("TipsDialog8") != null)) {
            return;
        }

        mTipsDialog.setType(8);
        // The game id is set only when a new show follows.
        mTipsDialog.setGameid(gameid);
        try {
            mTipsDialog.show(activity.getFragmentManager(), "TipsDialog8");
        } catch (Exception ignored) {
        }
    }

    public synchronized void showImgNotice(BaseActivity activity, String imgUrl) {
        mActivity = activity;
        if (mImgNoticeDialog == null) {
            mImgNoticeDialog = new ImgNoticeDialog();
        }
        if (!mImgNoticeDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("ImgNoticeDialog") != null)) {
            // The image URL is set only when a new show happens, unlike showTextOnly, which sets
            // its content first.
            mImgNoticeDialog.setContent(imgUrl);
            try {
                mImgNoticeDialog.show(activity.getFragmentManager(), "ImgNoticeDialog");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showTextNotice(BaseActivity activity, String notice) {
        mActivity = activity;
        if (mTextNoticeDialog == null) {
            mTextNoticeDialog = new TextNoticeDialog();
        }
        if (!mTextNoticeDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("TextNoticeDialog") != null)) {
            mTextNoticeDialog.setContent(notice);
            try {
                mTextNoticeDialog.show(activity.getFragmentManager(), "TextNoticeDialog");
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void showLoginDialog(BaseActivity activity, String des) {
        mActivity = activity;
        if (mLoginAniDialog == null) {
            mLoginAniDialog = new LoginAniDialog();
        }

        if (!mLoginAniDialog.isAdded() && !(activity.getFragmentManager().findFragmentByTag("LoginAniDialog") != null)) {
            // The description is applied only when the dialog is newly shown.
            mLoginAniDialog.setContent(des);
            try {
                mLoginAniDialog.show(activity.getFragmentManager(), "LoginAniDialog");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Dismisses the login dialog if it was ever created; this is the counterpart to
     * showLoginDialog.
     */
    public void stopLoginAni() {
        if (mLoginAniDialog != null) {
            mLoginAniDialog.dismiss();
        }
    }
}
