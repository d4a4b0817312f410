package cn.talvadex.mjmb;

import static cn.talvadex.mjmb.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
        assertFalse(refused.isFinishing());
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        type(refused, R.id.editpass, "123");
        click(refused, "登录");
        until(refused::isFinishing);
        main.restart();
        back(main.get(), refused);
        main.resume();
        Data app = app();
        assertTrue(app.lgoinb);
        assertEquals("管理员", app.cName);
        until(() -> shownList(main.get()) != null && shownList(main.get()).getCount() > 0);
        assertEquals(4, shownList(main.get()).getCount());
    }
}
