package cn.talvadex.mjmb;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * Host part for Robolectric, named in robolectric.properties: it does what Android does for Data.
 * It creates MjService and hands its binder over before Data binds to it, since Robolectric
 * creates no bound services, and destroys the service after each test so its thread ends.
 */
public class HostData extends Data implements TestLifecycleApplication {
    static MjService service;

    @Override
    public void onCreate() {
        service = Robolectric.buildService(MjService.class).create().get();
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
        service.onDestroy();
    }
}
