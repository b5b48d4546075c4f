/*
 * Checks the client SDK's attestation refresh under Robolectric, using a software keystore
 * registered under the Android keystore's name. Before each test a JCA provider named
 * AndroidKeyStore is added whose KeyStore service is DeviceKeyStore, and after each test it is
 * removed, so no test sees the provider of another. Each test starts the client with
 * IxriTraClient.init and then polls the client's preferences with waitFor, because the refresh
 * work finishes off the test thread and the tests read its outcome from those keys.
 */
package org.ixritra.client.sdk.security;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.ixritra.client.sdk.IxriTraClient;
import org.ixritra.licensingstub.LicensingServerStub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

@RunWith(RobolectricTestRunner.class)
public class AttestationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is built, which is before init runs in either test.
     */
    private final SharedPreferences prefs = IxriTraClient.getPrefs();

    /**
     * The device's Android keystore, which Robolectric lacks: a software keystore under its name.
     */
    public static class DeviceKeyStore extends KeyStoreSpi {
        /**
         * Every engine method forwards to this in-memory PKCS12 store. KeyStore.getInstance builds
         * a new DeviceKeyStore each time, so entries are not shared between KeyStore objects.
         */
        private final KeyStore store;

        /**
         * The public no-argument constructor lets the provider create this class from its name.
         * load(null, null) initializes an empty store; without it every call on the store would
         * throw KeyStoreException.
         */
        public DeviceKeyStore() throws Exception {
            store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
        }

        /**
         * The engine methods cannot throw the checked exceptions that KeyStore declares, so each
         * one runs its call through call(), which rethrows any failure as IllegalStateException.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return call(() -> store.getKey(alias, password)); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return call(() -> store.getCertificateChain(alias)); }
        @Override public Certificate engineGetCertificate(String alias) { return call(() -> store.getCertificate(alias)); }
        @Override public Date engineGetCreationDate(String alias) { return call(() -> store.getCreationDate(alias)); }
        /**
         * Void operations return null from the lambda only so that it fits Call's return type.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { call(() -> { store.setKeyEntry(alias, key, password, chain); return null; }); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { call(() -> { store.setKeyEntry(alias, key, chain); return null; }); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { call(() -> { store.setCertificateEntry(alias, cert); return null; }); }
        @Override public void engineDeleteEntry(String alias) { call(() -> { store.deleteEntry(alias); return null; }); }
        @Override public Enumeration<String> engineAliases() { return call(store::aliases); }
        @Override public boolean engineContainsAlias(String alias) { return call(() -> store.containsAlias(alias)); }
        @Override public int engineSize() { return call(store::size); }
        @Override public boolean engineIsKeyEntry(String alias) { return call(() -> store.isKeyEntry(alias)); }
        @Override public boolean engineIsCertificateEntry(String alias) { return call(() -> store.isCertificateEntry(alias)); }
        @Override public String engineGetCertificateAlias(Certificate cert) { return call(() -> store.getCertificateAlias(cert)); }
        /**
         * Store and load do nothing: the wrapped store was already loaded empty, so a caller's
         * load(null) keeps the entries that are already in it and nothing is written to the
         * stream.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }

        private interface Call<T> { T run() throws Exception; }

        /**
         * Unchecked exceptions are wrapped too, because the catch of Exception also catches
         * RuntimeException.
         */
        private static <T> T call(Call<T> call) {
            try {
                return call.run();
            }
            catch(Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Before
    public void addKeyStore() {
        // The service key KeyStore.AndroidKeyStore makes KeyStore.getInstance("AndroidKeyStore")
        // resolve to DeviceKeyStore by class name. The anonymous subclass is needed because
        // Provider's constructor is protected.
        Provider provider = new Provider("AndroidKeyStore", "1.0", "test keystore") {};
        provider.put("KeyStore.AndroidKeyStore", DeviceKeyStore.class.getName());
        // addProvider does nothing when a provider of this name is already installed, so the
        // removal after each test keeps the next test's registration effective.
        Security.addProvider(provider);
    }

    @After
    public void removeKeyStore() {
        Security.removeProvider("AndroidKeyStore");
    }

    /**
     * Polls up to 500 times, 20 ms apart, which is about 10 s, without idling the main looper. The
     * final assertTrue checks once more, so a condition that becomes true during the last sleep
     * still passes.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for(int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void theRefreshLoopIsRefusedANonceRecordsTheErrorAndRetries() throws Exception {
        // This test reports a hardware keystore; the second test leaves the feature unset and
        // expects the UNSUPPORTED mode.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE, true);
        LicensingServerStub server = new LicensingServerStub();
        try {
            // Both URLs point at the same local server. commit writes them synchronously, so they
            // are stored before init runs.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("licensing_server_url", server.getUrl())
                    .putString("challenge_server_url", server.getUrl()).commit();
            // the loop that the app's start began (the keystore was not there yet) starts again
            IxriTraClient.init(app);

            // (the first loop may have counted a try of its own before it was replaced)
            waitFor(() -> prefs.getString("last_attestation_error", "").contains("403") && prefs.getInt("retry_attempt_license", 0) >= 1);
            // A refused nonce must also leave a retry counted for the key, and it must leave no
            // license token.
            assertTrue(prefs.getInt("retry_attempt_key", 0) >= 1);
            assertNull(IxriTraClient.getLicenseToken());
        }
        finally {
            // Stopped in finally so that the server's port is freed even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void withoutHardwareAttestationOrPlayIntegrityAttestationIsUnsupported() throws Exception {
        IxriTraClient.init(app);
        // The condition requires the exact value UNSUPPORTED; a null default means that a missing
        // key never matches.
        waitFor(() -> "UNSUPPORTED".equals(prefs.getString("attestation_mode", null)));
        // The null default tells an absent key from a stored empty string; the test requires that
        // no error is recorded in this mode.
        assertNull(prefs.getString("last_attestation_error", null));
    }
}
