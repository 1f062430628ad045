package com.wb.analytics.config

import com.wb.analytics.Platform
import com.wb.analytics.storage.Vault
import com.wb.crypto.aesDecryptGCM
import com.wb.crypto.pkcs115Verify
import com.wb.crypto.sha256Digest
import com.wb.util.Log
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

@OptIn(ExperimentalEncodingApi::class)
class RemoteConfigManager(val scope: CoroutineScope) {
    private val log = Log("Config")

    private val baseHostname = "config.example"

    // Public key used to verify the signature of downloaded configs
    private val publicKey: ByteArray = Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAii3k2VjD4AfVpOokI/a0V4bcwVFPo6Y1VC5MCsLFLRe7hsJmvHvD3SDVGZIoCUMlY62XGgEFHhKBwMJpnsKbAiuf9d8yH9v5Um+E4l0oLx2fpOIB1FaERJ9XWXytt81sT6M/r8Y9pNHywA9arR5v4laECKXwytKFcrH6ZC88cwRXL0zQIhNDhalvMmVxlfEKaT7jsALdAi8CVaIpaZUl8n7rHLUx3LMd2nfUgIFkMXIiffbH8wPLDwLxBMObd+a0Dmx+abPw0HC6C98412py87r8Z0JlEWESbNrOi9cx2Rc5OiaUkfb8cOBvFxoohW1mIdWSJ8rD9r9O1sc8k16jOQIDAQAB")

    // sdk name; config map
    private val sdkConfig = HashMap<String, Map<String, JsonElement>>()
    private val empty = HashMap<String, JsonElement>()

    /**
     * Must be set before loadConfig, which always reads or writes the vault on one of its paths.
     */
    private lateinit var vault: Vault

    private val client = Platform.createHttpClient()

    fun setVault(v: Vault) {
        vault = v
    }

    suspend fun loadConfig(key: ByteArray, reason: InitReason, buildConfig: String) {
        var confMap: Map<String, Map<String, JsonElement>> = HashMap()
        var confString = ""

        // If it's a clean initialization, we go and grab the remote config.
        if (reason == InitReason.FULL) {
            if (log.isEnabled(Log.Level.INFO)) {
                log.actualLog(Log.Level.INFO, "Loading remote configuration")
            }

            // We try to grab the most specific remote config possible and work backwards if missing. Responses that
            // result in no SDK configurations are considered unsuccessful and attempt the next configuration.
            // We try dispatching multiple requests in parallel and will take the highest-priority one that succeeds.
            val confs = ArrayList<Deferred<Pair<Map<String,Map<String, JsonElement>>, String>>>()
            val parts = (Platform.VERSION.split(".").toMutableList())
            parts.add(Platform.BUILD_ID.toString())

            for (i in parts.size downTo 1) {
                val ver = parts.subList(0, i).joinToString(".")
                confs.add(scope.async {
                    loadRemoteConfig("$buildConfig/$ver", key)
                })
            }

            // Put the default at the end
            confs.add(scope.async {
                loadRemoteConfig("$buildConfig/default", key)
            })

            // Results are awaited in list order, so priority follows specificity rather than which
            // response arrives first.
            for (conf in confs) {
                val awaited = conf.await()
                // We update the variables when we get a successful remote config so we use the first one that exists.
                if (awaited.first.isNotEmpty()) {
                    confMap = awaited.first
                    confString = awaited.second
                    break
                }
            }
        } else {
            // for non-clean init we skip remote config and use either anything that's cached or local config config.
            if (log.isEnabled(Log.Level.INFO)) {
                log.actualLog(Log.Level.INFO, "Fetching local config instead of remote")
            }
        }

        // If we get or encounter a problem we check if we have a local config.
        // This is a no-op if the remote config is successful.
        // If we don't have a local config, we just fail, this is fine.
        if (confMap.isEmpty()) {
            if (log.isEnabled(Log.Level.INFO)) {
                log.actualLog(Log.Level.INFO, "Loading cached configuration...")
            }

            val localConfig = vault.sdkLocalConfigContents
            if (localConfig != null) {
                // This parse sits outside any try, so a cached string that is not an object of
                // objects throws out of loadConfig.
                confMap = jsonStringToConfigMap(localConfig)
            } else {
                if (log.isEnabled(Log.Level.WARN)) {
                    log.actualLog(Log.Level.WARN, "Local config requested but none was found")
                }
            }
        }

        // Entries are merged per SDK name; names absent from this load keep their earlier values.
        for (c in confMap) {
            sdkConfig[c.key] = c.value
        }

        // If we have a remote contents, recache.
        if (confString.isNotEmpty()) {
            if (log.isEnabled(Log.Level.INFO)) {
                log.actualLog(Log.Level.INFO, "Updating cached config")
            }
            // The decrypted JSON text is cached, and the fallback above reads it back without
            // decrypting.
            vault.updateSDKLocalConfig(confString)
        }

        if (log.isEnabled(Log.Level.INFO)) {
            log.actualLog(Log.Level.INFO, "CONFIG: $sdkConfig")
        }
    }

