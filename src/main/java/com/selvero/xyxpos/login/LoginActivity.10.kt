package com.selvero.xyxpos.login

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.time.rememberShopBusinessDayText
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.login.bean.LoginLaunchDestination
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import kotlinx.coroutines.delay
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException

class LoginActivity : BaseActivity() {
    companion object

    @Composable
    fun SettingsFloatingButton(
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
    ) {
        // One string serves as both the click label and the image description.
        val settingsText = stringResource(com.selvero.xyxpos.corebase.R.string.core_base_settings)
        Box(
            modifier = modifier
                .size(sdpAtLeast(52, 48f))
                .clickable(
                    onClick = onClick,
                    role = Role.Button,
                    onClickLabel = settingsText,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(com.selvero.xyxpos.core.R.drawable.core_login_settings),
                contentDescription = settingsText,
                modifier = Modifier.size(sdpAtLeast(52, 36f)),
            )
        }
    }

    @Composable
    fun rememberCurrentTimeText(): String {
        val timeText = remember {
            mutableStateOf(nowTimeText())
        }
        // Refresh the displayed clock once per second.
        CoreLaunchedEffect(Unit) {
            while (true) {
                timeText.value = nowTimeText()
                delay(1000L)
            }
        }
        return timeText.value
    }

    @Composable
    fun rememberBusinessDateText(): String {
        // Shown when there is no business day text.
        val fallbackText = "--"
        return rememberShopBusinessDayText(
            pattern = "dd MMM",
            locale = Locale.ENGLISH,
        ) ?: fallbackText
    }

    fun nowTimeText(): String {
        // Formatted with the shop time helper, not the device default.
        return CoreTimeManager.formatShopDateTime(System.currentTimeMillis(), "HH:mm")
    }

    fun resolveCurrentDeviceTypeText(context: Context): String {
        val localConfigStore = SyncLocalConfigStore(context.applicationContext)
        if (!localConfigStore.hasSavedConfig()) {
            return context.getString(com.selvero.xyxpos.core.R.string.core_common_unassigned)
        }
        // This is only reached with a saved config, so the default display name goes to load
        // rather than to the unassigned text.
        return localConfigStore.load(DeviceIdentifierUtils.defaultDeviceDisplayName()).deviceType.toFooterDisplayText(context)
    }

    private fun SyncDeviceType.toFooterDisplayText(context: Context): String {
        return when (this) {
            SyncDeviceType.POS -> {
                context.getString(com.selvero.xyxpos.core.R.string.core_common_cashier_pos)
            }

            // SUB_DEVICE shows as the kitchen display, matching its KDS_HOME launch destination.
            SyncDeviceType.SUB_DEVICE -> {
                context.getString(com.selvero.xyxpos.core.R.string.core_common_kitchen_kds)
            }

            SyncDeviceType.WAITER -> {
                context.getString(com.selvero.xyxpos.core.R.string.core_common_server_app)
            }

            SyncDeviceType.SELF_ORDER -> {
                context.getString(com.selvero.xyxpos.core.R.string.core_common_self_order_kiosk)
            }

            SyncDeviceType.AD_DISPLAY -> {
                context.getString(com.selvero.xyxpos.core.R.string.core_common_digital_signage)
            }

            SyncDeviceType.DINING_QUEUE -> {
                context.getString(com.selvero.xyxpos.core.R.string.device_purpose_dining_queue)
            }
        }
    }

