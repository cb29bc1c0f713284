/*
 * Builds the master-connection page on top of the shared activation screen. It collects the
 * connectivity, master-connection, local-host, device-directory and shop-binding flows, and
 * reloads a presentation state whenever any of them changes. Whether a master must still be chosen
 * drives both the title and the embedded panel. Both settings actions jump through the router with
 * a flag that asks the target to return to this screen.
 */
package com.selvero.xyxpos.ordersystem.device

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.device.CoreDeviceSettingsEntry
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.util.AppBuildInfoFormatter
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.activation.ActivationImportState
import com.selvero.xyxpos.ordersystem.activation.ActivationScreen
import com.selvero.xyxpos.ordersystem.activation.ActivationUiState
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun MasterConnectionScreen(
    isPos: Boolean,
    onSetNew: () -> Unit
) {
    val context = LocalContext.current
    val connectivityState by CoreConnectivityMonitor.state.collectAsStateWithLifecycle()
    // Shows "--" until the resolved build string arrives, and is produced again if the context
    // changes.
    val buildInfo by produceState(initialValue = "--", context) {
        // 先等待一帧，再在 IO 线程读取构建信息。
        withFrameNanos {}
        value = withContext(Dispatchers.IO) {
            AppBuildInfoFormatter.resolve(context)
        }
    }
    val masterConnectionState by CoreMasterConnection.state.collectAsStateWithLifecycle()
    val localHostState by OrderSyncBridge.localHostState.collectAsStateWithLifecycle()
    val directoryRevision by CoreDeviceDirectory.revision.collectAsStateWithLifecycle()
    val bindingGeneration by ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle()
    // 上下文、设备类型或绑定代次变化时重置展示状态。
    val presentationState = remember(context, bindingGeneration, isPos) {
        mutableStateOf(MasterConnectionUiState())
    }
    // The comparison with false means a null (not yet known) local-host state also hides
    // selection, and a version block always suppresses it whatever the loaded state says.
    val requiresMasterSelection = localHostState == false &&
        masterConnectionState.versionBlocked != true &&
        presentationState.value.requiresMasterSelection
    // Restarts whenever any of the six keys changes, so every new master-connection emission or
    // directory revision triggers a reload.
    CoreLaunchedEffect(
        context,
        isPos,
        masterConnectionState,
        localHostState,
        directoryRevision,
        bindingGeneration
    ) {
        try {
            // Non-POS devices and version-blocked connections skip loading, keeping the current
            // (possibly freshly reset) presentation state.
            if (isPos && masterConnectionState.versionBlocked != true) {
                val loaded = loadMasterConnectionUiState(context)
                // The loaded state is passed through advance on the current value instead of
                // simply replacing it.
                presentationState.value = presentationState.value.advance(loaded)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            CoreLogger.e("MasterConnectionScreen", "读取主机选择展示状态失败，保留当前页面", error)
        }
    }
    ActivationScreen(
        uiState = ActivationUiState(
            importState = ActivationImportState(
                title = stringResource(
                    masterConnectionTitle(
                        state = masterConnectionState,
                        isPos = isPos,
                        selectionRequired = requiresMasterSelection
                    )
                ),
                null
            )
        ),
        deviceSn = DeviceIdentifierUtils.cachedDeviceSn().ifBlank { "--" },
        buildInfo = buildInfo,
        networkConnected = connectivityState.connected == true,
        onRetry = {},
        onContinue = {},
        onOpenSettings = {
            JumpCenter.jump(
                context,
                RouterConfig.settingsHomeActivityUri(CoreDeviceSettingsEntry.isSelfService()),
                Bundle().apply {
                    // Tells the settings home page to come back to the calling screen when it
                    // finishes.
                    putBoolean("com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_RETURN_TO_CALLER", true)
                }
            )
        }
    ) {
        MasterConnectionPanel(
            state = masterConnectionState,
            isPos = isPos,
            selectionRequired = requiresMasterSelection,
            onSetNew = onSetNew,
            onConfirmLocalMaster = {
                JumpCenter.jump(
                    context,
                    RouterConfig.deviceSettingActivityUri(),
                    Bundle().apply {
                        putBoolean("com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_RETURN_TO_CALLER", true)
                        // The same settings screen is opened with an extra flag requesting
                        // confirmation of this device as the local master.
                        putBoolean("com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_CONFIRM_LOCAL_MASTER", true)
                    }
                )
            }
        )
    }
}

/**
 * The preview renders only the theme with no content inside it.
 */
@Preview
@Composable
private fun MasterConnectionPreview() {
    OrderSystemTheme {
    }
}
