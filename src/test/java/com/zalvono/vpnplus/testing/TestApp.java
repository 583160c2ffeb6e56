/*
 * Robolectric builds a new Application for each test while static state can survive from the last
 * one. onCreate therefore nulls the singletons, empties the status listeners, resets the status
 * and the fake VPN builder, and only then runs App's own setup. The singletons are rebuilt over
 * this test's context, and no object from an earlier test hears this test's events.
 */
package com.zalvono.vpnplus.testing;

import com.zalvono.sylib.sycertificatemanager.CertificateStorageManager;
import com.zalvono.vpnplus.App;
import com.zalvono.vpnplus.VpnStatus;
import com.zalvono.vpnplus.core.TapInterface;
import com.zalvono.vpnplus.model.ErrorManager;
import com.zalvono.vpnplus.model.HistoryLogManager;
import com.zalvono.vpnplus.model.ProfileManager;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The app as Robolectric starts it for each test: the process-wide singletons a real process would
 * start without are cleared first, then App initialises everything as on a device.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        // With sInstance null, the next getInstance builds a fresh manager over this test's
        // Application instead of an earlier test's context.
        clearStatic(ProfileManager.class, "sInstance");
        clearStatic(HistoryLogManager.class, "sInstance");
        clearStatic(ErrorManager.class, "sInstance");
        clearStatic(CertificateStorageManager.class, "sInstance");
        try {
            // The listener list is emptied in place, so the status change below reaches no
            // listener left by a previous test.
            Field listeners = VpnStatus.class.getDeclaredField("vpnStatusListeners");
            listeners.setAccessible(true);
            ((List<?>) listeners.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The status is set after the listeners are cleared, so none of the old ones sees it.
        VpnStatus.setStatus(VpnStatus.Status.DISCONNECTED);
        TapInterface.clear();
        // This clears the builder's records and makes a fresh interface file before App can start
        // anything.
        ShadowVpnServiceBuilder.reset();
        // App runs last so that it initialises on the cleared state.
        super.onCreate();
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The target is null because the field is static.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
