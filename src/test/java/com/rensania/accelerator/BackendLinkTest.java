package com.rensania.accelerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.rensania.accelerator.activity.LoginActivity;
import com.rensania.accelerator.activity.MessageActivity;
import com.rensania.accelerator.service.AuthService;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BackendLinkTest extends AppTestCase {

    @Test
    public void logsInWithPasswordThroughLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_phone, "13800138000");
        type(login, R.id.et_password, "abc12345");
        click(login, R.id.tv_comfirm);

        waitFor("login", () -> login.isFinishing());
        assertTrue(AppUtils.isLogin(context));
        assertEquals("10001", AppUtils.getUserId(context));
        waitFor("tlogin", () -> !server.records("tlogin").isEmpty());
    }

    @Test
    public void authServiceConnectsEngineAndPassesOnLoginElsewhere() throws Exception {
        logsInWithPasswordThroughLoginScreen();
        Robolectric.buildService(AuthService.class).create().startCommand(0, 1);
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class).setup().get();
        post("m=api&c=user&a=login", "{\"phone\":\"13800138000\",\"password\":\"abc12345\","
                + "\"machine_code\":\"other-device\",\"client_key\":\"other-key\"}");

        waitFor("1002 notice", () -> !AppUtils.isLogin(context));
        waitFor("token-useless prompt", () -> shadowOf((Application) context).getBroadcastIntents().stream()
                .anyMatch(i -> Constants.BROADCAST_ACTION_ACTIVITY1.equals(i.getAction()) && i.getIntExtra("key", 0) == 7));
        assertFalse(AppUtils.isLogin(context));

        // The open screen shows the prompt; its confirm leads to the login screen.
        waitFor("prompt shown", () -> screen.getFragmentManager().findFragmentByTag("PrivacyDialog2") != null);
        View prompt = ((DialogFragment) screen.getFragmentManager().findFragmentByTag("PrivacyDialog2")).getView();
        assertEquals("登录失效", ((TextView) prompt.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(prompt.findViewById(R.id.tv_comfirm).performClick());
        waitFor("login screen", () -> shadowOf((Application) context).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
    }
}
