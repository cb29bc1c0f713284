/*
 * Shows a read-only dialog of surcharge, tax and payment method settings, loaded from
 * SelfTariffConfigRepository. SelfTariffConfigDialog owns the state and keeps a reload counter,
 * which a settlement-config-changed listener increments. Each counter value restarts a load: it
 * first raises the loading flag, then replaces the whole state with the repository result, or
 * marks the load as failed. SelfTariffConfigDialogContent has no side effects and picks a spinner,
 * a try-again message or a lazy list. tariffGroup fills that list with a title per group and then
 * either an empty card or one SelfTariffEntryRow per entry.
 */
package com.selvero.xyxpos.selforder.ui

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfTariffConfigUiState
import com.selvero.xyxpos.selforder.bean.SelfTariffEntryUiState
import com.selvero.xyxpos.selforder.data.SelfTariffConfigRepository

import java.util.concurrent.CancellationException

/**
 * Used only as the tag for the load-failure log line.
 */
private const val TAG = "SelfTariffConfig"

/**
 * 自助资费配置弹窗
 *
 * 展示附加费、税费和支付方式配置。
 */
@Composable
fun SelfTariffConfigDialog(
    onDismiss: () -> Unit,
) {
    // remember keeps one repository for the dialog's lifetime in composition, and it also keys the
    // DisposableEffect below, so the listener is registered once per repository.
    val repository = remember { SelfTariffConfigRepository() }
    val scope = rememberCoroutineScope()
    // Starts at 0 on first composition, and each settlement config change notification adds one.
    // The effect keyed on it reruns for every new value, so 0 is the initial load and 1, 2, … are
    // reloads.
    var reloadToken by remember { mutableIntStateOf(0) }
    var state by remember { mutableStateOf(SelfTariffConfigUiState()) }

    DisposableEffect(repository) {
        // The listener only bumps the counter through the composition scope and never loads by
        // itself. The same lambda object must go to both register and unregister, so it is held in
        // one val.
        val listener: () -> Unit = { scope.launchIsolated { reloadToken++ } }
        OrderSyncBridge.registerSettlementConfigChangedListener(listener)
        // Unregistering when the dialog leaves composition stops the bridge from launching into a
        // scope that is gone.
        onDispose { OrderSyncBridge.unregisterSettlementConfigChangedListener(listener) }
    }

    // Only the initial load waits one frame before starting; reloads start immediately.
    CoreLaunchedEffect(reloadToken) {
        // 首次进入先等待一帧再开始加载。
        if (reloadToken == 0) withFrameNanos { }
        // copy keeps the previous lists and only resets the flags, so a reload after a failure
        // clears loadFailed and shows the spinner.
        state = state.copy(loading = true, loadFailed = false)
        try {
            // On success the returned object replaces the whole state, so the flags shown
            // afterwards are whatever load() returns.
            state = repository.load()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a restarted or disposed effect is not logged or
            // shown as a failed load.
            throw e
        } catch (e: Throwable) {
            CoreLogger.e(TAG, "自助资费配置加载失败", e)
            // Every other error is logged and turns into the try-again screen, while the
            // previously loaded lists stay in state.
            state = state.copy(loading = false, loadFailed = true)
        }
    }

    SelfTariffConfigDialogContent(
        state = state,
        onDismiss = onDismiss,
    )
}

