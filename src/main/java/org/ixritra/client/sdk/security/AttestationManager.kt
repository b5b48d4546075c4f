/*
 * Keeps a device key attested with a licensing server and keeps a license JWT for that key fresh,
 * driven by one background coroutine loop on the IO dispatcher. Each pass picks hardware keystore
 * attestation, Play Integrity attestation or none, creates a new key under the other of two
 * aliases, and sends it to the server. On success it promotes the new alias to current and deletes
 * the old one, then requests a license signed with the current key. All state lives in the
 * client's shared preferences, so it survives restarts: the current alias, per-alias creation
 * time, TTL and cached server response, the license and its timing, retry counters and the
 * hardware block deadline. Each step returns a delay in milliseconds, and init must run first
 * because the Play Integrity paths read the stored context.
 */
package org.ixritra.client.sdk.security

import android.content.Context
import android.util.Log
import java.io.IOException
import java.security.KeyPair
import java.security.ProviderException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.ixritra.client.sdk.IxriTraClient
import org.ixritra.client.sdk.security.models.AttestationResponse
import retrofit2.HttpException

object AttestationManager {
    /**
     * Hardware attestation wins when the keystore supports it and the stored block deadline is not
     * in the future; otherwise Play Integrity is used if available, else NONE. A deadline of 0,
     * the default and the value after resetHwFailures, never blocks. isPlayIntegritySupported is
     * read even when HW is chosen, and it reads appContext, so this needs init to have run.
     */
    private fun chooseAttestationStrategy(): AttestationStrategy {
        val isHwSupported = SecurityUtils.isAttestationSupported()
        val isPiSupported = isPlayIntegritySupported
        val now = System.currentTimeMillis()
        val blockedUntil = IxriTraClient.getPrefs().getLong(PREFS_KEY_HW_BLOCKED_UNTIL, 0L)
        val isHwUnblocked = blockedUntil <= now

        if (isHwSupported && isHwUnblocked) {
            return AttestationStrategy.HW
        } else {
            return if (isPiSupported) AttestationStrategy.PI
            else AttestationStrategy.NONE
        }
    }

    /**
     * Counts keystore failures during hardware attestation. The counter is not cleared when the
     * block is set, so from the third failure on, every further failure pushes the deadline to 7
     * days from now. For example, a count going from 2 to 3 stores now + 604,800,000 ms, and
     * chooseAttestationStrategy switches to PI until then.
     */
    private fun incrementHwFailures() {
        val prefs = IxriTraClient.getPrefs()
        val failures = prefs.getInt(PREFS_KEY_HW_FAILURES, 0) + 1
        val e = prefs.edit()
        e.putInt(PREFS_KEY_HW_FAILURES, failures)
        if (failures >= HW_FAILURE_THRESHOLD) {
            val until = System.currentTimeMillis() + HW_RETRY_PROBE_INTERVAL_MS
            e.putLong(PREFS_KEY_HW_BLOCKED_UNTIL, until)
            Log.w(TAG, "incrementHwFailures: threshold reached ($failures); HW blocked until=$until")
        }
        e.apply()
    }

    /**
     * Called only after a successful hardware attestation; it clears the last error, the failure
     * count and the block deadline together.
     */
    private fun resetHwFailures() {
        setLastAttestationError(null)
        val e = IxriTraClient.getPrefs().edit()
        e.putInt(PREFS_KEY_HW_FAILURES, 0)
        e.putLong(PREFS_KEY_HW_BLOCKED_UNTIL, 0L)
        e.apply()
    }

    /**
     * The one loop coroutine; it is kept so that a repeated init cancels the earlier loop instead
     * of running two side by side.
     */
    private var refreshJob: Job? = null
    /**
     * Set by init; both attestation builders check it, and isPlayIntegritySupported reads it
     * directly.
     */
    private lateinit var appContext: Context

    private enum class AttestationStrategy {
        HW, PI, NONE;
    }

    internal fun init(context: Context) {
        // The application context is stored rather than the caller's, so this process-wide object
        // holds no reference to a short-lived component.
        appContext = context.applicationContext
        startBackgroundRefreshLoop()
    }

    private fun startBackgroundRefreshLoop() {
        refreshJob?.cancel()
        // A fresh scope is created on each start and only its Job is kept, so cancelling
        // refreshJob is the only way to stop the loop.
        refreshJob = CoroutineScope(Dispatchers.IO).launch {
            while (true) {
                try {
                    if (SecurityUtils.isKeystoreSupported()) {
                        // The key step runs before the license step because a new attestation
                        // invalidates the license, and the license step then fetches one for the
                        // new key in the same pass.
                        val key = maybePerformAttestation()
                        val license = maybeRequestLicense()

                        // Determine the shortest interval from both key and license refresh
                        val delayMs = when {
                            // For example, a key delay of 3,600,000 and a license delay of 900,000
                            // give a sleep of 900,000 ms; if both are null, the loop sleeps 60,000
                            // ms.
                            key != null && license != null -> minOf(key, license)
                            key != null -> key
                            license != null -> license
                            else -> DEFAULT_REFRESH_INTERVAL_MS
                        }

                        Log.v(TAG, "startBackgroundRefreshLoop: next refresh in ${delayMs / 1000} seconds")
                        delay(delayMs)
                    } else {
                        // Without keystore support nothing is attempted; the loop just checks
                        // again every 300,000 ms.
                        delay(300_000L) // 5 min
                    }
                } catch (ce: CancellationException) {
                    // Important: always rethrow cancellations
                    throw ce
                } catch (t: Throwable) {
                    // The cancellation catch above must come first: since CancellationException is
                    // a Throwable, cancel() would otherwise land here and the loop would keep
                    // going.
                    Log.e(TAG, "backgroundRefreshLoop:error: ${t.message}", t)
                    // backoff and keep looping
                    delay(60_000L)
                }
            }
        }
    }

