package com.ixdelin.mobile.module.live;

import android.content.Context;
import android.os.Looper;

import com.ixdelin.mobile.stub.backend.StubBackend;
import com.maxleap.MLAnalytics2;
import com.maxleap.im.ImServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the job tests: the backend stand-in on loopback with its seed, an empty IM
 * server and analytics record, and the session the host app's sign-in stores for a seed user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LiveTestSupport {
    protected StubBackend backend;

    @Before
    public void startBackend() {
        // Tests change follows and switch failures on. So each test starts from the seed with the
        // server answering, and with the IM server and analytics emptied.
        backend = StubBackend.start();
        backend.reset();
        backend.setFailing(false);
        ImServer.reset();
        MLAnalytics2.clear();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the session as the host app's sign-in would (seed users 1001 Alice, 1002 Bob, 1003 Carol). */
    protected static void signIn(String userId, String name, String token, long integral, long expiresAt) {
        // commit writes synchronously, so the session is stored before the next activity reads it.
        context().getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
                .putString("userId", userId).putString("userName", name).putString("sessionToken", token)
                .putLong("integral", integral).putLong("expiresAt", expiresAt).commit();
    }

    protected static void signInAlice() {
        signIn("1001", "Alice", "token-alice", 500, 0);
    }

    /** Runs the main looper until the condition holds (server answers arrive on it), or fails. */
    protected static void await(String what, BooleanSupplier condition) {
        // The wait allows ten seconds of real time. Each pass runs what the main looper holds,
        // checks the condition, then sleeps 15 ms so answers from other threads can arrive.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Moves the main looper's clock on, running what was posted for that time. */
    protected static void advance(long millis) {
        // Moves only the looper's clock. No real time passes, so work on other threads gets none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
