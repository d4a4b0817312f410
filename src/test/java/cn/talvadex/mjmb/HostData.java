// Host part for Robolectric, a stand-in for what Android does (see README).
package cn.talvadex.mjmb;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Paths;

import mjstub.StandInServer;

/**
 * Host part for Robolectric, named in robolectric.properties: it does what Android does for Data.
 * It creates MjService and hands its binder over before Data binds to it, since Robolectric
 * creates no bound services, and destroys the service after each test so its thread ends. Each
 * app start also starts a fresh stand-in server (stubs/) on a free loopback port and points the
 * saved settings at it, as a device set up for that server would have them.
 */
public class HostData extends Data implements TestLifecycleApplication {
    static MjService service;
    static StandInServer server;

    @Override
    public void onCreate() {
        try {
            // Each test gets a new application, so each gets its own server and seed state;
            // afterTest closes it again.
            server = new StandInServer(Paths.get("stubs/seed.txt"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // commit writes synchronously, so the saved address and port are already in place when
        // super.onCreate runs below.
        getSharedPreferences("userInfo", MODE_PRIVATE).edit().putString("SERVER_NAME", "127.0.0.1")
                .putInt("SERVER_PORT", server.port()).commit();
        service = Robolectric.buildService(MjService.class).create().get();
        // Registered before super.onCreate, because a bind made there would otherwise find no
        // service.
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, MjService.class), service.onBind(null));
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // The service goes first so its thread stops using the server before the server closes.
        service.onDestroy();
        try {
            server.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
