/*
 * EngineCallbacks.dispatch routes a call from the embedded engine, by name and with an Object[] of
 * arguments, to a handler backed by the running EngineService, and answers with a value or null.
 * The test starts the service and takes the engine home directory from its environment. It then
 * exercises the storage, locale, home, unzip and dialog calls. Last, it shows that an unknown
 * name, a too-short argument array and a call after the service is destroyed each answer null.
 */
package org.ixritra.engine.inproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.reactivex.rxjava3.observers.TestObserver;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.api.event.EngineEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EngineCallbacksTest {
    @Test
    public void theEmbeddedEnginesCallsReachTheServicesCallbacks() throws Exception {
        EngineService service = Robolectric.buildService(EngineService.class).create().startCommand(0, 1).get();
        File home = new File(service.environment().get(EngineService.ENV_HOME));
        // mkdirs returns true only if it created the directory, so the home must not exist before
        // the test.
        assertTrue(home.mkdirs());

        // Registers 100 total, 20 free and 10 available blocks for the home path, so getTotalBytes
        // must answer 100 times the shadow's block size.
        ShadowStatFs.registerStats(home, 100, 20, 10);
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, EngineCallbacks.dispatch("getTotalBytes", new Object[]{home.getPath()}));
        assertEquals(Locale.getDefault().toString(), EngineCallbacks.dispatch("getLocale", new Object[0]));
        assertEquals(home.getPath(), EngineCallbacks.dispatch("getIxriTraHome", new Object[0]));

        File zip = new File(home, "a.zip");
        try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("dir/file.txt"));
            out.write("content".getBytes(StandardCharsets.UTF_8));
        }
        // unzipFile extracts into the given directory, keeping the entry's subfolder, and answers
        // true.
        assertEquals(true, EngineCallbacks.dispatch("unzipFile", new Object[]{zip.getPath(), home.getPath()}));
        assertEquals("content", new String(Files.readAllBytes(new File(home, "dir/file.txt").toPath()), StandardCharsets.UTF_8));

        TestObserver<EngineEvent> events = IxriTra.engineEvent().test();
        // showDialog's second argument is JSON; its fields reach subscribers as an engine event
        // named "rpc:" plus the call name, once the main looper has run.
        EngineCallbacks.dispatch("showDialog", new Object[]{"engine", "{\"title\":\"Hello\"}"});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rpc:showDialog", events.values().get(0).getName());
        assertEquals("Hello", events.values().get(0).getString("title"));

        assertNull(EngineCallbacks.dispatch("noSuchCall", new Object[0]));
        // A call whose arguments are short is answered with null, not an exception in the engine.
        assertNull(EngineCallbacks.dispatch("unzipFile", new Object[0]));

        // Once the service is destroyed, the callbacks have no service to answer from.
        service.onDestroy();
        assertNull(EngineCallbacks.dispatch("getIxriTraHome", new Object[0]));
    }
}
