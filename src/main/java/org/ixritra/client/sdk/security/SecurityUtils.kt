/*
 * Wraps the Android keystore and standard crypto for the licensing requests. EC signing keys are
 * made inside the keystore, with or without an attestation challenge, then read back by alias as
 * certificate chains or key pairs and used to sign with SHA256withECDSA. Helpers give lowercase
 * hex SHA-256, one-line Base64, random nonces, and device and app descriptions. Every keystore
 * read gets a freshly loaded KeyStore from AndroidKeyStoreProvider.
 */
package org.ixritra.client.sdk.security

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import org.ixritra.client.sdk.IxriTraClient
import org.ixritra.client.sdk.security.models.AppInfo
import org.ixritra.client.sdk.security.models.DeviceInfo

/**
 * Keystore keys (EC P-256, for signing) and their attestation, hashes, Base64 and the device's and
 * app's descriptions that the licensing requests carry.
 */
internal object SecurityUtils {
    /**
     * Any exception while getting or loading the keystore counts as no support; the loaded store
     * itself is discarded.
     */
    fun isKeystoreSupported(): Boolean = try {
        AndroidKeyStoreProvider.getKeyStore()
        true
    } catch (e: Exception) {
        false
    }

    /**
     * Hardware key attestation: a hardware keystore (a declared feature from Android 12, assumed
     * from Android 7 before that).
     */
    fun isAttestationSupported(): Boolean {
        if (!isKeystoreSupported()) {
            return false
        }
        // From Android 12 (API 31, S) the package manager's hardware-keystore feature decides.
        // Before that, any device at Android 7 (API 24, N) or later is taken as supporting it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            IxriTraClient.context().packageManager.hasSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE)
        } else {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        }
    }

    /**
     * Setting the challenge makes the keystore issue an attestation certificate chain for the new
     * key, which getCertificateChain then reads back.
     */
    fun createKeyPair(alias: String, attestationChallenge: ByteArray): KeyPair =
        generate(keySpec(alias).setAttestationChallenge(attestationChallenge))

    fun createKeyPairNoAttestation(alias: String): KeyPair = generate(keySpec(alias))

    /**
     * Keys may only sign, with SHA-256 as their one allowed digest, matching the SHA256withECDSA
     * used in signWithKeyPair.
     */
    private fun keySpec(alias: String) = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
        .setDigests(KeyProperties.DIGEST_SHA256)

    private fun generate(spec: KeyGenParameterSpec.Builder): KeyPair {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, AndroidKeyStoreProvider.PROVIDER)
        generator.initialize(spec.build())
        return generator.generateKeyPair()
    }

    /**
     * Each certificate's encoded bytes, in the keystore's order with the leaf first; an unknown
     * alias gives a null chain, which throws here.
     */
    fun getCertificateChain(alias: String): List<ByteArray> =
        AndroidKeyStoreProvider.getKeyStore().getCertificateChain(alias).map { it.encoded }

    fun getKeyPair(alias: String): KeyPair {
        val keyStore = AndroidKeyStoreProvider.getKeyStore()
        return KeyPair(keyStore.getCertificate(alias).publicKey, keyStore.getKey(alias, null) as PrivateKey)
    }

    fun publicKey(alias: String): ByteArray =
        AndroidKeyStoreProvider.getKeyStore().getCertificate(alias).publicKey.encoded

    fun signWithKeyPair(keyPair: KeyPair, data: ByteArray): ByteArray {
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(keyPair.private)
        signature.update(data)
        return signature.sign()
    }

    /**
     * Lowercase hex.
     */
    fun sha256(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    fun bytesToBase64(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)

    fun base64ToBytes(data: String): ByteArray = Base64.decode(data, Base64.NO_WRAP)

    /**
     * If randomBytes gives the 16 bytes asked for, the result is 24 Base64 characters ending in
     * two padding signs.
     */
    fun createNonce(): String = bytesToBase64(RandomUtils.randomBytes(16))

    /**
     * Root is judged only by an su binary at either of two system paths. An emulator is judged by
     * a fingerprint starting with generic or by either of two hardware names.
     */
    fun getDeviceInfo(): DeviceInfo = DeviceInfo(
        sdk = Build.VERSION.SDK_INT,
        manufacturer = Build.MANUFACTURER,
        model = Build.MODEL,
        rooted = listOf("/system/bin/su", "/system/xbin/su").any { File(it).exists() },
        emulator = Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu",
    )

    fun getAppInfo(): AppInfo {
        val context = IxriTraClient.context()
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return AppInfo(
            packageName = context.packageName,
            versionCode = info.longVersionCode,
            versionName = info.versionName,
            debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
        )
    }
}
