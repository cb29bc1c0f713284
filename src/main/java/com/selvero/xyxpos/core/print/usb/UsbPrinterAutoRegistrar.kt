/*
 * Registers default print tasks for USB printers attached to this device, tied to the current shop
 * binding. start registers a hot-plug receiver and a role-published listener once, and every
 * trigger goes through requestRegistration, which waits for the first frame and then runs
 * registerConnected on an IO scope whose SupervisorJob keeps one failed pass from cancelling
 * others. registerConnected snapshots the shop token and runtime device, then for each discovered
 * printer requests permission, saves a default config, or queues a manual setup request. validate
 * runs before each side effect so a pass stops once its coroutine is cancelled or the shop or
 * runtime identity changes.
 */
package com.selvero.xyxpos.core.print.usb

import android.content.Context
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge
import com.selvero.xyxpos.core.device.CoreLocalDeviceRuntimeInfo
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object UsbPrinterAutoRegistrar {
    private const val TAG = "UsbPrinterAutoRegistrar"
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("UsbPrinterAutoRegistrar")
    )
    private val started = AtomicBoolean(false)

    fun start(context: Context) {
        val appContext = context.applicationContext
        // compareAndSet lets only one caller register the receiver and listener, but the
        // registration request at the end runs on every start call.
        if (started.compareAndSet(false, true)) {
            try {
                ContextCompat.registerReceiver(
                    appContext,
                    UsbPrinterHotPlugReceiver(),
                    IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED).apply {
                        addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                    },
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
            } catch (e: Exception) {
                // Resetting the flag lets a later start retry; the return also skips the listener
                // and the immediate registration pass.
                started.set(false)
                CoreLogger.e(TAG, "USB热插拔监听注册失败，下次启动可重试", e)
                return
            }
            // Each published local role triggers a fresh registration pass.
            OrderSyncBridge.registerLocalRolePublishedListener {
                requestRegistration(appContext)
            }
        }
        requestRegistration(appContext)
    }

    fun requestRegistration(context: Context) {
        val appContext = context.applicationContext
        // The token is captured before launching, so the pass is bound to the shop scope current
        // at request time; with no token the coroutine exits at once.
        val token = ShopDataScope.captureTokenOrNull()
        scope.launchIsolated {
            if (token == null) return@launchIsolated
            CoreFirstFrameGate.awaitFirstFrame()
            registerConnected(appContext, token)
        }
    }

    /** 为当前已连接的 USB 打印机登记默认任务，并在需要时请求权限。按 shopId 隔离，广告机和服务端设备跳过。*/
    suspend fun registerConnected(
        context: Context,
        token: ShopDataScopeToken? = ShopDataScope.captureTokenOrNull()
    ) = withContext(Dispatchers.IO) {
        if (token == null) return@withContext
        CoreDatabaseManager.awaitInitialized()
        val runtime = CoreDeviceRuntimeBridge.peekLocalRuntimeDevice()
        // Skips the pass when the runtime device belongs to another shop or to a different binding
        // generation than the token.
        if (runtime == null || runtime.shopId != token.shopId ||
            runtime.bindingGeneration != token.generation) return@withContext
        val deviceType = BackendDeviceType.fromValue(runtime.deviceTypeCode) ?: return@withContext
        if (deviceType == BackendDeviceType.AD || deviceType == BackendDeviceType.SERVER) return@withContext
        // The coroutine context is captured so ensureCurrent can check cancellation from the
        // non-suspending lambda given to saveUsbDefaults.
        val currentRuntime = currentCoroutineContext()
        fun ensureCurrent() = validate(currentRuntime, token, runtime)
        // This first check is outside runCatching, so a failure here propagates to the caller
        // instead of being logged.
        ensureCurrent()
        val coordinator = CorePrintCoordinatorStore.get()
        // Configs are read once, so configs saved earlier in the loop are not visible to later
        // devices.
        val configs = coordinator.getDevices()
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
        UsbPrinterDiscovery.discoverAutoConfigurable(context.applicationContext).forEach { device ->
            runCatching {
                ensureCurrent()
                val existingDefault = configs.firstOrNull { (it.connection as? PrinterConnectionConfig.Usb)
                    ?.let { usb -> usb.vendorId == device.vendorId && usb.productId == device.productId } == true }
                // singleOrNull gives null when two attached devices share a vendor and product id,
                // which suppresses both the permission request and the setup request.
                val usbDevice = usbManager?.deviceList?.values?.singleOrNull {
                    it.vendorId == device.vendorId && it.productId == device.productId
                }
                // Permission is requested for unknown printers and enabled configs, never for a
                // disabled config.
                if ((existingDefault == null || existingDefault.enabled) && usbDevice != null) {
                    UsbPrinterPermissionRequests.request(context.applicationContext, usbDevice, token)
                }
                // When no default can be created, an existing auto-assigned config for the same
                // vendor and product id is reused and retagged with this device's type.
                val defaultConfig = UsbPrinterDefaults.create(device, deviceType) ?: configs.firstOrNull {
                    val usb = it.connection as? PrinterConnectionConfig.Usb
                    usb != null && usb.vendorId == device.vendorId &&
                        usb.productId == device.productId && it.autoAssignedDeviceType != null
                }?.copy(autoAssignedDeviceType = deviceType.value)
                if (defaultConfig == null) {
                    CoreLogger.i(TAG, "USB默认任务未分配，输出类型不明确或本机用途不适用 type=$deviceType device=$device")
                    // A setup request is queued only for a printer with no config, a unique
                    // attached match, an unidentifiable output type, and no pending permission
                    // request.
                    if (existingDefault == null && usbDevice != null &&
                        UsbPrinterIdentification.outputType(
                            device.productName,
                            device.manufacturerName,
                            device.ieee1284DeviceId
                        ) == PrinterOutputType.UNKNOWN &&
                        !UsbPrinterPermissionRequests.isAwaiting(usbDevice, token)
                    ) {
                        ensureCurrent()
                        ShopDataScope.withUnchanged(token) {
                            UsbPrinterSetupRequests.queue.offer(
                                UsbPrinterSetupRequest(token, usbDevice.deviceName, usbDevice.deviceId, device, deviceType)
                            )
                        }
                    }
                } else if (coordinator.saveUsbDefaults(defaultConfig) { ensureCurrent() }) {
                    CoreLogger.i(TAG, "USB默认任务已保存 type=$deviceType device=$device config=$defaultConfig")
                }
                // Marks the vendor and product pair as configured in the setup queue.
                if (defaultConfig != null || existingDefault != null) {
                    UsbPrinterSetupRequests.queue.configured(device.vendorId, device.productId)
                }
            }.onFailure {
                // Cancellation and non-Exception throwables stop the loop; other exceptions,
                // including failed validate checks, are logged and the next device is tried.
                if (it is CancellationException || it !is Exception) throw it
                CoreLogger.e(TAG, "USB默认任务登记失败 type=$deviceType device=$device", it)
            }
        }
    }

    private fun validate(
        execution: CoroutineContext,
        token: ShopDataScopeToken,
        runtime: CoreLocalDeviceRuntimeInfo
    ) {
        execution.ensureActive()
        ShopDataScope.requireUnchanged(token)
        val current = CoreDeviceRuntimeBridge.peekLocalRuntimeDevice()
        // Besides shop and generation, the serial number and device type code must still match the
        // snapshot taken at the start of the pass.
        check(
            current != null &&
                current.shopId == runtime.shopId &&
                current.bindingGeneration == runtime.bindingGeneration &&
                current.sn == runtime.sn &&
                current.deviceTypeCode == runtime.deviceTypeCode
        ) { "USB_DEFAULTS_RUNTIME_CHANGED expected=$runtime current=$current" }
    }
}
