/*
 * Every test class here extends this base, so each test starts with its own stub server on a free
 * port, Graph calls routed to it, and no signed-in user or groups. waitFor is how tests wait on
 * asynchronous work: it idles the main looper between checks so callbacks posted there run.
 */
package com.teltetec.peppers;

import android.os.Looper;

import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stub server for each test and points the app at it, with the app's static state as
 * on a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for any free port, and url() then gives the address actually bound.
        server = StubServer.start(0);
        PeppersApplication.SERVER_URL = server.url();
        // Graph API requests are sent to the stub server through this system property.
        System.setProperty("peppers.graph.url", server.graphUrl());
        // Clearing the account, token, user, groups and download flag keeps one test's sign-in
        // from carrying into the next.
        System.clearProperty("peppers.facebook.account");
        AccessToken.setCurrentAccessToken(null);
        PeppersApplication.user = new User();
        PeppersApplication.groups = new ArrayList<>();
        PeppersApplication.groupsDownloaded = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // The condition is checked before idling, so one that already holds returns at once. The
        // short sleep gives background threads time between idles.
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