    /**
     * Returns the delay until the next key check, or null when there is no keystore. NONE records
     * UNSUPPORTED and waits 7 days (604,800,000 ms) before choosing again.
     */
    internal suspend fun maybePerformAttestation(): Long? {
        if (!SecurityUtils.isKeystoreSupported()) {
            Log.v(TAG, "maybePerformAttestation: keystore not supported")
            return null
        }

        val strategy = chooseAttestationStrategy()
        when (strategy) {
            AttestationStrategy.HW -> return maybePerformHwAttestation()
            AttestationStrategy.PI -> return maybePerformPiAttestation()
            AttestationStrategy.NONE -> {
                persistAttestationMode(AttestationMode.UNSUPPORTED)
                Log.w(TAG, "maybePerformAttestation: no attestation strategy available")
                return 7 * 24 * 60 * 60 * 1000L
            }
        }
    }

    /**
     * Returns the milliseconds until the next attempt. Broken local state is cleared first; a key
     * still under 75% of its TTL just reports its remaining time. Otherwise a new key is attested
     * under the pending alias and committed only on success, so the current key stays usable
     * throughout.
     */
    private suspend fun maybePerformHwAttestation(): Long? {
        val keyStore = AndroidKeyStoreProvider.getKeyStore()
        var sleepTime: Long? = null

        // 1) Check inconsistency
        val currentAlias = getCurrentKeyAlias()
        // Clearing the metadata here also makes calculateTimeToNextKeyRefresh and shouldRefreshKey
        // treat the alias as due on any later pass.
        var needReattest: Boolean = if (isLocalKeyStateInconsistent(currentAlias)) {
            Log.w(
                TAG,
                "maybePerformAttestation: local key state inconsistent for alias=$currentAlias — forcing re-attest"
            )
            invalidateKeyAttestationState(currentAlias)
            true
        } else {
            false
        }

        // 2) Schedule only if consistent
        sleepTime = if (!needReattest) {
            // With a TTL of 86,400,000 ms the threshold is 64,800,000; for a key created
            // 36,000,000 ms ago this returns 28,800,000.
            calculateTimeToNextKeyRefresh(currentAlias)
        } else {
            null
        }

        // A non-null value means the key is still inside 75% of its TTL, so no network call is
        // made.
        if (sleepTime != null) {
            return sleepTime
        }

        // 3) Decide by value (no early returns)
        if (!needReattest) {
            // A missing key entry always needs attestation; an existing one does so when
            // shouldRefreshKey reports that its TTL window has passed or its metadata is missing.
            needReattest = if (keyStore.containsAlias(currentAlias)) {
                if (shouldRefreshKey(currentAlias)) {
                    Log.v(TAG, "maybePerformAttestation: key exists, reattest: alias=$currentAlias")
                    true
                } else {
                    Log.v(TAG, "maybePerformAttestation: key exists, keep: alias=$currentAlias")
                    false
                }
            } else {
                Log.v(TAG, "maybePerformAttestation: key not exists, attest: alias=$currentAlias")
                true
            }
        }

        // 4) Decide success (no early returns)
        var success = false
        var attestationResponse: AttestationResponse? = null

        if (!needReattest) {
            success = true
        } else {
            // ---- Attestation flow with new key ----
            val pendingAlias = getPendingAlias(currentAlias)
            // Removes any key and metadata left under the pending alias by an earlier interrupted
            // or failed attempt.
            cleanupAlias(pendingAlias)

            try {
                // Key generation can throw ProviderException; the nonce and attest calls can throw
                // HttpException or IOException. Each is handled below.
                attestationResponse = performKeyAttestation(pendingAlias)
                Log.v(
                    TAG,
                    "maybePerformAttestation: alias=${pendingAlias} success=${attestationResponse.success} error=${attestationResponse.error}"
                )

                // A rejected attestation discards the new key; any retryIn from this response is
                // used later when choosing the next delay.
                if (!attestationResponse.success) {
                    Log.e(TAG, "maybePerformAttestation:error: ${attestationResponse.error}")
                    cleanupAlias(pendingAlias)
                    setLastAttestationError(attestationResponse.error)
                } else {
                    // Metadata is written under the pending alias before it becomes current, so
                    // the alias already has its creation time, TTL and response by the time it is
                    // promoted.
                    persistKeyAttestation(pendingAlias, attestationResponse)
                    attestationResponse.ttlSeconds?.let {
                        // The server's TTL is in seconds, so 3600 becomes 3,600,000 ms. With no
                        // TTL, none is stored and the next pass treats the key as due again.
                        persistKeyTtl(pendingAlias, it * 1000)
                    }
                    persistKeyCreatedAt(pendingAlias)
                    persistAttestationMode(AttestationMode.HW)
                    resetHwFailures()
                    // Switches the current alias to the new key and deletes the old alias's key
                    // and metadata.
                    commitPendingAsCurrent(currentAlias, pendingAlias)

                    success = true
                    resetRetryAttempt(RETRY_KEY)
                    // Zeroing the license time makes maybeRequestLicense, which runs right after
                    // in the loop, fetch a license for the new key.
                    invalidateLicense()
                }
            } catch (e: HttpException) {
                Log.e(TAG, "maybePerformAttestation:http-error: ${e.message}", e)
                cleanupAlias(pendingAlias)
                setLastAttestationError(e.message)
            } catch (e: IOException) {
                Log.e(TAG, "maybePerformAttestation:network-error: ${e.message}", e)
                cleanupAlias(pendingAlias)
                setLastAttestationError(e.message)
            } catch (e: ProviderException) {
                // KeyStore error -> cleanup, count the HW failure and fall back to backoff
                Log.e(TAG, "maybePerformAttestation:keystore-error: ${e.message}", e)
                cleanupAlias(pendingAlias)
                // Only keystore errors count toward the hardware block; server and network
                // failures do not.
                incrementHwFailures()
                setLastAttestationError(e.message)
            } catch (e: Throwable) {
                Log.e(TAG, "maybePerformAttestation:error: ${e.message}", e)
                cleanupAlias(pendingAlias)
                setLastAttestationError(e.message)
                // Other errors, including cancellation, still clean up the pending key and are
                // then rethrown to the loop, which rethrows cancellation or waits 60 s.
                throw e
            }
        }

        // 5) Return schedule
        return when {
            success -> {
                // The alias is read again because a successful commit has just changed it; without
                // a stored TTL this yields null and the loop uses the license delay or its
                // default.
                val activeAlias = getCurrentKeyAlias()
                calculateTimeToNextKeyRefresh(activeAlias)
            }

            // Strategy changed -> retry quickly
            chooseAttestationStrategy() != AttestationStrategy.HW -> {
                // This is reached after a keystore failure has set the block deadline: HW is no
                // longer chosen, so a retry after 1000 ms goes straight to Play Integrity.
                Log.v(TAG, "maybePerformHwAttestation: strategy changed, quick retry")
                STRATEGY_CHANGED_QUICK_RETRY_MS
            }

            else -> {
                // A positive retryIn from the server wins; otherwise backoff uses the counter read
                // before incrementing, so failures give 60,000, 60,000, 120,000, 240,000 ms and so
                // on.
                attestationResponse?.retryIn?.takeIf { it > 0L }
                    ?: run {
                        val attemptNumber = getRetryAttempt(RETRY_KEY)
                        incrementRetryAttempt(RETRY_KEY)
                        getRetryInterval(attemptNumber)
                    }
            }
        }
    }

