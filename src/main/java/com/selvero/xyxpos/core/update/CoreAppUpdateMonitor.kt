/*
 * Starts the background logic that decides when to run an app update check, at most once per
 * process. start sets up the install confirmation authority with a shop-scoped context and a
 * revalidator that rejects an install if the host role or master version changed after pinning.
 * The authority is refreshed on role publication, on shop binding changes and on every trigger.
 * After the first startup frame, start sets up host recovery and a per-minute clock receiver. It
 * also merges network, role, master link, versions, binding generation and revisions into one
 * deduplicated trigger stream. Host devices check with a prompt, non-host devices with a connected
 * master check silently, and a busy engine or an unhandled check keeps one pending retry.
 */
package com.selvero.xyxpos.core.update

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 应用升级监听器。
 *
 * 在网络、角色、门店变化以及整点时段到来时触发升级检查。
 */
object CoreAppUpdateMonitor {
    /**
     * Guards start so that listeners, collectors and the clock receiver are registered once.
     */
    private val started = AtomicBoolean(false)
    /**
     * Each new value makes the trigger combine run again and re-read the source identity. The
     * value itself is never copied into the trigger.
     */
    private val roleRevision = MutableStateFlow(0L)
    /**
     * Gives strictly increasing values, so every role publication changes roleRevision even if it
     * repeats.
     */
    private val roleSequence = AtomicLong()
    /**
     * SupervisorJob stops one failing child from cancelling its siblings. Uncaught failures go to
     * the shared handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            CoreCoroutineFailures.handler("CoreAppUpdate"),
    )

    /** 启动升级监听；重复调用只生效一次。 */
    fun start(application: Application) {
        // compareAndSet lets only the first caller through. Later or concurrent calls return at
        // once.
        if (!started.compareAndSet(false, true)) return
        // context yields the update scope for the current shop token, or null when no token is
        // captured.
        CoreAppInstallConfirmationAuthority.initialize(
            application = application,
            context = {
                ShopDataScope.captureTokenOrNull()?.let { token ->
                    appUpdateScope(
                        shopId = token.shopId,
                        environment = "PROD",
                        country = "OUV",
                    )
                }
            },
            revalidator = { pinnedHost, pinnedVersion ->
                val currentHost = OrderSyncBridge.localHostState.value ?: return@initialize null
                if (currentHost != pinnedHost) {
                    // When the host role is still unknown, the revalidator returns null. When the
                    // role has flipped since it was pinned, the install is refused.
                    throw IllegalStateException("APP_UPDATE_INSTALL_ROLE_CHANGED")
                }
                if (!pinnedHost &&
                    CoreMasterConnection.state.value.masterVersion != pinnedVersion
                ) {
                    // A non-host install is also refused when the master version differs from the
                    // pinned one.
                    throw IllegalStateException("APP_UPDATE_INSTALL_MASTER_VERSION_CHANGED")
                }
                CoreAppUpdateManager.sourceProvider?.invoke(pinnedHost)
            },
        )
        // Each published role bumps the revision and refreshes the authority on the main thread.
        OrderSyncBridge.registerLocalRolePublishedListener {
            roleRevision.value = roleSequence.incrementAndGet()
            scope.launchIsolated(Dispatchers.Main) {
                CoreAppInstallConfirmationAuthority.refresh()
            }
        }
        scope.launchIsolated {
            // Every shop binding generation emission refreshes the authority on the main thread.
            ShopDataScope.bindingGenerationState.collectIsolated {
                withContext(Dispatchers.Main) {
                    CoreAppInstallConfirmationAuthority.refresh()
                }
            }
        }
        scope.launchIsolated {
            // Host recovery and the clock wait for the first startup frame.
            CoreFirstFrameGate.awaitStartupDestinationFrame()
            withContext(Dispatchers.Main) {
                // Both recheck and provider act only while this device is the host. recheck passes
                // skipRecovery when it calls check.
                CoreAppUpdateHostRecovery.initialize(
                    application = application,
                    recheck = {
                        if (OrderSyncBridge.localHostState.value == true) {
                            CoreAppUpdateManager.check(
                                context = application,
                                showPrompt = true,
                                skipRecovery = true,
                            )
                        }
                    },
                    provider = {
                        if (OrderSyncBridge.localHostState.value == true) {
                            CoreAppUpdateManager.sourceProvider?.invoke(true)
                        } else {
                            null
                        }
                    },
                )
            }
            // A registration failure is only logged and does not reach the scope handler.
            try {
                registerClock(application)
            } catch (e: Exception) {
                CoreLogger.e(TAG, "注册更新整点触发失败", e)
            }
        }
        // 首个页面帧稳定后，再汇总网络、角色、主机和门店状态并触发检查。
        scope.launchIsolated {
            CoreFirstFrameGate.awaitStartupDestinationFrame()
            // Holds the binding generation and source identity of the last host check that was
            // started. A second host check for the same pair is skipped.
            var lastHostIdentity: Pair<Long, Any?>? = null
            var latestTrigger: CoreAppUpdateTrigger? = null
            var hasPending = false
            val facts = combine(
                CoreConnectivityMonitor.state,
                OrderSyncBridge.localHostState,
                OrderSyncBridge.masterCommunicationConnectedState,
                CoreMasterConnection.state,
                ShopDataScope.bindingGenerationState,
            ) { network, host, masterConnected, masterState, generation ->
                CoreAppUpdateTrigger(
                    ownConnected = network.connected,
                    host = host,
                    masterConnected = masterConnected,
                    localVersion = masterState.localVersion,
                    masterVersion = masterState.masterVersion,
                    bindingGeneration = generation,
                )
            }
            // sourceIdentity is read when the trigger is built. distinctUntilChanged drops
            // triggers equal to the previous one.
            val triggers = combine(
                facts,
                roleRevision,
                CoreAppUpdateStartGate.revision,
            ) { trigger, _, revision ->
                trigger.copy(
                    sourceIdentity = CoreAppUpdateManager.peekSourceIdentity(),
                    startRevision = revision,
                )
            }.distinctUntilChanged()
            // Combining with workInProgress makes the collector run again when the engine goes
            // idle, so a held trigger can then proceed.
            triggers.combine(CoreAppUpdateEngine.workInProgress) { trigger, working ->
                trigger to working
            }.collectIsolated { (trigger, working) ->
                val host = trigger.host
                // 每次状态变化都先刷新安装确认授权。
                withContext(Dispatchers.Main) {
                    CoreAppInstallConfirmationAuthority.refresh()
                }
                val desiredIdentity =
                    trigger.bindingGeneration to trigger.sourceIdentity
                // 记录待办标记，忙时只保留一次追赶请求。
                if (trigger != latestTrigger) {
                    latestTrigger = trigger
                    hasPending = true
                }
                if (host == true) CoreAppUpdateHostRecovery.changed()
                // Leaving the host role clears the identity, so becoming host again always allows
                // a check.
                if (host != true) lastHostIdentity = null
                // A non-host device without a master link pauses the countdown and shows the
                // failed phase.
                if (host == false && trigger.masterConnected != true) {
                    withContext(Dispatchers.Main) {
                        CoreAppUpdateStartGate.pauseCountdown()
                        CoreAppUpdateProgress.phase(CoreAppUpdatePhase.FAILED)
                    }
                }
                // A busy engine or no new trigger ends this emission here. The pending flag is
                // kept for later.
                if (working || !hasPending) return@collectIsolated
                hasPending = false

                // The host checks only with its own network up and a new binding/source pair.
                if (host == true && trigger.ownConnected == true && lastHostIdentity != desiredIdentity) {
                    lastHostIdentity = desiredIdentity
                    val handled = withContext(Dispatchers.Main) {
                        CoreAppUpdateManager.check(
                            context = application,
                            showPrompt = true,
                        )
                    }
                    // If check returns false, the identity is reset and the request stays pending
                    // for the next emission.
                    if (!handled) {
                        hasPending = true
                        lastHostIdentity = null
                    }
                } else if (host == false && trigger.masterConnected == true) {
                    // A non-host device checks silently while it is connected to the master.
                    val handled = withContext(Dispatchers.Main) {
                        CoreAppUpdateManager.check(
                            context = application,
                            showPrompt = false,
                        )
                    }
                    // An unhandled check stays pending for the next emission.
                    if (!handled) hasPending = true
                }
            }
        }
    }

    private fun registerClock(context: Context) {
        val receiver = object : BroadcastReceiver() {
            // Last schedule slot that triggered a check. Each receiver instance keeps its own.
            private var lastAutoCheckSlot: String? = null

            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != Intent.ACTION_TIME_TICK) return
                val calendar = Calendar.getInstance()
                // A null slot means no scheduled check for this minute.
                val currentSlot = appUpdateScheduleSlot(calendar) ?: return
                // Ticks arrive each minute, so this allows only one check per slot.
                if (currentSlot == lastAutoCheckSlot) return
                lastAutoCheckSlot = currentSlot
                CoreAppUpdateManager.check(
                    context = context.applicationContext,
                    showPrompt = false,
                )
            }
        }
        // From Android 13, the receiver is registered as not exported, so other apps cannot send
        // to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                receiver,
                IntentFilter(Intent.ACTION_TIME_TICK),
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            context.registerReceiver(receiver, IntentFilter(Intent.ACTION_TIME_TICK))
        }
    }

    private const val TAG = "CoreAppUpdate"
}