    fun sdkConfig(name: String): Map<String, JsonElement> {
        // Unknown SDK names all get the same empty map instead of null.
        return sdkConfig[name] ?: empty
    }

    suspend fun loadRemoteConfig(versionSelector: String, key: ByteArray) : Pair<Map<String, Map<String, JsonElement>>, String> {
        val rawHost = Platform.APP_NAME.lowercase();
        val hash = sha256Digest(rawHost.toByteArray()).takeLast(32)

        // The version selector is constructed by the SDK based on the app and sdk version so
        // we don't have to handle it here.
        val platformName = Platform.PLATFORM_NAME.lowercase();
        val url = "https://$hash.$baseHostname/$platformName/$versionSelector";
        if (log.isEnabled(Log.Level.INFO)) {
            log.actualLog(Log.Level.INFO, "Loading config from $url")
        }

        var configMap: Map<String, Map<String, JsonElement>> = HashMap()
        var dataStr = ""
        try {
            val response = client.get {
                url(url)
                accept(ContentType.Any)
            }
            // Non-success statuses count as a missing config for this selector.
            if (!response.status.isSuccess()) {
                return Pair(configMap, dataStr)
            }
            val data = response.body<ByteArray>()
            // A failed decrypt yields empty bytes, so parsing throws below and this selector
            // returns an empty map.
            dataStr = decryptConfig(data, key).decodeToString()
            configMap = jsonStringToConfigMap(dataStr)
            if (log.isEnabled(Log.Level.INFO)) {
                log.actualLog(Log.Level.INFO, "Loaded config from $url")
            }
        } catch (e: Throwable) {
            if (log.isEnabled(Log.Level.INFO)) {
                log.actualLog(Log.Level.INFO, "Unable to load config from $url, falling back to local config.")
            }
        }
        return Pair(configMap, dataStr)
    }

    private fun decryptConfig(data: ByteArray, key: ByteArray): ByteArray {
        // The body is expected as "<base64 ciphertext>.<base64 signature>".
        val parts = data.decodeToString().split(".")

        if (parts.size != 2) {
            val err = "Unparseable config. Expected 2 parts, got ${parts.size}"
            if (log.isEnabled(Log.Level.ERROR)) {
                log.actualLog(Log.Level.ERROR, err)
            }
            Log.queueErrorString(err)
            return byteArrayOf()
        }

        val encData = Base64.decode(parts[0])
        val signature = Base64.decode(parts[1])

        // The signature covers the ciphertext, so nothing unverified reaches AES decryption.
        if (!pkcs115Verify(log, encData, signature, publicKey)) {
            if (log.isEnabled(Log.Level.ERROR)) {
                log.actualLog(Log.Level.ERROR, "Unable to verify signed config")
            }
            Log.queueErrorString("Unable to verify signed config")
            return byteArrayOf()
        }

        try {
            return aesDecryptGCM(log, encData, key)
        } catch (e: Exception) {
            val err = "Failed to decrypt configuration. Len: ${encData.size}. Err: $e"
            if (log.isEnabled(Log.Level.ERROR)) {
                log.actualLog(Log.Level.ERROR, err)
            }
            Log.queueErrorString(err)
            return byteArrayOf()
        }
    }

    /**
     * Each top-level key is an SDK name. Throws if the text is not a JSON object or any value is
     * not an object.
     */
    private fun jsonStringToConfigMap(str: String): Map<String, Map<String, JsonElement>> {
        val confMap = HashMap<String,Map<String,JsonElement>>()
        val json = Json.parseToJsonElement(str)
        val jo = json.jsonObject
        for (e in jo.entries) {
            confMap[e.key] = e.value.jsonObject.toMap()
        }
        return confMap
    }
}
