/*
 * Resolves the HTTP API base address, image host, merchant login page and MQTT broker settings for
 * the build environment. Every caller here gets that environment by normalizing the literal
 * "PROD", so each when-lookup lands on its ENV_PROD branch. A JSON object in the
 * ENV_OVERRIDE_PROPERTY system property can replace fields. dialogConfig merges it into the
 * defaults, serverPushMqttConfig checks the merged addresses and broker credentials, and
 * defaultBaseUrl passes an overriding baseUrl to resolvePosHttpBaseUrl. defaultBaseUrl also
 * rewrites the volatile image base that resolveImageUrl reads, so relative image paths follow the
 * override as it stood at the last defaultBaseUrl call.
 */
package com.selvero.xyxpos.core.network

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.env.CoreHttpEnvConfig
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * POS 网络环境配置：按构建环境提供 HTTP、图片与 MQTT 地址。
 */
object PosNetworkConfig {
    private const val ENV_DEV = "DEV"
    private const val ENV_STAGING = "STAGING"
    private const val ENV_UAT = ""
    private const val ENV_PROD = "PROD"
    private const val IMAGE_ONLINE_URL = "https://img.cdn-host.example"
    private const val IMAGE_STAGING_URL = "http://192.168.4.16:9300"
    private const val MOBILE_STORE_TEST_URL = "http://192.168.4.63:7001/#/auth/login"
    private const val MOBILE_STORE_PROD_URL = "https://web.merchant-portal.example/#/auth/login"
    private const val MQTT_DEV_URL = "tcp://192.168.4.12:1883"
    private const val MQTT_STAGING_URL = "tcp://192.168.4.12:1883"
    private const val MQTT_UAT_URL = ""
    private const val MQTT_PROD_URL = "tcp://203.0.113.10:1883"
    private const val MQTT_CLIENT_USERNAME = "paduser"
    private const val MQTT_CLIENT_PASSWORD = ""

    /** 是否允许使用明文 HTTP 地址 */
    const val ALLOW_CLEARTEXT_HTTP = true

    /** 是否允许使用明文 MQTT 地址 */
    const val ALLOW_CLEARTEXT_MQTT = true

    private const val COUNTRY_DUV = ""

    /**
     * The one setting that replaces the built-in addresses: a Java system property holding a JSON
     * object with any of CoreHttpEnvConfig's fields (baseUrl, imgUrl, mqttUrl, mqttUsername,
     * mqttPassword). Fields it leaves out keep their built-in values, except the broker: a setting
     * without mqttUrl names none, so no built-in broker address is used.
     */
    const val ENV_OVERRIDE_PROPERTY = "com.selvero.xyxpos.env"

    /**
     * 配置变更广播:
     * - replay = 0 : 不缓存历史消息。
     * - extraBufferCapacity = 1 : 提供 1 个缓冲位。
     */
    private val _configChanges = MutableSharedFlow<PosNetworkConfigChange>(extraBufferCapacity = 1)
    /**
     * Exposed read-only, so only this object can emit; with no replay, a collector sees only
     * changes emitted after it subscribes.
     */
    val configChanges: SharedFlow<PosNetworkConfigChange> = _configChanges.asSharedFlow()

    /**
     * Volatile so that a value written by defaultBaseUrl on one thread is seen by resolveImageUrl
     * on another. It starts from the override's non-blank imgUrl, or else IMAGE_ONLINE_URL, and
     * changes only when defaultBaseUrl runs.
     */
    @Volatile
    private var activeImageBaseUrl: String = overrideImageUrl() ?: resolveDefaultImageUrl(
        normalizeBuildConfigValue("PROD")
    )

