package com.lanrevel.magcast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaren.bcdjbfdigbffei.R;
import com.android.billingclient.api.BillingStandInStore;
import com.lanrevel.magcast.helpers.GCMHelper;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.helpers.MCPurchaseHelper;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import stubserver.PublisherServer;

/**
 * Starts the server replacement once (the app's address setting points at it) and gives every test
 * a fresh app: the app's singletons are cleared, as a new process would have them.
 */
public abstract class AppTestCase {

    protected static PublisherServer server;

    @Before
    public void freshApp() throws Exception {
        if (server == null) {
            server = PublisherServer.start(0, Path.of("stubs/server/data"));
            System.setProperty("magcast.server", server.baseUrl());
        }
        // The last app's background tasks end before its singletons go.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        server.reset();
        BillingStandInStore.reset();
        clearStatic(Class.forName("com.lanrevel.magcast.utils.DatabaseHelper"), "instance");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(MCPublisher.class, "sharedPublisher");
        clearStatic(GCMHelper.class, "gcmHelper");
        MCPurchaseHelper.PlayStoreBillingHelper = null;
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Waits until the home screen got the publisher's first update: its progress view is then gone. */
    protected static void waitForUpdate(Activity home) throws InterruptedException {
        waitFor(() -> home.findViewById(R.id.activityView).getVisibility() == View.GONE);
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