    /**
     * Follows the same steps as the hardware path, but the key is made without keystore
     * attestation and the proof is a Play Integrity token. A keystore error records UNSUPPORTED
     * instead of counting hardware failures, and there is no strategy-change quick retry.
     */
    private suspend fun maybePerformPiAttestation(): Long? {
        val currentAlias = getCurrentKeyAlias()

        // 1) Check inconsistency
        var needReattest = if (isLocalKeyStateInconsistent(currentAlias)) {
            Log.w(
                TAG,
                "maybePerformPiAttestation: local key state inconsistent for alias=$currentAlias — forcing re-attest"
            )
            invalidateKeyAttestationState(currentAlias)
            true
        } else {
            false
        }

        // 2) Schedule only if consistent
        val sleepTime = if (!needReattest) calculateTimeToNextKeyRefresh(currentAlias) else null
        if (sleepTime != null) {
            return sleepTime
        }

        // 3) Decide by value (no early returns)
        val keystore = AndroidKeyStoreProvider.getKeyStore()

        if (!needReattest) {
            needReattest = if (keystore.containsAlias(currentAlias)) {
                // A missing key is always attested; an existing one only when shouldRefreshKey
                // finds its TTL window passed or its metadata missing.
                shouldRefreshKey(currentAlias)
            } else {
                true
            }
        }

        // 4) Success flag + stored error/backoff
        var success = false
        var attestationResponse: AttestationResponse? = null

        if (!needReattest) {
            success = true
        } else {
            val pendingAlias = getPendingAlias(currentAlias)
            cleanupAlias(pendingAlias)

            try {
                // Any keystore, integrity or network failure inside this call is handled by the
                // catches below, each of which removes the pending key.
                attestationResponse = performPiAttestation(pendingAlias)
                Log.v(
                    TAG,
                    "maybePerformPiAttestation: alias=${pendingAlias} success=${attestationResponse.success} error=${attestationResponse.error}"
                )

                if (!attestationResponse.success) {
                    Log.e(TAG, "maybePerformPiAttestation:error: ${attestationResponse.error}")
                    cleanupAlias(pendingAlias)
                    setLastAttestationError(attestationResponse.error)
                } else {
                    persistKeyAttestation(pendingAlias, attestationResponse)
                    attestationResponse.ttlSeconds?.let { persistKeyTtl(pendingAlias, it * 1000) }
                    persistKeyCreatedAt(pendingAlias)
                    persistAttestationMode(AttestationMode.PI)
                    commitPendingAsCurrent(currentAlias, pendingAlias)

                    success = true
                    resetRetryAttempt(RETRY_KEY)
                    invalidateLicense()
                    // The hardware path clears the last error through resetHwFailures; this path
                    // has no such call, so it clears it here.
                    setLastAttestationError(null)
                }
            } catch (e: HttpException) {
                Log.e(TAG, "maybePerformPiAttestation:http-error: ${e.message}", e)
                cleanupAlias(pendingAlias)
                setLastAttestationError(e.message)
            } catch (e: IOException) {
                Log.e(TAG, "maybePerformPiAttestation:network-error: ${e.message}", e)
                cleanupAlias(pendingAlias)
                setLastAttestationError(e.message)
            } catch (e: PlayIntegrityClient.IntegrityException) {
                Log.e(TAG, "maybePerformPiAttestation:integrity-error: ${e.message}", e)
                cleanupAlias(pendingAlias)
                setLastAttestationError(e.message)
            } catch (e: ProviderException) {
                Log.e(TAG, "maybePerformPiAttestation:keystore-error: ${e.message}", e)
                cleanupAlias(pendingAlias)
                // The stored mode stays UNSUPPORTED until a later successful attestation
                // overwrites it.
                persistAttestationMode(AttestationMode.UNSUPPORTED)
                setLastAttestationError(e.message)
            } catch (e: Throwable) {
                Log.e(TAG, "maybePerformPiAttestation:error: ${e.message}", e)
                cleanupAlias(pendingAlias)
                setLastAttestationError(e.message)
                throw e
            }
        }

        // 5) Final return
        return if (success) {
            val activeAlias = getCurrentKeyAlias()
            calculateTimeToNextKeyRefresh(activeAlias)
        } else {
            // The server's positive retryIn wins; otherwise the same shared key retry counter
            // drives the exponential backoff.
            attestationResponse?.retryIn?.takeIf { it > 0 }
                ?: run {
                    val attemptNumber = getRetryAttempt(RETRY_KEY)
                    incrementRetryAttempt(RETRY_KEY)
                    getRetryInterval(attemptNumber)
                }
        }
    }