// 无副作用的展示层。
@Composable
internal fun SelfTariffConfigDialogContent(
    state: SelfTariffConfigUiState,
    onDismiss: () -> Unit,
) {
    // Portrait gets a wider and taller frame (0.92 × 0.78) and a compact header. Every other
    // orientation uses 0.80 × 0.72.
    val isVertical = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
    // The titles are resolved here because tariffGroup runs in LazyListScope, which is not a
    // composable context, so it cannot call stringResource.
    val additionalFeeTitle = stringResource(CoreR.string.core_ui_extra_fee)
    val taxFeeTitle = stringResource(CoreR.string.core_common_tax)
    val paymentMethodTitle = stringResource(CoreR.string.core_common_payment_method)
    SelfSettingDialogFrame(
        onDismiss = onDismiss,
        widthFraction = if (isVertical) 0.92f else 0.80f,
        heightFraction = if (isVertical) 0.78f else 0.72f,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            SelfSettingDialogHeader(
                title = stringResource(R.string.self_tariff_configuration),
                compact = isVertical,
            ) {
                CoreDialogCloseButton(onClick = onDismiss)
            }
            when {
                // loading is checked before loadFailed, so if both are true the spinner wins; the
                // list shows only when neither is set.
                state.loading -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = SelfSettingAccentColor)
                    }
                }

                state.loadFailed -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = stringResource(R.string.self_please_try_again_later),
                            color = SelfSettingSecondaryTextColor,
                            fontSize = 16.ssp,
                        )
                    }
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.sdp),
                        verticalArrangement = Arrangement.spacedBy(10.sdp),
                    ) {
                        // The fixed spacer keys and the per-group key prefixes keep every item key
                        // in this list distinct.
                        item(key = "tariff_top_space") {
                            Spacer(modifier = Modifier.height(8.sdp))
                        }
                        tariffGroup("additional_fee", additionalFeeTitle, state.additionalFees)
                        tariffGroup("tax_fee", taxFeeTitle, state.taxFees)
                        tariffGroup("payment_method", paymentMethodTitle, state.paymentMethods)
                        item(key = "tariff_bottom_space") {
                            Spacer(modifier = Modifier.height(8.sdp))
                        }
                    }
                }
            }
        }
    }
}

// 把一组资费展开为 LazyColumn 的标题项和条目项。
private fun LazyListScope.tariffGroup(
    keyPrefix: String,
    title: String,
    entries: List<SelfTariffEntryUiState>,
) {
    // Title key is the prefix plus "_title", for example "tax_fee_title".
    item(key = "${keyPrefix}_title", contentType = "tariff_title") {
        Text(
            text = title,
            modifier = Modifier.padding(top = 8.sdp, bottom = 2.sdp),
            color = SelfSettingTextColor,
            fontSize = 15.ssp,
            fontWeight = FontWeight.Bold,
        )
    }
    // An empty group still shows its title, plus one placeholder card. The return stops any entry
    // items from being added.
    if (entries.isEmpty()) {
        item(key = "${keyPrefix}_empty", contentType = "tariff_empty") {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.sdp),
                color = Color(0xFFEEF8F5),
            ) {
                Text(
                    text = stringResource(R.string.self_tariff_empty),
                    modifier = Modifier.padding(horizontal = 14.sdp, vertical = 14.sdp),
                    color = SelfSettingSecondaryTextColor,
                    fontSize = 13.ssp,
                )
            }
        }
        return
    }
    // Entry key is prefix plus id, for example "tax_fee_7", so ids only need to be unique within
    // one group; a repeated id inside a group would produce a duplicate key, which LazyColumn does
    // not allow.
    items(
        items = entries,
        key = { "${keyPrefix}_${it.id}" },
        contentType = { "tariff_entry" },
    ) { entry ->
        SelfTariffEntryRow(entry)
    }
}

/**
 * The weighted name takes all the width the status label leaves free, and a blank name shows as
 * "--". Enabled entries show the core enabled string in green; disabled ones show self_closed in
 * the secondary text color.
 */
@Composable
private fun SelfTariffEntryRow(entry: SelfTariffEntryUiState) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.sdp),
        color = Color(0xFFF8F8F8),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.sdp, vertical = 12.sdp),
            horizontalArrangement = Arrangement.spacedBy(12.sdp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = entry.name.ifBlank { "--" },
                modifier = Modifier.weight(1f),
                color = SelfSettingTextColor,
                fontSize = 14.ssp,
            )
            Text(
                text = stringResource(
                    if (entry.enabled) CoreR.string.core_common_enabled else R.string.self_closed
                ),
                color = if (entry.enabled) Color(0xFF16A34A) else SelfSettingSecondaryTextColor,
                fontSize = 12.ssp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Renders the stateful dialog itself rather than the content with a fixed state, so the preview
 * also builds a repository, registers the listener and runs a load.
 */
@Preview(showBackground = true, heightDp = 1700)
@Composable
private fun SelfTariffConfigDialogPreview() {
    OrderSystemTheme(designWidthDp = 430f) {
        SelfTariffConfigDialog(onDismiss = {})
    }
}