    /**
     * 返回当前构建环境的默认 HTTP 地址，并同步刷新图片基础地址。
     *
     * @param context 应用上下文（未使用）
     * @return 当前构建默认 HTTP 地址
     */
    fun defaultBaseUrl(context: Context? = null): String {
        // normalizeBuildConfigValue("PROD") strips quotes, trims, uppercases and turns '-' into
        // '_', giving "PROD", which equals ENV_PROD.
        val env = normalizeBuildConfigValue("PROD")
        val countryCode = normalizeBuildConfigValue(COUNTRY_DUV)
        // Every environment branch passes the same domestic and abroad address, so the country
        // code does not change this fallback.
        val fallbackBaseUrl = resolveDefaultBaseUrl(env, countryCode)
        // Refreshed on each call, so a changed imgUrl in the system property reaches
        // resolveImageUrl only after defaultBaseUrl has run again.
        activeImageBaseUrl = overrideImageUrl() ?: resolveDefaultImageUrl(env)
        // The override's baseUrl is null when the property is absent or lacks that field. The
        // lambda only logs a rejected override, together with env, country code and the fallback
        // address.
        return resolvePosHttpBaseUrl(
            defaultBaseUrl = fallbackBaseUrl,
            overrideBaseUrl = envOverride()?.getString("baseUrl")
        ) { rejectedBaseUrl: String, error: Throwable ->
            CoreLogger.e(
                "CoreNetwork",
                "本地HTTP覆盖地址无效 env=$env countryCode=$countryCode baseUrl=$rejectedBaseUrl fallbackBaseUrl=$fallbackBaseUrl",
                error
            )
        }
    }

    /**
     * Uses whatever image base defaultBaseUrl last stored, or the initial one if it has never run.
     */
    fun resolveImageUrl(rawUrl: String?): String? {
        return resolveImageUrl(rawUrl, activeImageBaseUrl)
    }

    internal fun resolveImageUrl(rawUrl: String?, imageBaseUrl: String): String? {
        // Null, empty or whitespace-only input returns null before any base is consulted.
        val trimmed = rawUrl?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val absolute = when {
            trimmed.startsWith("http://", ignoreCase = true) ||
                trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            // A protocol-relative path borrows the base's scheme and keeps its case. A base with
            // no "://" makes substringBefore return the whole string, which matches neither
            // scheme, so it falls back to https.
            trimmed.startsWith("//") -> {
                val scheme = imageBaseUrl.trim().substringBefore("://")
                val safeScheme = when {
                    scheme.equals("http", ignoreCase = true) -> scheme
                    scheme.equals("https", ignoreCase = true) -> scheme
                    else -> "https"
                }
                "$safeScheme:$trimmed"
            }
            else -> {
                // A relative path needs a base; with a blank base the image cannot be resolved and
                // null is returned.
                val baseUrl = imageBaseUrl.trim().takeIf { it.isNotBlank() } ?: return null
                "${baseUrl.trimEnd('/')}/${trimmed.trimStart('/')}"
            }
        }
        // Every resolved address, including absolute input, goes through the transport policy,
        // with cleartext allowed according to ALLOW_CLEARTEXT_HTTP.
        return CoreTransportSecurityPolicy.requireSecureHttpUrl(absolute, ALLOW_CLEARTEXT_HTTP)
    }

    /**
     * 返回商户登录页外链。
     *
     * 说明：
     * - PROD 使用正式登录页；
     * - DEV / STAGING 使用同一测试登录页。
     */
    fun mobileStoreManagementUrl(): String =
        if (normalizeBuildConfigValue("PROD") == ENV_PROD) {
            // Chosen whenever the normalized literal equals ENV_PROD, which the trace in
            // defaultBaseUrl shows it does.
            MOBILE_STORE_PROD_URL
        } else {
            MOBILE_STORE_TEST_URL
        }

    /**
     * 内置环境地址不支持覆盖，始终返回 false。
     */
    fun saveDialogConfig(context: Context, config: CoreHttpEnvConfig): Boolean {
        return false
    }

    // ========================================================================
    // 核心接口：终端接收服务器主动推送消息的 MQTT 连接配置
    // ========================================================================

