/*
 * Drives MainActivity and its login, server settings, menu, messages and exit dialog against the
 * server HostData starts for each test. Tests read and write the app's shared Data object
 * (loggedIn, cName, ports, work), and call work.mainCallBack directly to simulate server replies.
 * shownList is the common way to see what MainActivity shows, loggedIn runs the login that most
 * tests need, and tab switches the bottom navigation.
 */
package cn.talvadex.mjmb;

import static cn.talvadex.mjmb.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    private static ListView shownList(MainActivity main) {
        RelativeLayout re = main.findViewById(R.id.re);
        return re.getChildCount() == 0 ? null : (ListView) re.getChildAt(0);
    }

    @Test
    public void loginRefusesWrongPasswordThenOpensMenu() {
        ActivityController<MainActivity> main = start();
        MJLoginActivity refused = login(main, "admin", "wrong");
        // A wrong password keeps the login screen open and only shows a toast, so the same
        // activity can be used again with the right password.
        assertFalse(refused.isFinishing());
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        type(refused, R.id.editpass, "123");
        click(refused, "登录");
        until(refused::isFinishing);
        // Main is restarted before the login result is handed back and resumed after it, which is
        // the order Android follows when an activity comes back into view.
        main.restart();
        back(main.get(), refused);
        main.resume();
        Data app = app();
        assertTrue(app.loggedIn);
        assertEquals("管理员", app.cName);
        until(() -> shownList(main.get()) != null && shownList(main.get()).getCount() > 0);
        // The admin account sees 4 menu rows.
        assertEquals(4, shownList(main.get()).getCount());
    }

    private static ActivityController<MainActivity> loggedIn(String user, String password) {
        ActivityController<MainActivity> main = start();
        login(main, user, password);
        until(() -> shownList(main.get()) != null && shownList(main.get()).getCount() > 0);
        return main;
    }

    private static void tab(MainActivity main, int id) {
        select(main, R.id.navigation, id);
    }

    @Test
    public void leavingLoginWithoutSuccessEndsTheApp() {
        ActivityController<MainActivity> main = start();
        MJLoginActivity login = App.<MJLoginActivity>next(main.get()).get();
        login.onBackPressed();
        // Leaving login with back before a successful login makes the app exit with code 0 once
        // main receives the result.
        assertEquals(0, exitCode(() -> back(main.get(), login)));
    }

    @Test
    public void serverSettingsRefuseAnEmptyPortAndConnect() {
        ActivityController<MainActivity> main = start();
        MJLoginActivity login = App.<MJLoginActivity>next(main.get()).get();
        click(login, "服务器设置");
        mjsetserver settings = App.<mjsetserver>next(login).get();
        type(settings, R.id.editports, "");
        click(settings, "连接测试");
        assertEquals("请录入 端口号 ", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        // 99999999999 is larger than any int, so it is refused and a second toast is shown.
        type(settings, R.id.editports, "99999999999");
        click(settings, "连接测试");
        assertEquals(2, ShadowToast.shownToastCount());
        type(settings, R.id.editports, String.valueOf(HostData.server.port()));
        MjService.MjWork work = app().work;
        // With the app's work set to null the connection test does nothing and the screen stays
        // open; the value is put back before the next click.
        app().work = null;
        click(settings, "连接测试");
        app().work = work;
        assertFalse(settings.isFinishing());
        click(settings, "连接测试");
        until(settings::isFinishing);
        assertEquals("连接成功！", ShadowToast.getTextOfLatestToast());
        // A successful test closes the screen and stores the port in Data.ports.
        assertEquals(HostData.server.port(), app().ports);
        click(login, "服务器设置");
        mjsetserver again = App.<mjsetserver>next(login).get();
        // Reopening the settings and pressing 确定 closes the screen at once, with no connection
        // test.
        click(again, "确定");
        assertTrue(again.isFinishing());
    }

    @Test
    public void menuFoldsExpandsAndOpensPermittedLeavesOnly() {
        MainActivity main = loggedIn("zhang", "456").get();
        ListView menu = shownList(main);
        // Tapping the group row folds it to 2 rows, and tapping it again unfolds it to 4.
        shadowOf(menu).performItemClick(0);
        assertEquals(2, menu.getCount());
        shadowOf(menu).performItemClick(0);
        assertEquals(4, menu.getCount());
        shadowOf(menu).performItemClick(2);
        until(() -> ShadowToast.getLatestToast() != null);
        // Row 2 is a leaf that zhang may not browse, so only a toast appears and no activity
        // starts.
        assertEquals("您没有 销售汇总 的浏览权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(menu).performItemClick(1);
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        settle();
        Intent child = shadowOf(main).getNextStartedActivity();
        assertEquals(ChildActivity.class.getName(), child.getComponent().getClassName());
        assertEquals("MOD-SO-001", child.getStringExtra("modId"));
        // The second getNextStartedActivity must be null, so this leaf started exactly one
        // ChildActivity even after settle.
        assertNull("opened once", shadowOf(main).getNextStartedActivity());
        tab(main, R.id.navigation_dashboard);
        assertEquals(2, shownList(main).getCount());
        // Posting message code 5 with a null message clears the shown list; selecting the
        // dashboard tab again shows its 2 rows once more.
        app().work.mainCallBack.postMessage(null, 5);
        assertEquals(0, shownList(main).getCount());
        tab(main, R.id.navigation_dashboard);
        assertEquals(2, shownList(main).getCount());
    }

    @Test
    public void messagesTabListsMessagesAndOpensTheBill() {
        MainActivity main = loggedIn("admin", "123").get();
        tab(main, R.id.navigation_notifications);
        until(() -> shownList(main) != null && shownList(main).getCount() == 2);
        shadowOf(shownList(main)).performItemClick(0);
        Intent bill = shadowOf(main).getNextStartedActivity();
        assertEquals(BillActivity.class.getName(), bill.getComponent().getClassName());
        assertEquals("{5A1E0000-0000-0000-0000-000000000003}", bill.getStringExtra("MJI"));
        shadowOf(shownList(main)).performItemClick(1);
        // The second message starts nothing, so only some messages lead to a bill.
        assertNull(shadowOf(main).getNextStartedActivity());
        Object loaded = shownList(main).getAdapter();
        tab(main, R.id.navigation_home);
        tab(main, R.id.navigation_notifications);
        settle();
        // Coming back to the messages tab reuses the adapter that is already loaded, with no new
        // request.
        assertSame(loaded, shownList(main).getAdapter());
        app().work.mainCallBack.postMessage("", 15);
        assertEquals(0, shownList(main).getCount());
    }

    @Test
    public void pushedMessageNotifiesAndReloadsMessages() {
        MainActivity main = loggedIn("admin", "123").get();
        // The command makes the server push an audit request for zhang's bill; admin's session
        // gets it as a notification, and the messages list grows to 3.
        HostData.server.erp.command("SetBillAudit(DbName:MJERP;UserName:zhang;modId:MOD-SO-001;MJI:{5A1E0000-0000-0000-0000-000000000004};Audit:3;);");
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        until(() -> shadowOf(nm).getAllNotifications().size() == 1);
        tab(main, R.id.navigation_notifications);
        until(() -> shownList(main) != null && shownList(main).getCount() == 3);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("张三 请求 销售订单 :审批", shadowOf(n).getContentTitle().toString());
        // The notification's PendingIntent opens BillActivity with the MJI of the bill in the
        // command.
        Intent bill = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BillActivity.class.getName(), bill.getComponent().getClassName());
        assertEquals("{5A1E0000-0000-0000-0000-000000000004}", bill.getStringExtra("MJI"));
    }

    @Test
    public void exitDialogCancelsLogsOutAndEndsTheApp() {
        ActivityController<MainActivity> main = loggedIn("admin", "123");
        main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button only closes the dialog; the app stays open and logged in.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertFalse(main.get().isFinishing());

        main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // The negative button logs out and removes the menu, so another user can log in on the
        // same MainActivity.
        assertNull(shownList(main.get()));
        login(main, "zhang", "456");
        until(() -> shownList(main.get()) != null && shownList(main.get()).getCount() == 4);
        assertEquals("张三", app().cName);

        main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The neutral button ends the app with code 0, and the last user and database name stay
        // saved in userInfo.
        assertEquals(0, exitCode(() -> press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL)));
        SharedPreferences sp = app().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        assertEquals("zhang", sp.getString("USER_NAME", ""));
        assertEquals("MJERP", sp.getString("DB_NAME", ""));
    }
}
