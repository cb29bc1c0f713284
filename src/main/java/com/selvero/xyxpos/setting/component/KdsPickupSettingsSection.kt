/*
 * Renders the kitchen display pickup-call settings section and writes each change either to
 * on-device preferences through PickupLocalSettings or to the shop-wide snapshot through the
 * nullable save functions on PickupRuntime. Per-shop UI state is remembered under the shop binding
 * generation, so a rebind clears it and the launched effect reloads local preferences, voice
 * config and the runtime snapshot. Every row click and picker confirmation goes through run, which
 * allows one action at a time and re-checks the bound shop token before acting. Rows are derived
 * on each composition from the local preferences and from the snapshot, which is only used when it
 * belongs to the bound shop and is connected.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupKdsPreferences
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.authorization.authorizedSuspendingAction
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.pickup.PickupScreenSettingsDialog
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.SettingRowUiState
import com.selvero.xyxpos.setting.dialog.KdsPickupSelectionDialog
import java.util.concurrent.CancellationException

@Suppress("DEPRECATION")
@Composable
fun KdsPickupSettingsSection() {
    val context = LocalContext.current
    val tenantGeneration by ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle()
    val boundToken = ShopDataScope.captureTokenOrNull()
    val snapshot by PickupRuntime.snapshot.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Every remember below is keyed on tenantGeneration, so a new shop binding resets these values
    // to null or false until the effect reloads them.
    var local by remember(tenantGeneration) { mutableStateOf<PickupKdsPreferences?>(null) }
    var localVoice by remember(tenantGeneration) { mutableStateOf<PickupScreenConfig?>(null) }
    var busy by remember(tenantGeneration) { mutableStateOf(false) }
    var picker by remember(tenantGeneration) { mutableStateOf<KdsPickupPicker?>(null) }
    var showScreenDialog by remember(tenantGeneration) { mutableStateOf(false) }
    var localLoadFailed by remember(tenantGeneration) { mutableStateOf(false) }
    // Runs the wrapped block directly; remember without a key keeps one instance across
    // recompositions.
    val authorize: suspend (suspend () -> Unit) -> Unit = remember { { it() } }
    // run sends every action through this wrapper, using the settings permission key and the token
    // captured in this composition.
    val authorized = authorizedSuspendingAction("pos_settings_kds", boundToken, authorize)
    // key 跟随 tenantGeneration：门店绑定变化后重新读取本机设置并刷新叫号数据。
    CoreLaunchedEffect(tenantGeneration) {
        // 先等待一帧，再读取本机设置并刷新。
        withFrameNanos {}
        // Each load has its own try, so a failed preference read does not skip the voice read or
        // the runtime refresh. Any failure only sets localLoadFailed, which switches the loading
        // hint to the failure text.
        try { local = PickupLocalSettings.loadKds(context) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { localLoadFailed = true; CoreLogger.e("KdsPickupSettings", "本机叫号偏好读取失败 token=$boundToken", e) }
        try { localVoice = PickupLocalSettings.loadVoice(context, true) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { localLoadFailed = true; CoreLogger.e("KdsPickupSettings", "本机叫号语音读取失败 token=$boundToken", e) }
        // When refresh is null, nothing is called and no error is recorded.
        try { PickupRuntime.refresh?.invoke() }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { localLoadFailed = true; CoreLogger.e("KdsPickupSettings", "叫号设置读取失败 token=$boundToken", e) }
    }

    // 同一时间只执行一个设置操作；失败时仅在门店未切换时提示。
    fun run(action: suspend () -> Unit) {
        // A click while another action runs, or while no shop token is bound, is dropped without
        // feedback.
        if (busy || boundToken == null) return
        // busy is set before launching, so a second click in the same frame hits the guard above.
        busy = true
        scope.launchIsolated {
            try {
                authorized {
                    // The token is checked again when the action runs. If the shop changed in the
                    // meantime, the action is skipped silently.
                    if (ShopDataScope.captureTokenOrNull() == boundToken) action()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CoreLogger.e("KdsPickupSettings", "叫号设置失败 token=$boundToken local=$local snapshot=$snapshot", e)
                // An error shown after a shop switch would refer to the old shop, so the notice is
                // only shown while the token is unchanged.
                if (ShopDataScope.captureTokenOrNull() == boundToken) CoreProminentNoticeManager.showError(context.getString(CoreR.string.pickup_failed))
            } finally {
                busy = false
            }
        }.invokeOnCompletion { busy = false }
    }

    // 未选择屏幕时先打开屏幕选择。
    fun updateScreens(selected: List<PickupScreenConfig>, change: (PickupScreenConfig) -> PickupScreenConfig) {
        // Saving an empty list would change nothing, so the screen picker is opened instead.
        if (selected.isEmpty()) {
            picker = KdsPickupPicker.SCREENS
            return
        }
        run {
            // A null saveScreens throws IllegalArgumentException, which run logs and reports as a
            // failure notice.
            val saveScreens = requireNotNull(PickupRuntime.saveScreens)
            saveScreens(selected.map(change))
        }
    }

    // The click handlers use this read of local from the composition that created them.
    val localPrefs = local
    // 快照不属于当前门店或未连接时不显示。
    val data = snapshot.takeUnless { boundToken == null || it.shopId != boundToken.shopId || !it.connected }
    // autoCall is true only for a non-null rule other than "NO_CALL". For example, "ORDER_READY"
    // gives true, while null or "NO_CALL" gives false.
    val autoCall = data?.rules?.autoCallRule.let { it != null && it != "NO_CALL" }
    val voice = local?.manualEnabled == true
    val screens = data?.screens.orEmpty()
    val selectedSns = local?.screenSns.orEmpty()
    // Saved serial numbers that are missing from the snapshot are dropped. The order follows the
    // snapshot's screen list.
    val selectedScreens = screens.filter { it.sn in selectedSns }
    val screenMixed = selectedScreens.isNotEmpty() && selectedScreens.all { it.enabled }
    val controlsEnabled = local != null && !busy
    val loadingHint = stringResource(if (localLoadFailed) R.string.setting_local_settings_load_failed else R.string.setting_reading_data)
    val rulesReady = data?.rulesAvailable == true
    Column(
        modifier = Modifier.fillMaxWidth().testTag("kds-pickup-settings"),
        verticalArrangement = Arrangement.spacedBy(sdp(24)),
        horizontalAlignment = Alignment.Start
    ) {
        Text(stringResource(CoreR.string.pickup_call_settings), color = Color(0xFF6B7280), fontSize = ssp(28))
        SettingListRowItem(
            SettingRowUiState(
                title = stringResource(CoreR.string.pickup_manual_call),
                subtitle = local?.let { stringResource(CoreR.string.pickup_manual_call_description) } ?: loadingHint,
                enabled = controlsEnabled,
                switchChecked = local?.manualEnabled
            ),
            Modifier.testTag("kds-pickup-manual"),
            onClick = {
                run {
                    // The new value is the inverse of the switch as rendered. State is updated
                    // only after saveKds returns, so a failed save leaves the switch unchanged.
                    val updated = requireNotNull(localPrefs).copy(manualEnabled = !voice)
                    PickupLocalSettings.saveKds(context, updated)
                    local = updated
                }
            }
        )
        SettingListRowItem(
            SettingRowUiState(
                title = stringResource(CoreR.string.pickup_auto_call),
                subtitle = if (rulesReady) stringResource(CoreR.string.pickup_auto_call_description) else loadingHint,
                enabled = !busy && rulesReady,
                switchChecked = if (rulesReady) autoCall else null
            ),
            Modifier.testTag("kds-pickup-auto"),
            onClick = {
                run {
                    // Turning auto call on always picks "ORDER_READY". DISH_READY can only be
                    // chosen afterwards through the rule picker.
                    val rule = if (autoCall) "NO_CALL" else "ORDER_READY"
                    requireNotNull(PickupRuntime.saveAutoCallRule)(rule)
                }
            }
        )
        // Any rule other than "DISH_READY" is labelled as order ready.
        if (autoCall) SettingListRowItem(SettingRowUiState(title = stringResource(CoreR.string.pickup_auto_call_rule), valueText = stringResource(if (data?.rules?.autoCallRule == "DISH_READY") CoreR.string.pickup_auto_dish_ready else CoreR.string.pickup_auto_order_ready), showChevron = true, enabled = controlsEnabled), onClick = { picker = KdsPickupPicker.RULE })
        // The voice and screen rows appear only while manual call or auto call is on.
        if (voice || autoCall) {
            // The switch stays disabled until the local voice config has loaded.
            SettingListRowItem(SettingRowUiState(title = stringResource(CoreR.string.pickup_local_voice_call), enabled = controlsEnabled && localVoice != null, switchChecked = localVoice?.voice == true), onClick = {
                run {
                    val current = requireNotNull(localVoice)
                    val updated = current.copy(voice = !current.voice)
                    PickupLocalSettings.saveVoice(context, updated)
                    localVoice = updated
                }
            })
            if (localVoice?.voice == true) {
                // If the stored language matches no supported language name, the row shows no
                // value text.
                SettingListRowItem(SettingRowUiState(title = stringResource(CoreR.string.pickup_voice_settings), valueText = AppLanguage.supportedLanguages.firstOrNull { it.name == localVoice?.language }?.let { stringResource(it.nativeLabelResId) }, showChevron = true, enabled = controlsEnabled), Modifier.testTag("kds-pickup-local-language"), onClick = { picker = KdsPickupPicker.LOCAL_VOICE_LANGUAGE })
            }
            // When no screen is selected, no switch state is passed and the subtitle asks the user
            // to select screens first.
            SettingListRowItem(SettingRowUiState(title = stringResource(CoreR.string.pickup_smart_screen), subtitle = if (selectedScreens.isEmpty()) stringResource(CoreR.string.pickup_select_first) else null, enabled = controlsEnabled && data != null, switchChecked = if (selectedScreens.isEmpty()) null else screenMixed), onClick = {
                updateScreens(selectedScreens) { it.copy(enabled = !screenMixed) }
            })
            if (screenMixed) {
                // This is true only if every selected screen has voice on. The toggle then writes
                // the opposite value to all of them, so mixed voice settings become uniformly on.
                val voiceMixed = selectedScreens.all { it.voice }
                SettingListRowItem(SettingRowUiState(title = stringResource(CoreR.string.pickup_smart_screen_voice), enabled = controlsEnabled, switchChecked = voiceMixed), onClick = {
                    updateScreens(selectedScreens) { it.copy(voice = !voiceMixed) }
                })
                // A single shared code is resolved against AppLanguage.entries. For example,
                // ["en","en"] shows that language's label, while ["en","fr"] or an unknown code
                // shows the mixed text.
                val languageValue = selectedScreens.map { it.language }.distinct().singleOrNull()?.let { code -> AppLanguage.entries.firstOrNull { it.name == code } }?.let { stringResource(it.nativeLabelResId) } ?: stringResource(CoreR.string.pickup_mixed)
                SettingListRowItem(SettingRowUiState(title = stringResource(CoreR.string.pickup_screen_language), valueText = languageValue, showChevron = true, enabled = controlsEnabled), onClick = { picker = KdsPickupPicker.LANGUAGE })
                // Names are joined with the default ", " separator, and a blank name falls back to
                // the serial number.
                SettingListRowItem(SettingRowUiState(title = stringResource(CoreR.string.pickup_cds_selection), valueText = selectedScreens.joinToString { it.name.ifBlank { it.sn } }, showChevron = true, enabled = controlsEnabled), onClick = { picker = KdsPickupPicker.SCREENS })
                SettingListRowItem(SettingRowUiState(title = stringResource(CoreR.string.pickup_screen_settings), showChevron = true, enabled = controlsEnabled), onClick = { showScreenDialog = true })
            }
        }
    }
    picker?.let { kind ->
        val options = when (kind) {
            KdsPickupPicker.RULE -> listOf("ORDER_READY" to context.getString(CoreR.string.pickup_auto_order_ready), "DISH_READY" to context.getString(CoreR.string.pickup_auto_dish_ready))
            KdsPickupPicker.LANGUAGE, KdsPickupPicker.LOCAL_VOICE_LANGUAGE -> AppLanguage.supportedLanguages.map { it.name to context.getString(it.nativeLabelResId) }
            // Screens are keyed by serial number, which is what the SCREENS branch saves as
            // screenSns.
            KdsPickupPicker.SCREENS -> screens.map { it.sn to "${it.name.ifBlank { it.sn }} · ${it.sn}" }
        }
        val selected = when (kind) {
            KdsPickupPicker.RULE -> setOfNotNull(data?.rules?.autoCallRule)
            // The screen language picker only pre-selects a value when all selected screens share
            // one language.
            KdsPickupPicker.LANGUAGE -> selectedScreens.map { it.language }.distinct().singleOrNull()?.let { setOf(it) }.orEmpty()
            KdsPickupPicker.LOCAL_VOICE_LANGUAGE -> setOfNotNull(localVoice?.language)
            KdsPickupPicker.SCREENS -> selectedScreens.map { it.sn }.toSet()
        }
        KdsPickupSelectionDialog(
            title = context.getString(when(kind) { KdsPickupPicker.RULE -> CoreR.string.pickup_auto_call_rule; KdsPickupPicker.LANGUAGE -> CoreR.string.pickup_screen_language; KdsPickupPicker.LOCAL_VOICE_LANGUAGE -> CoreR.string.pickup_voice_settings; KdsPickupPicker.SCREENS -> CoreR.string.pickup_cds_selection }),
            options = options,
            initial = selected,
            multiple = kind == KdsPickupPicker.SCREENS,
            disabled = busy,
            onConfirm = { values ->
                run {
                    when (kind) {
                        KdsPickupPicker.RULE -> requireNotNull(PickupRuntime.saveAutoCallRule)(values.single())
                        KdsPickupPicker.LANGUAGE -> requireNotNull(PickupRuntime.saveScreens)(selectedScreens.map { it.copy(language = values.single()) })
                        KdsPickupPicker.LOCAL_VOICE_LANGUAGE -> {
                            val updated = requireNotNull(localVoice).copy(language = values.single())
                            PickupLocalSettings.saveVoice(context, updated)
                            localVoice = updated
                        }
                        KdsPickupPicker.SCREENS -> {
                            val updated = requireNotNull(localPrefs).copy(screenSns = values)
                            PickupLocalSettings.saveKds(context, updated)
                            local = updated
                        }
                    }
                    // This runs only when the branch above succeeds. A failure or a skipped
                    // shop-token check leaves the picker open.
                    picker = null
                }
            },
            onDismiss = { if (!busy) picker = null }
        )
    }
    // This dialog saves through its own authorized action rather than run, so the busy flag and
    // the token re-check in run do not apply to it.
    if (showScreenDialog) PickupScreenSettingsDialog(
        initial = screens,
        onDismiss = { showScreenDialog = false },
        onSaved = { showScreenDialog = false },
        save = authorizedSuspendingAction("pos_settings_kds", boundToken) { list: List<PickupScreenConfig> ->
            val saveScreens = requireNotNull(PickupRuntime.saveScreens)
            // The dialog's screen list is saved as given, replacing the shop-side screen
            // configuration through the runtime.
            saveScreens(list)
        }
    )
}