    /**
     * 按当前构建环境返回默认的 HTTP、图片与 MQTT 配置。
     */
    fun dialogConfig(context: Context): CoreHttpEnvConfig {
        // Defaults come from the same lookups as defaultBaseUrl. Unlike that method, this neither
        // passes baseUrl to resolvePosHttpBaseUrl nor updates activeImageBaseUrl.
        val env = normalizeBuildConfigValue("PROD")
        val countryCode = normalizeBuildConfigValue(COUNTRY_DUV)
        return CoreHttpEnvConfig(
            baseUrl = resolveDefaultBaseUrl(env, countryCode),
            imgUrl = resolveDefaultImageUrl(env),
            mqttUrl = resolveDefaultMqttUrl(env),
            mqttUsername = resolveDefaultMqttUsername(env),
            mqttPassword = resolveDefaultMqttPassword(env)
        ).let { defaults ->
            val override = envOverride() ?: return@let defaults
            // Only a missing field (null from getString) falls back to its default. A field
            // present with an empty string replaces the default, and nothing here checks it.
            defaults.copy(
                baseUrl = override.getString("baseUrl") ?: defaults.baseUrl,
                imgUrl = override.getString("imgUrl") ?: defaults.imgUrl,
                mqttUrl = override.getString("mqttUrl").orEmpty(),
                mqttUsername = override.getString("mqttUsername") ?: defaults.mqttUsername,
                mqttPassword = override.getString("mqttPassword") ?: defaults.mqttPassword
            )
        }
    }

    /**
     * The property is read and parsed on every call, with no caching, and a blank property counts
     * as absent. Errors from JSON.parseObject are not caught here, so they reach whichever public
     * method asked.
     */
    private fun envOverride(): JSONObject? =
        System.getProperty(ENV_OVERRIDE_PROPERTY)?.takeIf { it.isNotBlank() }?.let(JSON::parseObject)

    /**
     * Unlike dialogConfig, this ignores a blank imgUrl, so the built-in image host stays in use.
     */
    private fun overrideImageUrl(): String? = envOverride()?.getString("imgUrl")?.takeIf { it.isNotBlank() }

    /**
     * 生成终端收推送链路实际使用的 MQTT 配置。
     *
     * 说明：
     * - 按传输安全策略校验 HTTP 与 MQTT 地址；MQTT 地址为空（未配置 broker）时原样返回；
     * - 非本机 broker 的 MQTT 用户名或密码为空时抛出 IllegalArgumentException。
     */
    fun serverPushMqttConfig(context: Context): CoreHttpEnvConfig {
        // Built from dialogConfig, so the override's fields, including a missing mqttUrl, are
        // already applied.
        val config = dialogConfig(context)
        CoreTransportSecurityPolicy.requireSecureHttpUrl(config.baseUrl, ALLOW_CLEARTEXT_HTTP)
        // The base address is checked before this early return, so it is validated even when no
        // broker is configured.
        if (config.mqttUrl.isBlank()) return config
        CoreTransportSecurityPolicy.requireSecureMqttUrl(config.mqttUrl, ALLOW_CLEARTEXT_MQTT)
        // A URL that java.net.URI cannot parse, or one without a host, yields null; null == true
        // is false, so the broker counts as remote and credentials become mandatory.
        val localBroker = runCatching { java.net.URI(config.mqttUrl.trim()).host }.getOrNull()
            ?.let(CoreOnlineCapability::isLoopback) == true
        require(localBroker || (config.mqttUsername.isNotBlank() && config.mqttPassword.isNotBlank())) { "" }
        return config
    }

    /**
     * 用当前默认 HTTP 地址替换配置中的基础地址。
     */
    private fun saveDialogConfigUpdate(context: Context, currentConfig: CoreNetworkConfig): CoreNetworkConfig {
        return currentConfig.copy(
            baseUrl = defaultBaseUrl(context)
        )
    }