    /**
     * The server nonce is bound to the device id and alias, and the same nonce goes into the
     * integrity token and the attest request. check throws IllegalStateException if init has not
     * run.
     */
    private suspend fun performPiAttestation(alias: String): AttestationResponse {
        check(::appContext.isInitialized)
        val deviceId = IxriTraClient.getDeviceId()
        val nonce = getNonce(SCOPE_ATTESTATION_PI, deviceId, alias)

        val keyPair = SecurityUtils.createKeyPairNoAttestation(alias)
        val integrityToken = PlayIntegrityClient.requestToken(appContext, nonce)

        Log.v(TAG, "performPiAttestation: alias=$alias")

        return LicensingApiClient.attestKeyWithPi(
            nonce = nonce,
            publicKey = keyPair.public.encoded,
            keyAlias = alias,
            deviceId = deviceId,
            piToken = integrityToken,
        )
    }

    /**
     * Returns the delay until the next license check, or null when there is no keystore. The
     * refresh is signed with the current alias's key pair and sends the JWT held so far; failures
     * back off on their own counter, separate from the key counter.
     */
    internal suspend fun maybeRequestLicense(): Long? {
        if (!SecurityUtils.isKeystoreSupported()) {
            Log.v(TAG, "maybeRequestLicense: keystore not supported")
            return null
        }

        // 1) если лицензия ещё валидна → просто вернуть время до следующего обновления
        calculateTimeToNextLicenseRefresh()?.let { delayMs ->
            Log.v(TAG, "maybeRequestLicense: license still valid, skipping refresh")
            return delayMs
        }
        Log.v(TAG, "maybeRequestLicense: license refresh needed")

        // Determine flag using value to avoid early-returns
        var success = true

        // The alias is read once so that the attestation check, the key pair and any invalidation
        // all refer to the same key.
        val startAlias = getCurrentKeyAlias()
        val keyAttestation = getKeyAttestation(startAlias)
        // Without a cached successful attestation no request is made; the key step in the loop is
        // what repairs that.
        if (keyAttestation == null) {
            Log.v(TAG, "requestLicense: no attestation")
            success = false
        } else if (!keyAttestation.success) {
            Log.v(TAG, "requestLicense: attestation failed: error=${keyAttestation.error}")
            success = false
        } else {
            try {
                val deviceId = IxriTraClient.getDeviceId()
                val keyPair = SecurityUtils.getKeyPair(startAlias)

                val response = LicensingApiClient.refreshLicense(
                    deviceId = deviceId,
                    keyPair = keyPair,
                    currentLicenseJwt = getLicenseToken(),
                )

                if (!response.success) {
                    Log.e(TAG, "requestLicense:error: ${response.error} code=${response.errorCode}")
                    // Clearing only the metadata leaves the key entry in place; the next key pass
                    // then sees no creation time or TTL and attests a new key.
                    if (response.errorCode == ERROR_CODE_UNKNOWN_KEY) {
                        Log.w(TAG, "requestLicense: server reports unknown_key — forcing re-attest")
                        invalidateKeyAttestationState(startAlias)
                    }
                    success = false
                } else {
                    val license = response.licenseJwt
                    if (license == null) {
                        Log.e(TAG, "requestLicense:error: null license")
                        success = false
                    } else {
                        Log.v(TAG, "requestLicense:success: persist license")
                        persistClientLicense(license)
                        // Timing is stored only when the server sends a TTL; otherwise the
                        // previous license timing stays as it was.
                        response.ttlSeconds?.let {
                            persistLicenseTtl(it * 1000)
                            persistLicenseObtainedAt(System.currentTimeMillis())
                        }
                    }
                }
            } catch (e: HttpException) {
                success = false
                Log.e(TAG, "requestLicense:http-error: ${e.message}", e)
            } catch (e: IOException) {
                success = false
                Log.e(TAG, "requestLicense:network-error: ${e.message}", e)
            }
        }

        // 2) при успехе сбросить счётчик неуспешных попыток
        if (success) {
            try {
                resetRetryAttempt(RETRY_LICENSE)
            } catch (e: HttpException) {
                Log.e(TAG, "requestLicense:http-error: ${e.message}", e)
            } catch (e: IOException) {
                Log.e(TAG, "requestLicense:network-error: ${e.message}", e)
            }
        }

        // 3) вернуть интервал до следующего обновления или экспоненциальную задержку если падение
        return if (success) {
            // A license TTL of 3600 s gives a threshold of 2,700,000 ms, so right after storing
            // this returns about 2,700,000; with no stored timing it returns null.
            calculateTimeToNextLicenseRefresh()
        } else {
            // The attempt number is read before incrementing, so the first failure waits 60,000
            // ms, like the key path.
            val attemptNumber = getRetryAttempt(RETRY_LICENSE)
            incrementRetryAttempt(RETRY_LICENSE)
            getRetryInterval(attemptNumber)
        }
    }

