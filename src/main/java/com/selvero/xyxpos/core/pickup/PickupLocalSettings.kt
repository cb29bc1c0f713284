/*
 * Keeps per-shop pickup settings (KDS preferences, voice config and local screen config) in one
 * SharedPreferences file chosen by the current server base URL, and speaks pickup calls. Each load
 * and save runs on the IO dispatcher and captures a shop scope token first. Commits and in-memory
 * updates then happen inside ShopDataScope checks against that token. Keys embed the shop id, so
 * several shops share one file; clearShop removes one shop's keys and resets the cached voice and
 * runtime screen state.
 */
package com.selvero.xyxpos.core.pickup

import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PickupLocalSettings {
    /**
     * Written from IO coroutines and from clearShop, so Volatile makes the latest write visible to
     * readers on other threads.
     */
    @Volatile
    var voice: PickupScreenConfig = PickupScreenConfig()
        private set

    suspend fun loadKds(context: Context): PickupKdsPreferences = withContext(Dispatchers.IO) {
        val scope = ShopDataScope.captureToken()
        val stored = preferences(context).getString("kds:${scope.shopId}", null)
        try {
            // A missing key yields default preferences; a parse failure is logged with the raw
            // text and rethrown.
            stored?.let(PickupJson::kdsPreferences) ?: PickupKdsPreferences()
        } catch (error: Exception) {
            // Cancellation passes through without being logged as a parse failure.
            if (error is CancellationException) throw error
            CoreLogger.e("KdsPickupSettings", "本机叫号偏好解析失败 token=$scope raw=$stored", error)
            throw error
        }.also {
            // Checked after parsing, so a result read under a shop that has since changed is not
            // returned as valid.
            ShopDataScope.requireUnchanged(scope)
        }
    }

    suspend fun saveKds(context: Context, value: PickupKdsPreferences) = withContext(Dispatchers.IO) {
        val scope = ShopDataScope.captureToken()
        val preferences = preferences(context)
        // Serialization runs before the scope check, so only the commit happens inside it.
        val raw = JSON.toJSONString(value)
        ShopDataScope.withUnchanged(scope) {
            // commit() writes synchronously and returns false on failure, which check turns into
            // an IllegalStateException with this message.
            check(preferences.edit().putString("kds:${scope.shopId}", raw).commit()) {
                "KDS_PICKUP_SETTINGS_SAVE_FAILED"
            }
        }
        // Makes the function return Unit instead of the block's result.
        Unit
    }

    // One preference file per server base URL.
    private fun preferences(context: Context): SharedPreferences =
        CorePreferenceStorage.preferences(context, "pickup_local_${CoreNetwork.currentBaseUrl().hashCode()}")

    suspend fun loadVoice(context: Context, forKds: Boolean = false): PickupScreenConfig = withContext(Dispatchers.IO) {
        val scope = ShopDataScope.captureToken()
        val preferences = preferences(context)
        // If forKds is set and only "voice:7" is stored with voice=true, the result has voice=true
        // and the current app language name.
        val config = preferences.getString(voiceKey(scope.shopId, forKds), null)?.let(PickupJson::screen) ?: if (forKds) {
            val screenVoice = preferences.getString(voiceKey(scope.shopId, false), null)?.let(PickupJson::screen)
            PickupScreenConfig(
                voice = screenVoice?.voice == true,
                language = LanguageManager.getCurrentLanguage(context).name,
            )
        } else {
            PickupScreenConfig()
        }
        // The KDS config is also cached in the shared voice field.
        ShopDataScope.withUnchanged(scope) { voice = config }
        config
    }

    suspend fun saveVoice(
        context: Context,
        value: PickupScreenConfig,
        forKds: Boolean = false,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken(),
    ) = withContext(Dispatchers.IO) {
        // The default token is captured at call time, so a caller can pass an earlier token and
        // have the save rejected after a shop switch.
        ShopDataScope.withUnchanged(expectedShopToken) {
            val saved = preferences(context).edit()
                .putString(voiceKey(expectedShopToken.shopId, forKds), JSON.toJSONString(value))
                .commit()
            check(saved)
            voice = value
        }
    }

    private fun voiceKey(shopId: Long, forKds: Boolean) =
        if (forKds) "kdsVoice:$shopId" else "voice:$shopId"

    suspend fun loadScreen(context: Context, sn: String) = withContext(Dispatchers.IO) {
        val scope = ShopDataScope.captureToken()
        // Snapshot taken before the disk read, for the comparison below.
        val current = PickupRuntime.localScreen.value
        val value = preferences(context).getString("screen:${scope.shopId}:$sn", null)
            ?.let(PickupJson::localScreen)
        // A stored record must belong to this shop and serial; null means nothing is stored.
        require(value == null || value.shopId == scope.shopId && value.sn == sn)
        ShopDataScope.withUnchanged(scope) {
            // Publishes only if no other update changed the runtime screen during the read, so an
            // older stored value cannot replace a newer one.
            if (PickupRuntime.localScreen.value == current) PickupRuntime.screenConfigured(value)
        }
    }

    suspend fun saveScreen(context: Context, value: PickupLocalScreen) = withContext(Dispatchers.IO) {
        val scope = ShopDataScope.captureToken()
        // The value must belong to the current shop, and its serial must match its config's
        // serial.
        require(value.shopId == scope.shopId && value.sn == value.config.sn)
        // Skips the disk write when the runtime already holds an identical screen.
        if (PickupRuntime.localScreen.value == value) return@withContext
        ShopDataScope.withUnchanged(scope) {
            val saved = preferences(context).edit()
                .putString("screen:${scope.shopId}:${value.sn}", JSON.toJSONString(value))
                .commit()
            check(saved)
            PickupRuntime.screenConfigured(value)
        }
    }

    fun clearShop(context: Context, shopId: Long) {
        val preferences = preferences(context)
        val editor = preferences.edit()
        // The colon in the prefix keeps shop 1 from matching keys such as "screen:12:…".
        preferences.all.keys.filter {
            it == voiceKey(shopId, false) || it == voiceKey(shopId, true) ||
                it == "kds:$shopId" || it.startsWith("screen:$shopId:")
        }.forEach(editor::remove)
        check(editor.commit())
        voice = PickupScreenConfig()
        PickupRuntime.screenConfigured(null)
        PickupRuntime.publish(PickupSnapshot())
    }

    fun speak(
        context: Context,
        call: PickupCall,
        config: PickupScreenConfig,
        current: () -> Boolean,
    ) {
        // Without a current shop, nothing is spoken.
        val scope = ShopDataScope.captureTokenOrNull() ?: return
        if (!config.voice || !PickupPolicy.canPlay(call, scope.shopId, System.currentTimeMillis())) return
        // A language name that matches no AppLanguage entry means no speech.
        val language = AppLanguage.entries.firstOrNull { it.name == config.language } ?: return
        // The last two lambdas let the speech manager re-check the play policy, that the shop is
        // unchanged, and the caller's current() condition.
        AruzeSpeechManager.speakPickup(
            PickupCallText.sentence(context, language, call.displayNumber),
            language,
            scope,
            call.times,
            { PickupPolicy.canPlay(call, scope.shopId, System.currentTimeMillis()) },
            { scope == ShopDataScope.captureTokenOrNull() && current() },
        )
    }
}
