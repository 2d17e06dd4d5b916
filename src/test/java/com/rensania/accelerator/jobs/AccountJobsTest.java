/*
 * Robolectric tests of the account flows: registration and password reset through the code form,
 * password and SMS login with their refusals, WeChat login and binding, one-click login by SIM
 * number, logout from settings, and forced logout after a login elsewhere or from a web page. The
 * tests drive the screens through helpers inherited from AppTestCase, and they check the result
 * through AppUtils login state, toasts and records on the backend `server`. fillCodeForm requests
 * a code for the phone and waits until the server holds it before typing it in, so every code form
 * depends on that request going through. What the device reports comes from the system properties
 * device.wechat.account and device.sim.number, which are set before the screen is asked to act.
 */
package com.rensania.accelerator.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.rensania.accelerator.AppTestCase;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.ForgetActivity;
import com.rensania.accelerator.activity.LoadWebPageInnerActivity;
import com.rensania.accelerator.activity.LoginActivity;
import com.rensania.accelerator.activity.MainActivity;
import com.rensania.accelerator.activity.MessageActivity;
import com.rensania.accelerator.activity.RegisterActivity;
import com.rensania.accelerator.activity.SettingActivity;
import com.rensania.accelerator.service.AuthService;
import com.rensania.accelerator.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Account jobs: register, log in by SMS code, login refusals, WeChat, binding, one-click, reset, log out, re-login. */
public class AccountJobsTest extends AppTestCase {

    /** Job 5: LoginActivity "注册" → RegisterActivity with an SMS code → logged in. */
    @Test
    public void registersWithPhoneAndSmsCode() {
        // The login screen is kept so the test can check that registering closes it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_register);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());

        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        assertEquals("账号注册", text(reg, R.id.tv_title));
        fillCodeForm(reg, "13600136000", "newpass1");
        tick(reg, R.id.cb_register);
        click(reg, R.id.tv_comfirm);

        waitFor("registration", reg::isFinishing);
        assertTrue(ShadowToast.showedToast("注册成功"));
        assertTrue(AppUtils.isLogin(context));
        assertTrue("login screen closed by key 54", login.isFinishing());
        // A successful login is followed by a tlogin record on the backend.
        waitFor("tlogin", () -> !server.records("tlogin").isEmpty());
    }