    fun resolveDeviceIpv4Address(): String {
        // First non-loopback address without ':' (i.e. IPv4); failures other than cancellation fall back to "--".
        val ipv4Address = try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .flatMap { networkInterface -> Collections.list(networkInterface.inetAddresses) }
                .firstOrNull { address ->
                    !address.isLoopbackAddress && address.hostAddress?.contains(':') == false
                }
                ?.hostAddress
        } catch (e: CancellationException) {
            // Rethrow cancellation so the caller's coroutine still stops. Without this, the
            // Throwable catch below would swallow it.
            throw e
        } catch (_: Throwable) {
            null
        }
        // A missing or blank address and any caught failure all show as "--".
        return ipv4Address
            .orEmpty()
            .ifBlank { "--" }
    }

    private fun openMenuActivity(): Boolean {
        // Returns whether the router started the destination.
        return startedLoginDestination(
            JumpCenter.dispatchWithoutAnimation(
                context = this,
                uri = RouterConfig.menuActivityUri(),
                extras = postLoginDestinationBundle(),
            ),
        )
    }

    /**
     * Unlike the other destinations, this one uses dispatch, not dispatchWithoutAnimation, and
     * does not get the post-login flag.
     */
    private fun openDeviceAssignmentActivity(): Boolean {
        return startedLoginDestination(
                JumpCenter.dispatch(
                    context = this,
                    uri = RouterConfig.deviceAssignmentActivityUri(),
                    extras = Bundle().apply {
                        // This plain string key must match the literal the device assignment
                        // screen reads.
                        putBoolean("extra_auto_dispatch_after_apply", true)
                    },
                ),
            )
    }

    private fun openKdsActivity(): Boolean {
        return startedLoginDestination(
            JumpCenter.dispatchWithoutAnimation(
                context = this,
                uri = RouterConfig.kdsMainActivityUri(),
                extras = postLoginDestinationBundle(),
            ),
        )
    }

    private fun openSelfOrderActivity(): Boolean {
        return startedLoginDestination(
            JumpCenter.dispatchWithoutAnimation(
                context = this,
                uri = RouterConfig.selfOrderChooseActivityUri(),
                extras = postLoginDestinationBundle(),
            ),
        )
    }

    private fun postLoginDestinationBundle(): Bundle {
        return Bundle().apply {
            // Every post-login destination gets this flag. The key must match the literal the
            // receiver reads.
            putBoolean("com.selvero.xyxpos.core.app.EXTRA_POST_LOGIN_DESTINATION", true)
        }
    }

    internal fun resolveLaunchDestination(): LoginLaunchDestination {
        val applicationContext = applicationContext
        val localConfigStore = SyncLocalConfigStore(applicationContext)
        val hasSavedConfig = localConfigStore.hasSavedConfig()
        // resolveCurrentDeviceTypeText builds its own store and reads the config again. With no
        // saved config it logs the unassigned text.
        CoreLogger.i(
            "LoginActivity",
            "device_launch_resolve hasSavedConfig=$hasSavedConfig prefsName=sync_local_device_config deviceType=${resolveCurrentDeviceTypeText(this)}",
        )
        // Without a saved config the result is always DEVICE_ASSIGNMENT. The device type is never
        // consulted.
        if (!hasSavedConfig) {
            CoreLogger.w(
                "LoginActivity",
                "device_launch_resolve result=DEVICE_ASSIGNMENT reason=no_saved_config " +
                    "SyncLocalConfig 中缺少设备用途或 display_name。" +
                    "激活流程应在登录前通过 applyLocalConfig 写入设备配置。",
            )
            return LoginLaunchDestination.DEVICE_ASSIGNMENT
        }
        val defaultDisplayName = DeviceIdentifierUtils.defaultDeviceDisplayName()
        // The default name goes to load and is logged next to config.displayName, so the two can
        // be compared in the log.
        val config = localConfigStore.load(defaultDisplayName)
        CoreLogger.i(
            "LoginActivity",
            "device_launch_resolve configLoaded=true sn=${config.sn} displayName=${config.displayName} " +
                "deviceType=${config.deviceType.name} channelType=${config.channelType.name} " +
                "defaultDisplayName=$defaultDisplayName",
        )
        // This when is exhaustive over SyncDeviceType, so adding a type breaks compilation here
        // and in toFooterDisplayText until both map it.
        val destination = when (config.deviceType) {
            SyncDeviceType.POS -> LoginLaunchDestination.POS_HOME
            SyncDeviceType.SUB_DEVICE -> LoginLaunchDestination.KDS_HOME
            SyncDeviceType.WAITER -> LoginLaunchDestination.WAITER_HOME
            SyncDeviceType.SELF_ORDER -> LoginLaunchDestination.SELF_ORDER_HOME
            SyncDeviceType.AD_DISPLAY -> LoginLaunchDestination.AD_HOME
            SyncDeviceType.DINING_QUEUE -> LoginLaunchDestination.DINING_QUEUE_HOME
        }
        CoreLogger.i(
            "LoginActivity",
            "device_launch_resolve result=$destination deviceType=${config.deviceType.name} source=sync_config",
        )
        return destination
    }

}
