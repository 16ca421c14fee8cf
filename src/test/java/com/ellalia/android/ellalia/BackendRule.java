/*
 * A JUnit rule that gives each test its own running back-end server and restores the app's base
 * URL afterwards, plus two static helpers for the tests that use it. before writes the optional
 * seed to a temporary file, starts the server and points AppConfig.baseUrl at it. after stops the
 * server and puts the old URL back. signIn writes login state into AppPreferences, and idleUntil
 * runs the main looper until a condition holds.
 */
package com.ellalia.android.ellalia;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import ellalia.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the back end's stand-in for one test: starts it on a free port (from a seed given as a JSON
 * string, or empty), points AppConfig.baseUrl at it, and stops it after.
 */
public class BackendRule extends ExternalResource {

    /**
     * When null, no seed file is written and the server gets a null seed.
     */
    private final String seedJson;
    private BackendServer server;
    /**
     * Saved in before so that after can undo the redirect and one test's URL does not carry into
     * the next.
     */
    private String previousBaseUrl;

    public BackendRule() {
        this(null);
    }

    public BackendRule(String seedJson) {
        this.seedJson = seedJson;
    }

    public BackendServer server() {
        return server;
    }

    @Override
    protected void before() throws Throwable {
        File seed = null;
        if (seedJson != null) {
            seed = File.createTempFile("backend-seed", ".json");
            // deleteOnExit removes the file when the JVM ends, not when the test ends.
            seed.deleteOnExit();
            Files.write(seed.toPath(), seedJson.getBytes(StandardCharsets.UTF_8));
        }
        server = BackendServer.start(0, seed);
        // Read before the overwrite below, or the value to restore would be lost.
        previousBaseUrl = AppConfig.baseUrl;
        AppConfig.baseUrl = server.baseUrl();
    }

    @Override
    protected void after() {
        server.stop();
        AppConfig.baseUrl = previousBaseUrl;
    }

    /**
     * Stores a logged-in customer the way LoginActivity leaves it (past the first start).
     */
    public static void signIn(String email, String password) {
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        preferences.setFirstTime(false);
        preferences.setUserEmail(email);
        preferences.setPassword(password);
        preferences.setUserLoggedIn(true);
    }

    /**
     * Runs the main looper's posted work (AsyncTask results are posted there from their background
     * threads) until the condition holds; fails after about timeoutMs.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        // The condition is checked after every idle and before the timeout test, so it gets a last
        // check at the deadline; e.g. timeoutMs 100 allows six checks, at waited 0 through 100.
        // waited counts only the sleeps, so real time can run longer.
        for (long waited = 0; ; waited += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (waited >= timeoutMs) {
                throw new AssertionError("Condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