    /**
     * The server nonce arrives as base64 and is handed to SecurityUtils.createKeyPair as raw
     * bytes.
     */
    private fun createKeyPair(alias: String, nonce: String): KeyPair {
        val nonceBytes = SecurityUtils.base64ToBytes(nonce)
        return SecurityUtils.createKeyPair(alias, nonceBytes)
    }

    /**
     * The certificate chain is read after the key is created under the same alias, so it belongs
     * to the fresh key. check throws IllegalStateException if init has not run.
     */
    private suspend fun performKeyAttestation(alias: String): AttestationResponse {
        check(::appContext.isInitialized)
        val deviceId = IxriTraClient.getDeviceId()
        val nonce = getNonce(SCOPE_ATTESTATION, deviceId, alias)
        val keyPair = createKeyPair(alias, nonce)
        val chain = SecurityUtils.getCertificateChain(alias)

        Log.v(TAG, "performKeyAttestation: alias=$alias")

        return LicensingApiClient.attestKey(
            nonce = nonce,
            attestationCertChain = chain,
            publicKey = keyPair.public.encoded,
            keyAlias = alias,
            deviceId = deviceId,
        )
    }

    /**
     * Fetches a single server nonce for the given scope, device and alias; hardware and Play
     * Integrity attestation use different scopes.
     */
    private suspend fun getNonce(scope: String, deviceId: String, keyAlias: String): String {
        val nonceResponse = ChallengeApiClient.getNonce(
            scope = scope,
            deviceId = deviceId,
            keyAlias = keyAlias,
        )
        Log.v(
            TAG,
            "getNonce: scope=$scope deviceId=$deviceId keyAlias=$keyAlias nonce=${nonceResponse.nonce}"
        )

        return nonceResponse.nonce
    }

    internal fun getLicenseToken(): String? {
        return IxriTraClient.getPrefs().getString(PREFS_KEY_LICENSE_TOKEN, null)
    }

    /**
     * NONE is returned when there is no keystore, when nothing is stored, or when the stored name
     * is not an AttestationMode value, since valueOf throws IllegalArgumentException for unknown
     * names.
     */
    internal fun getAttestationMode(): AttestationMode {
        if (!SecurityUtils.isKeystoreSupported()) {
            return AttestationMode.NONE
        }
        return IxriTraClient.getPrefs().getString(PREFS_KEY_ATTESTATION_MODE, null)
            ?.let {
                try {
                    AttestationMode.valueOf(it)
                } catch (e: IllegalArgumentException) {
                    AttestationMode.NONE
                }
            } ?: AttestationMode.NONE
    }

    internal fun getLastAttestationError(): String? {
        return IxriTraClient.getPrefs().getString(PREFS_KEY_LAST_ATTESTATION_ERROR, null)
    }

    /**
     * A null error removes the entry, so getLastAttestationError then returns null.
     */
    private fun setLastAttestationError(error: String?) {
        val e = IxriTraClient.getPrefs().edit()
        if (error == null) {
            e.remove(PREFS_KEY_LAST_ATTESTATION_ERROR)
        } else {
            e.putString(PREFS_KEY_LAST_ATTESTATION_ERROR, error)
        }
        e.apply()
    }

    /**
     * Evaluated on every access through PlayIntegrityClient, so availability can change between
     * passes.
     */
    internal val isPlayIntegritySupported: Boolean
        get() {
            return PlayIntegrityClient.isAvailable(appContext)
        }

    private fun persistAttestationMode(mode: AttestationMode) {
        val e = IxriTraClient.getPrefs().edit()
        e.putString(PREFS_KEY_ATTESTATION_MODE, mode.name)
        e.apply()
    }

    private fun persistClientLicense(license: String) {
        val e = IxriTraClient.getPrefs().edit()
        e.putString(PREFS_KEY_LICENSE_TOKEN, license)
        e.apply()
    }

    private fun getKeyCreatedAt(alias: String): Long {
        // The alias fills the %s in the pattern, for example key_created_client_key_v1; -1 means
        // never recorded, and callers treat values of 0 or less as missing.
        return IxriTraClient.getPrefs().getLong(PREFS_KEY_KEY_CREATED.format(alias), -1L)
    }

