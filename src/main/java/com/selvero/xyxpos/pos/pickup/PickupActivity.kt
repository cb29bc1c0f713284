/*
 * Shows the pickup order queue, with tabs for waiting and collected orders, a search box, a dialog
 * for scanning self-pay QR codes, a confirmation step before each pickup action, and voice and
 * screen settings behind staff authorization. The activity keeps the raw snapshot in `source` and
 * the filter choices in `collected` and `query`. `mapPage` and `mapScan` turn these into UI rows
 * on a background dispatcher and write them back into Compose state. A confirmed action goes
 * through `submit`, which uses a per-order lock and a reusable command from `intents`, and then
 * runs `PickupActivitySubmitJob`. Any failure is reported through `fail`.
 */
package com.selvero.xyxpos.pos.pickup

import android.os.Bundle
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.input.SelfPayOrderQrParseResult
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupAction
import com.selvero.xyxpos.core.pickup.PickupCommand
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupManualCallPolicy
import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.pickup.PickupSnapshot
import com.selvero.xyxpos.core.pickup.getDisplayNumber
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveFlowRow
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.authorization.authorizedOperationEntry
import com.selvero.xyxpos.core.ui.authorization.authorizedSuspendingAction
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperationContent
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.pickup.PickupConfirmDialog
import com.selvero.xyxpos.core.ui.pickup.PickupScreenSettingsDialog
import com.selvero.xyxpos.core.ui.pickup.PickupVoiceDialog
import com.selvero.xyxpos.core.ui.topbar.PosTopBarHomeButton
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class PickupActivity : BasePosActivity() {

    /**
     * Both entries use the same "pos_settings_pickup" operation key, but they are separate
     * objects, one for the voice dialog and one for the screen dialog.
     */
    private val voiceSettingsAuthorization = authorizedActions.newOperation("pos_settings_pickup")
    private val screenSettingsAuthorization = authorizedActions.newOperation("pos_settings_pickup")

    /**
     * The state `PickupScreen` renders. It is only ever replaced with a copy, in `mapPage` and in
     * `submit`.
     */
    internal var page by mutableStateOf(PickupPageState())
    private var collected by mutableStateOf(false)
    private var input by mutableStateOf("")
    /**
     * This is not Compose state, so typing does not re-filter the list. It takes the value of
     * `input` only when the search is submitted.
     */
    private var query = ""
    private var voice by mutableStateOf(PickupScreenConfig())
    /**
     * When not null, this holds the shop token captured as the voice dialog was opened, and it
     * keeps that dialog open.
     */
    private var voiceDialogShop by mutableStateOf<ShopDataScopeToken?>(null)
    private var screenDialogShop by mutableStateOf<ShopDataScopeToken?>(null)
    internal var scanDialog by mutableStateOf(false)
    private var scanInput by mutableStateOf("")
    private var scanRows by mutableStateOf<List<PickupOrderUiState>>(emptyList())
    /**
     * The order and action waiting for confirmation. When it is not null, `PageContent` shows the
     * confirm dialog.
     */
    private var confirmation by mutableStateOf<Pair<PickupOrder, PickupAction>?>(null)
    internal var source by mutableStateOf(PickupSnapshot())
    /**
     * Keyed by order id and action. Because `getOrPut` returns the stored command, a retry of the
     * same action on the same order resends the same UUID.
     */
    internal val intents = mutableMapOf<Pair<Long, PickupAction>, PickupCommand>()
    // 按订单独立锁：同一订单同时只允许一个提交。
    internal val submitting = mutableSetOf<Long>()

    override val topBarSearchVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Voice settings load only after the first frame is drawn.
        lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            voice = PickupLocalSettings.loadVoice(this@PickupActivity)
            // The block restarts each time the activity reaches STARTED and is cancelled when it
            // falls below that state.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                PickupOnCreateCoroutine(this@PickupActivity).invoke(this)
            }
        }
    }

    /**
     * These keep the latest mapping jobs so that each new request can cancel the previous one.
     */
    private var mapping: Job? = null
    private var scanMapping: Job? = null

    internal fun mapPage() {
        // Cancelling stops a slower, older job from overwriting a newer page. For example, tapping
        // collected and then waiting quickly leaves only the waiting result. The three values are
        // read here, on the main thread, before the background work starts.
        mapping?.cancel()
        val value = source
        val showCollected = collected
        val filter = query
        mapping = lifecycleScope.launchIsolated {
            // A single timestamp is shared by row building and `page.now`, so timeout display
            // stays consistent within one mapping.
            val now = System.currentTimeMillis()
            val rows = withContext(Dispatchers.Default) {
                PageOrderRowsLoader(value, showCollected, filter, now).invoke(this)
            }
            page = page.copy(
                orders = rows,
                connected = value.connected,
                loading = false,
                collected = showCollected,
                query = filter,
                now = now,
                timeoutMinutes = value.rules.orderTimeoutMinutes
            )
        }
    }

    @Composable
    override fun TopBarLeadingContent() {
        val portrait = isPortraitWindow()
        // In portrait the tab labels get a minimum height. In landscape no height modifier is
        // added.
        val textHeight = if (portrait) Modifier.heightIn(min = 44.sdpAtLeast(44f)).wrapContentHeight() else Modifier
        CoreAdaptiveFlowRow(
            horizontalArrangement = Arrangement.spacedBy(24.sdp()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PosTopBarHomeButton(onClick = ::finish)
            val waitingText = stringResource(R.string.pickup_waiting)
            Text(
                waitingText,
                modifier = Modifier.clickable {
                    // Switching tabs re-maps at once, using the current `source` and `query`.
                    collected = false
                    mapPage()
                }.then(textHeight),
                color = if (!collected) Color.White else Color.White.copy(alpha = 0.7f),
                fontSize = if (!collected) 42.ssp() else 32.ssp(),
                lineHeight = 54.ssp()
            )
            val collectedText = stringResource(R.string.pickup_collected)
            Text(
                collectedText,
                modifier = Modifier.clickable {
                    collected = true
                    mapPage()
                }.then(textHeight),
                color = if (collected) Color.White else Color.White.copy(alpha = 0.7f),
                fontSize = (if (collected) 42 else 32).ssp(),
                lineHeight = 54.ssp()
            )
            PickupTopBarAction(
                if (voice.voice) R.drawable.pickup_voice_on else R.drawable.pickup_voice_off,
                stringResource(R.string.pickup_voice_settings),
                onClick = authorizedOperationEntry(voiceSettingsAuthorization) {
                    // The token is captured inside the authorized entry callback, so the dialog
                    // opens only after authorization succeeds.
                    voiceDialogShop = ShopDataScope.captureTokenOrNull()
                }
            )
            PickupTopBarAction(
                if (source.screens.any { it.enabled }) R.drawable.pickup_display_on else R.drawable.pickup_display_off,
                stringResource(R.string.pickup_screen_settings),
                onClick = authorizedOperationEntry(screenSettingsAuthorization) {
                    screenDialogShop = ShopDataScope.captureTokenOrNull()
                }
            )
        }
    }

    @Composable
    override fun PageContent() {
        // A tap on an order that is still in `submitting` does not open a confirmation.
        PickupScreen(page, input, { input = it }, { query = input; mapPage() }, {
            order, action ->
            if (order.orderId !in submitting) confirmation = order to action
        }, ::refreshQueue, { openScan("") })
        // Each change to the scan text re-runs the lookup. Choosing an action closes the scan
        // dialog before the confirmation is set.
        if (scanDialog) PickupScanDialog(scanRows, scanInput, { scanInput = it; mapScan() }, {
            order, action -> closeScan(); confirmation = order to action
        }, ::closeScan, ::refreshQueue)
        confirmation?.let { (order, action) ->
            val displayNumber = order.getDisplayNumber()
            PickupConfirmDialog(displayNumber, action, {
                // The confirmation is cleared before `submit`, so the dialog closes even when
                // `submit` returns early because of the lock.
                confirmation = null
                submit(order, action)
            }, { confirmation = null })
        }
        // Settings dialogs stay open only while the shop they were opened for is still current.
        val dataToken = if (voiceDialogShop != null || screenDialogShop != null) {
            // The token is captured fresh on each recomposition. If the current shop changes while
            // a dialog is open, the tokens stop matching, so the dialog is hidden even though its
            // shop field is still set.
            ShopDataScope.captureTokenOrNull()
        } else {
            null
        }
        if (dataToken != null && voiceDialogShop == dataToken) CoreAuthorizedOperationContent(voiceSettingsAuthorization) {
            PickupVoiceDialog(
                initial = voice,
                onSaved = {
                    voice = it
                    voiceDialogShop = null
                },
                onDismiss = {
                    voiceDialogShop = null
                },
                save = authorizedSuspendingAction("pos_settings_pickup", dataToken, SaveVoiceConfigAction(this@PickupActivity, dataToken))
            )
        }
        // Keying on the shop id throws away the dialog's internal state whenever the snapshot's
        // shop changes.
        if (dataToken != null && screenDialogShop == dataToken) key(source.shopId) { CoreAuthorizedOperationContent(screenSettingsAuthorization) {
            PickupScreenSettingsDialog(
                initial = source.screens,
                onDismiss = {
                    screenDialogShop = null
                },
                onSaved = {
                    screenDialogShop = null
                },
                save = authorizedSuspendingAction("pos_settings_pickup", dataToken, SaveScreensAction(dataToken))
            )
        } }
    }

    private fun openScan(raw: String) {
        scanInput = raw
        // Old rows are cleared first, so results from a previous scan never appear for a new
        // input.
        scanRows = emptyList()
        scanDialog = true
        mapScan()
    }

    internal fun closeScan() {
        scanDialog = false
        // Cancelling keeps a pending lookup from filling `scanRows` again after the dialog has
        // closed.
        scanMapping?.cancel()
        scanRows = emptyList()
    }

    internal fun mapScan() {
        scanMapping?.cancel()
        // The orders and raw text are captured before launching, so the background search works on
        // a fixed pair of values.
        val value = source.orders
        val raw = scanInput
        scanMapping = lifecycleScope.launchIsolated {
            scanRows = withContext(Dispatchers.Default) {
                ScanOrderFinder(value, raw).invoke(this)
            }
        }
    }

    internal fun refreshQueue() {
        lifecycleScope.launchIsolated {
            try {
                // Rules are reloaded before the queue refresh. If either hook is missing,
                // `requireNotNull` throws `IllegalArgumentException`, which goes to `fail` like
                // any other error.
                requireNotNull(PickupRuntime.reloadRules).invoke()
                requireNotNull(PickupRuntime.refresh).invoke()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is not reported as a pickup failure.
                throw error
            } catch (error: Exception) {
                fail(error)
            }
        }
    }

    override fun handleSelfPayOrderQrResult(result: SelfPayOrderQrParseResult) {
        // A valid QR opens the scan dialog with the order id prefixed, and the lookup then runs on
        // that text. Any result that is neither valid nor invalid is ignored.
        when (result) {
            is SelfPayOrderQrParseResult.Valid -> openScan("Self-PayByPos-${result.orderId}")
            is SelfPayOrderQrParseResult.Invalid -> CoreProminentNoticeManager.showError(getString(R.string.pickup_scan_missing))
            else -> Unit
        }
    }

    private fun submit(order: PickupOrder, action: PickupAction) {
        // `add` returns false when the order is already submitting, which drops duplicate
        // submissions.
        if (!submitting.add(order.orderId)) return
        val session = PosStaffSession.peekCurrentLoginSession()
        val key = order.orderId to action
        // Without a login session, the staff id and name are sent as empty strings.
        val command = intents.getOrPut(key) { PickupCommand(UUID.randomUUID().toString(), order.orderId, action, session?.staffId?.toString().orEmpty(), session?.staffName.orEmpty()) }
        // A copy of the lock set is stored, so the page state does not share the mutable set.
        page = page.copy( busyOrders = submitting.toSet())
        // The lock is released when the job completes, whether it succeeds, fails or is cancelled.
        lifecycleScope.launchIsolated { PickupActivitySubmitJob(command, this@PickupActivity, key, action, order).execute() }.invokeOnCompletion { submitting.remove(order.orderId) }
    }

    internal fun fail(error: Exception) {
        CoreLogger.e("PickupPage", "取餐操作失败，保留原命令供重试 intents=$intents", error)
        // A cooldown takes priority. If the policy finds a seconds value in the message, only the
        // cooldown notice is shown.
        val cooldown = PickupManualCallPolicy.failureSeconds(error.message)
        if (cooldown != null) {
            CoreProminentNoticeManager.showError(getString(R.string.pickup_call_cooldown, cooldown))
            return
        }
        // Codes are matched as substrings of the message. "PICKUP_NOT_READY" is checked first, and
        // a null message falls through to the generic failure text.
        val code = error.message.orEmpty()
        val message = when {
            "PICKUP_NOT_READY" in code -> R.string.pickup_not_ready
            "PICKUP_MASTER" in code -> R.string.pickup_master_required
            else -> R.string.pickup_failed
        }
        CoreProminentNoticeManager.showError(getString(message))
    }
}