    /** Job 6: SMS tab, "获取验证码", then the code logs the seeded account in. */
    @Test
    public void logsInWithSmsCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Choosing SMS login shows the code area, which stays hidden for password login.
        tick(login, R.id.cb_by_sms);
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_verify).getVisibility());
        type(login, R.id.et_phone, "13800138000");
        click(login, R.id.tv_verification_code);
        waitFor("SMS code", () -> server.lastSmsCode("13800138000") != null);
        waitFor("code-sent toast", () -> ShadowToast.showedToast(context.getString(R.string.send_sms_code_ok_label)));
        // The code typed in is the one the server sent to this number.
        type(login, R.id.et_verify_code, server.lastSmsCode("13800138000"));
        click(login, R.id.tv_comfirm);

        waitFor("login", login::isFinishing);
        // The seeded account for this number has user id 10001.
        assertEquals("10001", AppUtils.getUserId(context));
        waitFor("tlogin", () -> !server.records("tlogin").isEmpty());
    }

    /** Job 7 error paths: bad phone, password rules (checkPassword), missing code, wrong password. */
    @Test
    public void loginRefusesInvalidInputAndWrongPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The refusals come in the order the screen checks them: phone, then empty password,
        // length, characters and finally the missing code.
        type(login, R.id.et_phone, "2380013800");
        type(login, R.id.et_password, "abc12345");
        assertRefused(login, context.getString(R.string.error_phone_invalid));
        type(login, R.id.et_phone, "13800138000");
        type(login, R.id.et_password, "");
        assertRefused(login, "请输入密码");
        type(login, R.id.et_password, "abc12");
        // A five-character password such as "abc12" shows the length tip under the field before
        // confirming.
        assertEquals("密码长度为6-16位", text(login, R.id.tv_tips1));
        assertRefused(login, "密码长度为6-16位");
        type(login, R.id.et_password, "abc_1234");
        // An eight-character password with an underscore passes the length check but fails the
        // letters-and-digits rule.
        assertRefused(login, "密码只能由字母和数字组成");
        tick(login, R.id.cb_by_sms);
        assertRefused(login, context.getString(R.string.error_verify_code_empty));
        // Switching back to account login, so the next attempt reaches the server.
        tick(login, R.id.cb_by_acount);

        // This password passes every local rule, so the refusal comes from the server and the
        // screen stays open without a login.
        type(login, R.id.et_password, "abc12346");
        click(login, R.id.tv_comfirm);
        waitFor("server refusal", () -> ShadowToast.showedToast("手机号或密码错误"));
        assertFalse(login.isFinishing());
        assertFalse(AppUtils.isLogin(context));
    }

    /** Job 8: without WeChat both entries stop at the toast; with WeChat signed in, the bound account logs in. */
    @Test
    public void wechatLoginLogsInBoundAccount() {
        LoginActivity noApp = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(noApp, R.id.iv_wechat_login);
        assertEquals("未安装微信，无法快捷登录", ShadowToast.getTextOfLatestToast());
        // Clears the toasts, so the next check sees only the toast from the direct entry.
        ShadowToast.reset();
        // Login type 1 starts WeChat login as soon as the screen is created.
        Intent direct = new Intent(context, LoginActivity.class).putExtra(LoginActivity.TAG_LOGIN_TYPE, 1);
        Robolectric.buildActivity(LoginActivity.class, direct).setup();
        assertEquals("未安装微信，无法快捷登录", ShadowToast.getTextOfLatestToast());

        installWeChat();
        // Two comma-separated values; the binding test shows they reach the binding form joined by
        // ";;".
        System.setProperty("device.wechat.account", "wx-open-10001,wx-union-10001");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, direct).setup().get();
        waitFor("WeChat login", login::isFinishing);
        assertEquals("10001", AppUtils.getUserId(context));
        waitFor("tlogin", () -> !server.records("tlogin").isEmpty());

        // The next WeChat login first removes the authorization the first one left.
        AppUtils.clearUserdata(context);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(again, R.id.iv_wechat_login);
        waitFor("WeChat login again", again::isFinishing);
        assertEquals("10001", AppUtils.getUserId(context));
    }

    /** Job 9: WeChat login of an account bound to no phone opens the binding form; binding logs in, and WeChat login then finds the phone. */
    @Test
    public void bindsWechatAccountToPhone() {
        installWeChat();
        System.setProperty("device.wechat.account", "wx-open-1,wx-union-1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.iv_wechat_login);
        // With no phone bound to these WeChat ids, the login opens the binding form instead of
        // finishing.
        waitFor("binding form", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("wx-open-1;;wx-union-1", next.getStringExtra("wexininfo"));

        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        // The same form as registration, retitled for binding.
        assertEquals("账号绑定", text(reg, R.id.tv_title));
        assertEquals("绑定", text(reg, R.id.tv_comfirm));
        fillCodeForm(reg, "13700137001", "bindpass1");
        tick(reg, R.id.cb_register);
        click(reg, R.id.tv_comfirm);
        waitFor("binding", reg::isFinishing);
        assertTrue(ShadowToast.showedToast("绑定成功"));
        String userid = AppUtils.getUserId(context);
        assertTrue(AppUtils.isLogin(context));

        AppUtils.clearUserdata(context);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(again, R.id.iv_wechat_login);
        waitFor("WeChat login", again::isFinishing);
        // After the binding, WeChat login finds the account the binding created.
        assertEquals(userid, AppUtils.getUserId(context));
    }

    /**
     * Job 10: Mine tab header (logged out) → AppUtils.toLogin → operator SDK. Without a SIM the
     * ordinary login screen opens; with one, the number's account is logged in (key 64 → getMobile).
     */
    @Test
    public void oneClickLoginLogsInSimNumber() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        click(main, R.id.home_bottom_bar_mine_layout);
        // Lets the tab switch settle, then clears the started activities so the next one recorded
        // is the operator's answer.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();
        click(main, R.id.cl_container);
        waitFor("operator answer", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppUtils.isLogin(context));

        // With a SIM number set, the same click logs in that number's account and starts no
        // screen.
        System.setProperty("device.sim.number", "13900139000");
        click(main, R.id.cl_container);
        waitFor("one-click login", () -> AppUtils.isLogin(context));
        assertEquals("10002", AppUtils.getUserId(context));
        assertNull(shadowOf(main).peekNextStartedActivity());
        waitFor("tlogin", () -> !server.records("tlogin").isEmpty());
        controller.pause().stop().destroy(); // leaves no dialog of the shared DiologManager attached
    }

    /** Job 11: ForgetActivity resets the password with a type-3 code. */
    @Test
    public void resetsForgottenPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_forget);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgetActivity.class.getName(), next.getComponent().getClassName());

        ForgetActivity forget = Robolectric.buildActivity(ForgetActivity.class, next).setup().get();
        assertEquals("找回密码", text(forget, R.id.tv_title));
        // The reset form also asks for a code, here for the account with user id 10002.
        fillCodeForm(forget, "13900139000", "reset999");
        click(forget, R.id.tv_comfirm);

        waitFor("reset", forget::isFinishing);
        assertTrue(ShadowToast.showedToast("密码重置成功"));
    }

    /** Job 39: Settings "退出登录" → LogoutDialog confirm → logged out. */
    @Test
    public void logsOutFromSettings() {
        logIn("13800138000");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tv_logout).getVisibility());
        click(settings, R.id.tv_logout);
        // Runs queued main-looper work, so the logout dialog is attached before it is looked up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) settings.getFragmentManager().findFragmentByTag("LogoutDialog");
        assertTrue(dialog.getDialog().findViewById(R.id.tv_comfirm).performClick());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowToast.showedToast("已经成功退出"));
        assertFalse(AppUtils.isLogin(context));
        assertTrue("settings closed by key 52", settings.isFinishing());
    }

    /** Job 40 (engine path): a login on another device → the engine's 1002 notice → logged out, the open screen's prompt leads to login. */
    @Test
    public void loginElsewhereLogsOutWithPrompt() throws Exception {
        logIn("13800138000");
        // Started directly, so the engine can receive the server's notices.
        Robolectric.buildService(AuthService.class).create().startCommand(0, 1);
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // Logs the same phone in from another machine and with another client key; the backend
        // then sends the 1002 notice.
        post("m=api&c=user&a=login", "{\"phone\":\"13800138000\",\"password\":\"abc12345\","
                + "\"machine_code\":\"other-device\",\"client_key\":\"other-key\"}");

        waitFor("1002 notice", () -> !AppUtils.isLogin(context));
        // The prompt appears on the screen that is open when the notice arrives.
        View prompt = waitForDialog(screen, "PrivacyDialog2").getView();
        assertEquals("登录失效", ((TextView) prompt.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(prompt.findViewById(R.id.tv_comfirm).performClick());
        // The prompt starts the login screen from the application context.
        waitFor("login screen", () -> shadowOf((Application) context).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 40 (page path): the H5 page's Android.loginInvalid() logs the user out and closes the page. */
    @Test
    public void webPageLoginInvalidLogsOut() throws Exception {
        logIn("13800138000");
        Intent intent = new Intent(context, LoadWebPageInnerActivity.class)
                .putExtra("url", "https://www.speedapp.example/index.php?m=api&c=hd_app&a=ancent");
        LoadWebPageInnerActivity page = Robolectric.buildActivity(LoadWebPageInnerActivity.class, intent).setup().get();

        // Calls the bridge method off the main thread, as a page script would; the idle afterwards
        // runs the work it posted to the main thread.
        onBridgeThread(page::loginInvalid);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppUtils.isLogin(context));
        assertEquals("登录失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    // ---- helpers ----

    /** The register layout (Register/Forget): phone, code asked for and read from the SMS stand-in, password twice. */
    private void fillCodeForm(Activity screen, String phone, String password) {
        type(screen, R.id.et_phone, phone);
        // The phone must be typed first, because the code is requested for that number.
        click(screen, R.id.tv_verification_code);
        waitFor("SMS code", () -> server.lastSmsCode(phone) != null);
        type(screen, R.id.et_verify_code, server.lastSmsCode(phone));
        type(screen, R.id.et_password, password);
        // The password is typed twice, once into the confirmation field.
        type(screen, R.id.et_comfirm_password, password);
    }

    private void assertRefused(LoginActivity login, String message) {
        // Clears the earlier toasts, so the latest toast is the refusal caused by this click.
        ShadowToast.reset();
        click(login, R.id.tv_comfirm);
        // Runs what the click posted, including any toast shown on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    /** A check box or radio button, which has no click listener of its own. */
    private static void tick(Activity activity, int id) {
        android.widget.CompoundButton box = activity.findViewById(id);
        // For a check box a click toggles, so ticking a box that is already checked unchecks it
        // and fails the assertion; a radio button stays checked.
        box.performClick();
        assertTrue(box.isChecked());
    }
}