    private fun persistKeyCreatedAt(alias: String) {
        val now = System.currentTimeMillis()
        val e = IxriTraClient.getPrefs().edit()
        e.putLong(PREFS_KEY_KEY_CREATED.format(alias), now)
        e.apply()
    }

    private fun persistKeyAttestation(alias: String, result: AttestationResponse) {
        val e = IxriTraClient.getPrefs().edit()
        // The whole server response is stored as Gson JSON; maybeRequestLicense reads its success
        // flag and isLocalKeyStateInconsistent reads its keyId.
        e.putString(PREFS_KEY_KEY_ATTESTATION.format(alias), GsonProvider.gson.toJson(result))
        e.apply()
    }

    private fun getKeyAttestation(alias: String): AttestationResponse? {
        return IxriTraClient.getPrefs().getString(PREFS_KEY_KEY_ATTESTATION.format(alias), null)
            ?.let {
                GsonProvider.gson.fromJson(it, AttestationResponse::class.java)
            }
    }

    private fun persistKeyTtl(alias: String, ttlMs: Long) {
        val e = IxriTraClient.getPrefs().edit()
        e.putLong(PREFS_KEY_KEY_TTL.format(alias), ttlMs)
        e.apply()
    }

    private fun getKeyTtlMs(alias: String): Long {
        return IxriTraClient.getPrefs().getLong(PREFS_KEY_KEY_TTL.format(alias), -1L)
    }

    private fun persistLicenseTtl(ttlMs: Long) {
        val e = IxriTraClient.getPrefs().edit()
        e.putLong(PREFS_KEY_LICENSE_TTL, ttlMs)
        e.apply()
    }

    private fun getLicenseTtlMs(): Long {
        return IxriTraClient.getPrefs().getLong(PREFS_KEY_LICENSE_TTL, -1L)
    }

    private fun persistLicenseObtainedAt(timestamp: Long) {
        val e = IxriTraClient.getPrefs().edit()
        e.putLong(PREFS_KEY_LICENSE_OBTAINED_AT, timestamp)
        e.apply()
    }

    private fun getLicenseObtainedAt(): Long {
        return IxriTraClient.getPrefs().getLong(PREFS_KEY_LICENSE_OBTAINED_AT, -1L)
    }

    /**
     * Only the obtained-at time is zeroed. The token and TTL stay, so the old JWT is still sent on
     * refresh, while the 0 time makes calculateTimeToNextLicenseRefresh return null.
     */
    private fun invalidateLicense() {
        val e = IxriTraClient.getPrefs().edit()
        e.putLong(PREFS_KEY_LICENSE_OBTAINED_AT, 0L)
        e.apply()
        Log.v(TAG, "invalidateLicense: license invalidated, will force refresh on next check")
    }

    /**
     * Returns true if license refresh (JWT) is needed.
     */
    private fun shouldRefreshLicense(): Boolean {
        val ts = getLicenseObtainedAt()
        val ttl = getLicenseTtlMs()
        if (ts <= 0 || ttl <= 0) {
            return true
        }
        val now = System.currentTimeMillis()
        return (now - ts) >= (ttl * REFRESH_THRESHOLD).toLong()
    }

    /**
     * Returns true if attestation refresh (KeyStore key) is needed.
     */
    private fun shouldRefreshKey(alias: String): Boolean {
        // True when the creation time or TTL is missing, or 75% of the TTL has passed; with a TTL
        // of 86,400,000 ms that is after 64,800,000 ms.
        val ts = getKeyCreatedAt(alias)
        val ttl = getKeyTtlMs(alias)
        if (ts <= 0 || ttl <= 0) {
            return true
        }
        val now = System.currentTimeMillis()
        return (now - ts) >= (ttl * REFRESH_THRESHOLD).toLong()
    }

    /**
     * Maps the two retry selectors to their preference counters; any other string reads as 0.
     */
    private fun getRetryAttempt(key: String): Int = when (key) {
        RETRY_KEY -> IxriTraClient.getPrefs().getInt(PREFS_KEY_RETRY_ATTEMPT_KEY, 0)
        RETRY_LICENSE -> IxriTraClient.getPrefs().getInt(PREFS_KEY_RETRY_ATTEMPT_LICENSE, 0)
        else -> 0
    }

    /**
     * Reads the counter and writes back one more under the matching preference key; an unknown
     * selector writes nothing.
     */
    private fun incrementRetryAttempt(key: String) {
        val currentAttempt = getRetryAttempt(key)

        when (key) {
            RETRY_KEY -> {
                val e = IxriTraClient.getPrefs().edit()
                e.putInt(PREFS_KEY_RETRY_ATTEMPT_KEY, currentAttempt + 1)
                e.apply()
            }
            RETRY_LICENSE -> {
                val e = IxriTraClient.getPrefs().edit()
                e.putInt(PREFS_KEY_RETRY_ATTEMPT_LICENSE, currentAttempt + 1)
                e.apply()
            }
        }
    }

    private fun resetRetryAttempt(key: String) {
        when (key) {
            RETRY_KEY -> {
                val e = IxriTraClient.getPrefs().edit()
                e.putInt(PREFS_KEY_RETRY_ATTEMPT_KEY, 0)
                e.apply()
            }
            RETRY_LICENSE -> {
                val e = IxriTraClient.getPrefs().edit()
                e.putInt(PREFS_KEY_RETRY_ATTEMPT_LICENSE, 0)
                e.apply()
            }
        }
    }

