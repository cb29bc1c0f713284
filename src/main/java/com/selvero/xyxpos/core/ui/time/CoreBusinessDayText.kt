/*
 * Shows the shop's current business day as Compose state, refreshed at each whole minute while the
 * screen is at least STARTED. A shop token is kept only if it matches the current binding
 * generation, and the shop time zone is used only when the shop info belongs to that token's shop.
 * A keyed effect waits for the database, reloads shop info, then combines cached business-time
 * snapshots with a minute clock and formats each pair. The token is rechecked before every write.
 */
package com.selvero.xyxpos.core.ui.time

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRepository
import com.selvero.xyxpos.core.data.businesstime.formatShopBusinessDay
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow

@Composable
fun rememberShopBusinessDayText(
    pattern: String,
    locale: Locale = Locale.getDefault(),
): String? {
    val bindingGeneration by ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle()
    val shopInfo by ShopInfoManager.shopInfoState.collectAsStateWithLifecycle()
    // A token from an older generation becomes null here, so the effect returns at once and the
    // text stays null.
    val token = ShopDataScope.captureTokenOrNull()?.takeIf { it.generation == bindingGeneration }
    val timeZoneId = shopInfo
        ?.takeIf { token != null && it.id == token.shopId }
        ?.timeZone
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // These keys reset the state to null whenever the token, zone, pattern or locale changes, so
    // text from the previous shop or format is not returned.
    val text = remember(token, timeZoneId, pattern, locale) {
        mutableStateOf<String?>(null)
    }

    CoreLaunchedEffect(
        token,
        timeZoneId,
        pattern,
        locale,
        lifecycle,
    ) {
        val scopedToken = token ?: return@CoreLaunchedEffect
        // Collection stops below STARTED and restarts on return, which repeats the load and emits
        // the current time again.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            try {
                withContext(Dispatchers.IO) {
                    CoreDatabaseManager.awaitInitialized()
                    ShopDataScope.requireUnchanged(scopedToken)
                    ShopInfoManager.loadShopInfo()
                    ShopDataScope.requireUnchanged(scopedToken)
                }
                // 立即发出当前时间，之后在每个整分钟再次发出
                val minuteClock = flow {
                    while (currentCoroutineContext().isActive) {
                        val now = System.currentTimeMillis()
                        emit(now)
                        // Waits until the next whole minute. At now = 125_000 ms, floorMod gives
                        // 5_000, so the delay is 55_000 ms and the next emission lands at 180_000.
                        delay(60_000L - Math.floorMod(now, 60_000L))
                    }
                }
                combine(
                    ShopBusinessTimeRepository.observeCached(scopedToken),
                    minuteClock,
                ) { snapshot, now ->
                    formatShopBusinessDay(
                        snapshot = snapshot,
                        shopId = scopedToken.shopId,
                        shopTimeZoneId = timeZoneId,
                        nowMillis = now,
                        pattern = pattern,
                        locale = locale,
                    )
                }.collectIsolated { value ->
                    ShopDataScope.requireUnchanged(scopedToken)
                    text.value = value
                }
            } catch (throwable: CancellationException) {
                // Rethrown so that cancellation from a lifecycle or key change is not logged or
                // shown as a failure.
                throw throwable
            } catch (throwable: Exception) {
                // 读取或格式化失败时只隐藏展示结果
                text.value = null
                CoreLogger.e(
                    TAG_BUSINESS_DAY_DISPLAY,
                    "营业日展示读取失败 token=$scopedToken timeZone=$timeZoneId",
                    throwable,
                )
            }
        }
    }

    // Null until the first formatted value arrives, and again after any failure.
    return text.value
}

private const val TAG_BUSINESS_DAY_DISPLAY = "BusinessDayDisplay"
