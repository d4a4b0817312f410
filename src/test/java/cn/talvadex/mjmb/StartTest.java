/*
 * Checks app startup under Robolectric. Once the main looper is idle, the Data application must
 * hold the loopback host, HostData's server port and service, and must not be logged in.
 * MainActivity must then start MJLoginActivity for a result, and that activity must set up from
 * the same intent.
 */
package cn.talvadex.mjmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startReadsSettingsBindsServiceAndAsksForLogin() {
        Data app = (Data) RuntimeEnvironment.getApplication();
        // Runs any tasks still pending on the main looper before the application's fields are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("127.0.0.1", app.hosts);
        assertEquals(HostData.server.port(), app.ports);
        assertSame(HostData.service, app.mjService);
        assertEquals(false, app.loggedIn);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MJLoginActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(MJLoginActivity.class, next).setup().get());
    }
}