    /**
     * Doubles from 60 s per attempt: attempts 0 and 1 give 60,000, 2 gives 120,000, 5 gives
     * 960,000. At attempt 6, 1 shl 5 = 32 exceeds 1,800,000 / 60,000 = 30, so the 30-minute cap
     * applies from then on.
     */
    private fun getRetryInterval(attemptNumber: Int): Long {
        if (attemptNumber <= 0) {
            return RETRY_INITIAL_INTERVAL_MS
        }
        // Cap before shifting/multiplying so large attempt numbers can't overflow
        if (attemptNumber - 1 >= Long.SIZE_BITS - 1 ||
            (1L shl (attemptNumber - 1)) > RETRY_MAX_INTERVAL_MS / RETRY_INITIAL_INTERVAL_MS
        ) {
            return RETRY_MAX_INTERVAL_MS
        }
        val exponentialMs = RETRY_INITIAL_INTERVAL_MS * (1L shl (attemptNumber - 1))
        return minOf(exponentialMs, RETRY_MAX_INTERVAL_MS)
    }

    /**
     * Returns null if refresh is needed immediately,
     * otherwise returns delay time in milliseconds until refresh time.
     */
    private fun calculateTimeToNextKeyRefresh(alias: String): Long? {
        // Returns null, meaning due now, when the creation time or TTL is missing or the 75%
        // threshold has passed. Otherwise it returns the time left before that threshold.
        val ts = getKeyCreatedAt(alias)
        val ttl = getKeyTtlMs(alias)
        if (ts <= 0 || ttl <= 0) {
            return null
        }
        val now = System.currentTimeMillis()
        val elapsed = now - ts
        val threshold = (ttl * REFRESH_THRESHOLD).toLong()
        return if (elapsed >= threshold) {
            null
        } else {
            threshold - elapsed
        }
    }

    /**
     * Returns null if refresh is needed immediately,
     * otherwise returns delay time in milliseconds until refresh time.
     */
    private fun calculateTimeToNextLicenseRefresh(): Long? {
        // Same rule as the key timing, applied to the license: an obtained-at of 0 left by
        // invalidateLicense makes this return null.
        val ts = getLicenseObtainedAt()
        val ttl = getLicenseTtlMs()
        if (ts <= 0 || ttl <= 0) {
            return null
        }
        val now = System.currentTimeMillis()
        val elapsed = now - ts
        val threshold = (ttl * REFRESH_THRESHOLD).toLong()
        if (elapsed >= threshold) {
            return null
        }
        return threshold - elapsed
    }

    private fun getCurrentKeyAlias(): String {
        val saved = IxriTraClient.getPrefs().getString(PREFS_KEY_CURRENT_ALIAS, null)
        // Falls back to the primary alias when nothing is stored or the stored value is not one of
        // the two known aliases.
        if (saved == null || !ALL_KNOWN_ALIASES.contains(saved)) {
            return CLIENT_KEY_ALIAS_PRIMARY
        }
        return saved
    }

    private fun setCurrentKeyAlias(alias: String) {
        val e = IxriTraClient.getPrefs().edit()
        e.putString(PREFS_KEY_CURRENT_ALIAS, alias)
        e.apply()
    }

    /**
     * Toggles between the two aliases, so each rotation moves the key to the other alias and back.
     */
    private fun getPendingAlias(currentAlias: String): String {
        return if (currentAlias == CLIENT_KEY_ALIAS_PRIMARY) {
            CLIENT_KEY_ALIAS_PENDING
        } else {
            CLIENT_KEY_ALIAS_PRIMARY
        }
    }

