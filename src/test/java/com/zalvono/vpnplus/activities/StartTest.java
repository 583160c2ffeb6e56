/*
 * Launches SplashActivity twice in one test. The first launch starts the welcome action and
 * finishes, and the second starts the login action, so the first run is recorded in state that
 * outlasts the first activity.
 */
package com.zalvono.vpnplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensWelcomeOnFirstRunAndLoginAfter() {
        ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = Shadows.shadowOf(first.get()).getNextStartedActivity();
        assertEquals("com.zalvono.vpnplus.WELCOME", next.getAction());
        assertTrue(first.get().isFinishing());

        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("com.zalvono.vpnplus.CONNECT", Shadows.shadowOf(second).getNextStartedActivity().getAction());
    }
}
