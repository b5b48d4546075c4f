/*
 * Checks that the version check reaches a running local engine and reports its failure through the
 * callback's error path. The engine runs from a temporary folder and is given port 0; its port is
 * read back after start to build the URI. The callback puts its answer into a one-slot queue so
 * that the test thread can wait up to ten seconds for it. The engine is stopped in finally, even
 * when the assertion fails.
 */
package org.ixritra.privatesdk.utils;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.ixritra.enginestub.EngineStub;
import org.ixritra.sdk.controller.Callback;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theEnginesVersionCheckIsReachedAndReportsItCantBeMade() throws Exception {
        EngineStub engine = new EngineStub(folder.newFolder("engine"), 0);
        engine.start();
        try {
            // Capacity one: a second answer would make add throw IllegalStateException on the
            // callback's thread.
            BlockingQueue<String> answer = new ArrayBlockingQueue<>(1);
            new VersionChecker(RuntimeEnvironment.getApplication()).checkVersion("TV", "0123456789abcdef0123456789abcdef01234567",
                    Uri.parse("http://127.0.0.1:" + engine.getPort() + "/"), new Callback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            // A success is prefixed with "ok: ", so it can never equal the
                            // expected error text.
                            answer.add("ok: " + result);
                        }

                        @Override
                        public void onError(String err) {
                            answer.add(err);
                        }
                    });
            // the engine answers without the session cookies, so no user agent can be made
            assertEquals("request failed", answer.poll(10, TimeUnit.SECONDS));
        }
        finally {
            engine.stop();
        }
    }
}