    /**
     * STAGING, DEV and any unmatched env all resolve to the same internal address. The country
     * choice never changes the result, because each branch passes equal domestic and abroad
     * values.
     */
    internal fun resolveDefaultBaseUrl(env: String, countryCode: String): String = when (env) {
        ENV_PROD -> resolveCountryBaseUrl(
            countryCode = countryCode,
            domesticBaseUrl = "https://web.merchant-portal.example/api/",
            abroadBaseUrl = "https://web.merchant-portal.example/api/"
        )
        "UAT" -> resolveCountryBaseUrl(
            countryCode = countryCode,
            domesticBaseUrl = "http://uat.test-gateway.example:20003/doc.html ",
            abroadBaseUrl = "http://uat.test-gateway.example:20003/doc.html "
        )
        ENV_STAGING -> resolveCountryBaseUrl(
            countryCode = countryCode,
            domesticBaseUrl = "http://192.168.4.63:8080",
            abroadBaseUrl = "http://192.168.4.63:8080"
        )
        ENV_DEV -> resolveCountryBaseUrl(
            countryCode = countryCode,
            domesticBaseUrl = "http://192.168.4.63:8080",
            abroadBaseUrl = "http://192.168.4.63:8080"
        )
        else -> resolveCountryBaseUrl(
            countryCode = countryCode,
            domesticBaseUrl = "http://192.168.4.63:8080",
            abroadBaseUrl = "http://192.168.4.63:8080"
        )
    }

    /**
     * An env without its own branch uses the DEV broker.
     */
    private fun resolveDefaultMqttUrl(env: String): String = when (env) {
        ENV_PROD -> MQTT_PROD_URL
        ENV_STAGING -> MQTT_STAGING_URL
        ENV_DEV -> MQTT_DEV_URL
        else -> MQTT_DEV_URL
    }

    /**
     * PROD, STAGING and DEV share one account. Keep this lookup in step with
     * resolveDefaultMqttPassword, because serverPushMqttConfig checks the username and password
     * together.
     */
    private fun resolveDefaultMqttUsername(env: String): String = when (env) {
        ENV_PROD -> MQTT_CLIENT_USERNAME
        ENV_STAGING -> MQTT_CLIENT_USERNAME
        ENV_UAT -> ""
        ENV_DEV -> MQTT_CLIENT_USERNAME
        else -> ""
    }

    private fun resolveDefaultMqttPassword(env: String): String = when (env) {
        ENV_PROD -> MQTT_CLIENT_PASSWORD
        ENV_STAGING -> MQTT_CLIENT_PASSWORD
        ENV_UAT -> ""
        ENV_DEV -> MQTT_CLIENT_PASSWORD
        else -> ""
    }

    /**
     * Only PROD uses the online image host; every other env shares the staging one.
     */
    private fun resolveDefaultImageUrl(env: String): String = when (env) {
        ENV_PROD -> IMAGE_ONLINE_URL
        ENV_STAGING -> IMAGE_STAGING_URL
        ENV_DEV -> IMAGE_STAGING_URL
        else -> IMAGE_STAGING_URL
    }

    /**
     * Picks by exact string equality with COUNTRY_DUV, so callers pass a code normalized the same
     * way, as defaultBaseUrl and dialogConfig do.
     */
    private fun resolveCountryBaseUrl(
        countryCode: String,
        domesticBaseUrl: String,
        abroadBaseUrl: String,
    ): String = if (countryCode == COUNTRY_DUV) {
        domesticBaseUrl
    } else {
        abroadBaseUrl
    }

    /**
     * Example: "\"dev-eu\"" loses its quotes, is uppercased to "DEV-EU" and becomes "DEV_EU". This
     * lets quoted or lower-case build values match the ENV_* constants.
     */
    private fun normalizeBuildConfigValue(value: String): String =
        value.replace("\"", "").trim().uppercase().replace('-', '_')
}