    /**
     * Keystore errors are logged and swallowed so that the preference metadata below is still
     * removed.
     */
    private fun cleanupAlias(alias: String) {
        try {
            val keyStore = AndroidKeyStoreProvider.getKeyStore()
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias)
                Log.v(TAG, "cleanupAlias: deleted Keystore entry: alias=${alias}")
            }
        } catch (e: Throwable) {
            Log.e(TAG, "cleanupAlias: failed to delete Keystore entry: alias=${alias}", e)
        }

        val e = IxriTraClient.getPrefs().edit()
        e.remove(PREFS_KEY_KEY_CREATED.format(alias))
        e.remove(PREFS_KEY_KEY_TTL.format(alias))
        e.remove(PREFS_KEY_KEY_ATTESTATION.format(alias))
        e.apply()
    }

    /**
     * The pointer moves before the old key is deleted. If the process stops between the two steps,
     * the old alias is left over as the next pending alias, and the cleanup before the next
     * attempt deletes it.
     */
    private fun commitPendingAsCurrent(oldCurrent: String, pending: String) {
        Log.v(TAG, "commitPendingAsCurrent: ${oldCurrent} -> ${pending}")
        setCurrentKeyAlias(pending)
        cleanupAlias(oldCurrent)
    }

    /**
     * Removes the same metadata as cleanupAlias but keeps the keystore entry, so the next check
     * finds a key with no timing and attests again.
     */
    private fun invalidateKeyAttestationState(alias: String) {
        val e = IxriTraClient.getPrefs().edit()
        e.remove(PREFS_KEY_KEY_CREATED.format(alias))
        e.remove(PREFS_KEY_KEY_TTL.format(alias))
        e.remove(PREFS_KEY_KEY_ATTESTATION.format(alias))
        e.apply()
        Log.v(TAG, "invalidateKeyAttestationState: cleared state for alias=$alias")
    }

    /**
     * Checks whether the local attestation-related state is inconsistent:
     * - created/ttl/cached attestation is present but the Keystore has no entry for the alias
     * - the keyId of the cached attestation does not match the Keystore public key
     *
     * Returns true if we must treat local state as inconsistent and force re-attest.
     */
    private fun isLocalKeyStateInconsistent(alias: String): Boolean {
        // For example, a cached response with a keyId and a stored key whose public-key SHA-256
        // differs counts as inconsistent; an error while reading the public key also counts as
        // inconsistent.
        val keyStore = AndroidKeyStoreProvider.getKeyStore()
        val exists = keyStore.containsAlias(alias)

        val cachedAttestation = getKeyAttestation(alias)
        val createdAt = getKeyCreatedAt(alias)
        val ttlMs = getKeyTtlMs(alias)

        val hasAttestationMeta = (cachedAttestation != null) || createdAt > 0 || ttlMs > 0

        // Local metadata exists but keystore key disappeared → inconsistent
        if (hasAttestationMeta && !exists) {
            return true
        }

        // If server provided keyId inside attestation, verify it matches what we have in Keystore.
        val serverKeyId = cachedAttestation?.keyId
        if (serverKeyId != null && exists) {
            val localKeyId = try {
                val pubKeyBytes = SecurityUtils.publicKey(alias)
                SecurityUtils.sha256(pubKeyBytes)
            } catch (t: Throwable) {
                Log.e(TAG, "isLocalKeyStateInconsistent: failed to read public key for alias=$alias", t)
                return true
            }
            if (!(localKeyId == serverKeyId)) {
                return true
            }
        }

        // Nothing to complain about; state is consistent for all other cases
        // (e.g. missing in keystore and no metadata — fresh state)
        return false
    }

    private const val TAG: String = "AS/S/AM"
    private const val DEFAULT_REFRESH_INTERVAL_MS = 60_000L
    /**
     * Refresh is due once 75% of a TTL has elapsed, leaving the last quarter of its lifetime as
     * margin.
     */
    private const val REFRESH_THRESHOLD = 0.75
    private const val CLIENT_KEY_ALIAS_PRIMARY = "client_key_v1"
    private const val CLIENT_KEY_ALIAS_PENDING = "client_key_v1_pending"
    /**
     * Used by getCurrentKeyAlias to reject any stored alias other than these two.
     */
    private val ALL_KNOWN_ALIASES = listOf(
        CLIENT_KEY_ALIAS_PRIMARY,
        CLIENT_KEY_ALIAS_PENDING,
    )
    private const val RETRY_INITIAL_INTERVAL_MS = 60_000L
    /**
     * 1,800,000 ms; getRetryInterval reaches this cap at attempt 6.
     */
    private const val RETRY_MAX_INTERVAL_MS = 30 * 60_000L // 30 minutes

    /**
     * Selectors for getRetryAttempt and related calls, which map them to the preference counter
     * keys below.
     */
    private const val RETRY_KEY = "retry_attempt_key"
    private const val RETRY_LICENSE = "retry_attempt_license"
    private const val DEBUG_SIMULATE_KEYSTORE_ATTESTATION_ERROR = false

    // Nonce scopes for HW and PI-based key attestation
    private const val SCOPE_ATTESTATION = "attestation"
    private const val SCOPE_ATTESTATION_PI = "attestation_pi"
    private const val PREFS_KEY_ATTESTATION_MODE = "attestation_mode"
    private const val PREFS_KEY_RETRY_ATTEMPT_LICENSE = "retry_attempt_license"
    private const val PREFS_KEY_RETRY_ATTEMPT_KEY = "retry_attempt_key"
    /**
     * Per-alias preference keys: %s is filled with the alias through String.format.
     */
    private const val PREFS_KEY_KEY_ATTESTATION = "key_attestation_%s"
    private const val PREFS_KEY_LICENSE_TOKEN = "license_token"
    private const val PREFS_KEY_KEY_CREATED = "key_created_%s"
    private const val PREFS_KEY_KEY_TTL = "key_ttl_%s"
    private const val PREFS_KEY_LICENSE_TTL = "license_ttl"
    private const val PREFS_KEY_LICENSE_OBTAINED_AT = "license_obtained_at"
    private const val PREFS_KEY_LAST_ATTESTATION_ERROR = "last_attestation_error"
    private const val PREFS_KEY_HW_BLOCKED_UNTIL = "hw_attest_blocked_until"
    private const val PREFS_KEY_CURRENT_ALIAS = "current_key_alias"
    /**
     * Third consecutive keystore failure blocks hardware attestation for
     * HW_RETRY_PROBE_INTERVAL_MS.
     */
    private const val HW_FAILURE_THRESHOLD = 3
    private const val HW_RETRY_PROBE_INTERVAL_MS = 7 * 24 * 60 * 60 * 1000L // 7 days
    private const val PREFS_KEY_HW_FAILURES = "hw_attest_failures"
    private const val ERROR_CODE_UNKNOWN_KEY = "unknown_key"
    /**
     * Short delay used after a keystore failure blocks hardware attestation, so the next pass
     * falls back to Play Integrity quickly.
     */
    private const val STRATEGY_CHANGED_QUICK_RETRY_MS = 1000L
}
