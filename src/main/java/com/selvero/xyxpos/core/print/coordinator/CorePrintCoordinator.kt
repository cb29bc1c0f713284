/*
 * Coordinates printer configuration and print execution for the current shop. Configuration edits
 * read the whole device list from the repository, change it, write it back under this instance's
 * lock, and reset the circuit breaker of each touched device. The print methods build a
 * PrintRequest and hand a QueuedPrintTask to the background service, which later calls
 * executeQueuedPrintTask; that method checks the shop token and routes the task to one of three
 * paths: rule-based fan-out, a single named device, or replay of a stored pending task. On these
 * paths a pending record is written before the hardware runs and is removed when the print
 * succeeds.
 */
package com.selvero.xyxpos.core.print.coordinator

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.diagnosticOrNull
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.print.cashdrawer.FenraVelCashDrawerSupport
import com.selvero.xyxpos.core.print.execute.EscPosPrintExecutor
import com.selvero.xyxpos.core.print.execute.PrinterFailureCircuitBreaker
import com.selvero.xyxpos.core.print.execute.SelfReceptionPrintPreparation
import com.selvero.xyxpos.core.print.gateway.DefaultPrintGateway
import com.selvero.xyxpos.core.print.gateway.PrintGateway
import com.selvero.xyxpos.core.print.model.KdsPrintAction
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.PrinterRuntimeStatus
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.persistence.PendingPrintTaskStore
import com.selvero.xyxpos.core.print.persistence.QueuedPrintTask
import com.selvero.xyxpos.core.print.repository.PrinterConfigRepository
import com.selvero.xyxpos.core.print.repository.RoomPrinterConfigRepository
import com.selvero.xyxpos.core.print.request.HandoverPrintPayload
import com.selvero.xyxpos.core.print.request.OrderPrintPayload
import com.selvero.xyxpos.core.print.request.PrintRequest
import com.selvero.xyxpos.core.print.request.PrinterTestPrintPayload
import com.selvero.xyxpos.core.print.request.SelfPaidBillPrintPayload
import com.selvero.xyxpos.core.print.resolve.ResolvedPrinterTarget
import com.selvero.xyxpos.core.print.service.CorePrintBackgroundService
import com.selvero.xyxpos.core.print.usb.UsbPrinterDefaults
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.corebase.R
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

// 打印功能协调器
class CorePrintCoordinator(
    private val repository: PrinterConfigRepository = RoomPrinterConfigRepository(),
    private val gateway: PrintGateway = DefaultPrintGateway(),
    private val executor: EscPosPrintExecutor = EscPosPrintExecutor(),
) {
    // 防止重复打开钱箱
    private val cashDrawerOpening = AtomicBoolean(false)

    fun getDevices(): List<PrinterDeviceConfig> {
        return repository.getDevices()
    }

    /**
     * Replaces the whole device list and resets every breaker, because any device may have changed
     * or gone. The method is synchronized like the other edit methods, so it cannot run between
     * the read and the write of saveDevice.
     */
    @Synchronized
    fun replaceDevices(devices: List<PrinterDeviceConfig>) {
        repository.replaceDevices(devices)
        PrinterFailureCircuitBreaker.resetAll()
    }

    fun getRuntimeStatuses(): List<PrinterRuntimeStatus> {
        return repository.getRuntimeStatuses()
    }

    fun updateRuntimeStatus(status: PrinterRuntimeStatus) {
        repository.updateRuntimeStatus(status)
    }

    /**
     * Upserts by id. The stored list is keyed by id, the entry for device.id is overwritten or
     * added, and the result is sorted by id. For example, stored ids [3, 1] plus a device with id
     * 2 give [1, 2, 3], and saving id 3 again replaces that entry without a duplicate. Only the
     * saved device's breaker is reset.
     */
    @Synchronized
    fun saveDevice(
        device: PrinterDeviceConfig,
        validateOrigin: () -> Unit = {},
    ) {
        val updatedDevices =
            repository.getDevices()
                .associateBy { it.id }
                .toMutableMap()
                .apply {
                    this[device.id] = device.copy()
                }
                .values
                .sortedBy { it.id }
        repository.replaceDevicesValidated(updatedDevices, validateOrigin)
        PrinterFailureCircuitBreaker.reset(device.id)
    }

    /**
     * Changes only the enabled flag of the matching device. If no device has deviceId, the list is
     * written back unchanged and the breaker for that id is still reset.
     */
    @Synchronized
    fun updateDeviceEnabled(deviceId: Long, enabled: Boolean, validateOrigin: () -> Unit = {}) {
        val updatedDevices =
            repository.getDevices().map { device ->
                if (device.id == deviceId) {
                    device.copy(enabled = enabled)
                } else {
                    device
                }
            }
                .sortedBy { it.id }
        repository.replaceDevicesValidated(updatedDevices, validateOrigin)
        PrinterFailureCircuitBreaker.reset(deviceId)
    }

    /**
     * Removes the device from the configuration first, then runs validateOrigin again before
     * dropping its runtime statuses. If that second check throws, the configuration is already
     * written but the status rows remain.
     */
    @Synchronized
    fun removeDevice(deviceId: Long, validateOrigin: () -> Unit = {}) {
        repository.replaceDevicesValidated(
            repository.getDevices().filterNot { it.id == deviceId },
            validateOrigin,
        )
        validateOrigin()
        repository.replaceRuntimeStatuses(
            repository.getRuntimeStatuses().filterNot { it.printerId == deviceId },
        )
        PrinterFailureCircuitBreaker.reset(deviceId)
    }

    /**
     * Matches the request against a fresh read of the device list; the gateway decides which
     * printers each request reaches on the rule-based paths below.
     */
    fun resolveTargets(request: PrintRequest): List<ResolvedPrinterTarget> {
        return gateway.resolveTargets(request, repository.getDevices())
    }

    @Synchronized
    fun clear() {
        repository.clear()
        PrinterFailureCircuitBreaker.resetAll()
    }

    /**
     * Adds a USB printer only when no stored USB device has the same vendorId and productId. It
     * returns false for such a duplicate and true after saving. A candidate without a USB
     * connection throws before validateOrigin runs.
     */
    @Synchronized
    fun saveNewUsbDevice(
        candidate: PrinterDeviceConfig,
        validateOrigin: () -> Unit,
    ): Boolean {
        val usbConnection = candidate.connection as? PrinterConnectionConfig.Usb
            ?: throw IllegalStateException("USB_CONNECTION_REQUIRED")
        validateOrigin()
        // Duplicates are judged only by the vendor and product pair, so two units of the same USB
        // model count as the same printer.
        val duplicateExists = repository.getDevices().any { device ->
            val usb = device.connection as? PrinterConnectionConfig.Usb
            usb != null &&
                usb.vendorId == usbConnection.vendorId &&
                usb.productId == usbConnection.productId
        }
        if (duplicateExists) return false
        saveDevice(candidate, validateOrigin)
        return true
    }

    /**
     * Applies automatic USB defaults. With no device matching on vendor and product id, the
     * candidate is stored as it is. A matching device keeps its id and output type and gets its
     * type and bindings rebuilt from the candidate's type. It returns true only when something was
     * written.
     */
    @Synchronized
    fun saveUsbDefaults(
        candidate: PrinterDeviceConfig,
        validateOrigin: () -> Unit,
    ): Boolean {
        val candidateUsb = candidate.connection as? PrinterConnectionConfig.Usb
            ?: throw IllegalStateException("USB_DEFAULTS_CONNECTION_REQUIRED")
        val devices = repository.getDevices()
        validateOrigin()
        val existing = devices.firstOrNull { device ->
            val usb = device.connection as? PrinterConnectionConfig.Usb
            usb != null &&
                usb.vendorId == candidateUsb.vendorId &&
                usb.productId == candidateUsb.productId
        }
        // A matching device whose autoAssignedDeviceType is null is never changed here.
        if (existing != null && existing.autoAssignedDeviceType == null) return false
        val updatedExisting = existing?.let { current ->
            val type = requireNotNull(BackendDeviceType.fromValue(candidate.autoAssignedDeviceType))
            current.copy(
                autoAssignedDeviceType = type.value,
                bindings = UsbPrinterDefaults.bindings(
                    printerId = current.id,
                    type = type,
                    outputType = current.outputType,
                ),
            )
        }
        val updatedDevice = updatedExisting ?: candidate
        // When the rebuilt device equals the stored one, the method returns false without
        // rewriting the list or resetting the breaker.
        if (updatedDevice == existing) return false
        validateOrigin()
        // The entry with the same id is filtered out before the updated device is appended, and
        // the list is then sorted by id again.
        repository.replaceDevicesValidated(
            (devices.filterNot { it.id == updatedDevice.id } + updatedDevice).sortedBy { it.id },
            validateOrigin,
        )
        PrinterFailureCircuitBreaker.reset(updatedDevice.id)
        return true
    }

    /**
     * 校验店铺后把打印请求加入后台队列。
     */
    fun enqueuePrintRequest(
        request: PrintRequest,
        expectedShopId: Long = ShopDataScope.requireCurrentShopId(),
        expectedShopToken: ShopDataScopeToken? = null,
    ): Boolean {
        // With a token, require throws IllegalArgumentException if the token's shop differs from
        // expectedShopId; requireUnchanged then checks the token against the current shop. These
        // checks throw instead of returning false.
        expectedShopToken?.let { token ->
            require(token.shopId == expectedShopId) {
                "打印请求店铺参数与代际令牌不一致"
            }
            ShopDataScope.requireUnchanged(token)
        }
        // A blank ID is refused because it becomes the queue ID and the prefix of every pending
        // task ID for this request.
        if (request.requestId.isBlank()) {
            CoreLogger.w(TAG, "打印请求 ID 为空，无法加入后台队列")
            return false
        }
        val task = QueuedPrintTask(
            shopId = expectedShopId,
            queueId = request.requestId,
            request = request,
        )
        val enqueued = CorePrintBackgroundService.enqueue(
            task,
            expectedShopToken,
        )
        if (enqueued) {
            CoreLogger.i(
                TAG,
                "打印任务已入队 requestId=${request.requestId} " +
                    "doc=${request.documentType} scene=${request.sceneType} " +
                    "sourceId=${request.sourceId}",
            )
        } else {
            CoreLogger.w(
                TAG,
                "打印任务入队失败 requestId=${request.requestId} " +
                    "doc=${request.documentType} scene=${request.sceneType} " +
                    "sourceId=${request.sourceId}",
            )
        }
        return enqueued
    }

    /**
     * 执行后台队列中的打印任务；店铺已切换时不执行。
     */
    internal suspend fun executeQueuedPrintTask(task: QueuedPrintTask): Boolean {
        // Captures the shop token at execution time. A task queued for a different shop, or run
        // with no shop bound, returns false without printing or recording anything.
        val executionToken = ShopDataScope.captureTokenOrNull()
        if (executionToken == null || executionToken.shopId != task.shopId) {
            CoreLogger.w(
                TAG,
                "打印任务店铺已切换，停止执行 queueId=${task.queueId} shopId=${task.shopId}",
            )
            return false
        }
        val database = CoreDatabaseManager.database
        ShopDataScope.requirePublishedBinding(executionToken)
        val retryTaskId = task.retryTaskId
        // A task with a retryTaskId replays the stored pending task in place of the task's own
        // request.
        if (!retryTaskId.isNullOrBlank()) {
            return executePendingPrintTask(retryTaskId, database, executionToken)
        }
        // With no target device, a failed preparation is recorded under device id 0.
        val selfReceptionRequest = prepareSelfReceptionRequest(
            request = task.request,
            deviceId = task.targetDeviceId ?: 0L,
            database = database,
            token = executionToken,
        ) ?: return false
        // A task with a target device prints on that device alone and skips rule matching. Any
        // other task fans out to every matching printer.
        return if (task.targetDeviceId != null) {
            executeDevicePrintRequest(task.copy(request = selfReceptionRequest))
        } else {
            executePrintRequest(selfReceptionRequest)
        }
    }

    /**
     * Returns the prepared request, or null after a failure. Cancellation is rethrown so that
     * coroutine cancellation is not stored as a print failure. Any other exception is recorded as
     * an attempt plus a failure under this request's and device's pending ID, inside
     * ShopDataScope.withUnchanged with the same token.
     */
    private suspend fun prepareSelfReceptionRequest(
        request: PrintRequest,
        deviceId: Long,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ): PrintRequest? {
        // 读取失败只记录待补打任务，不向打印机发送。
        return try {
            SelfReceptionPrintPreparation.prepare(
                database = database,
                token = token,
                request = request,
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            val taskId = pendingTaskId(request.requestId, deviceId)
            CoreLogger.e(TAG, "前台付款预结凭证读取失败，未发送打印机 token=$token request=$request deviceId=$deviceId", error)
            ShopDataScope.withUnchanged(token) {
                PendingPrintTaskStore.markAttempt(taskId, request, deviceId)
                PendingPrintTaskStore.markFailure(taskId, error.message.orEmpty())
            }
            null
        }
    }

    /**
     * Prints one request on every matched target and returns true only if each target printed. For
     * each target the pending record is written before any output and removed on success, so an
     * interrupted print leaves a record that can be retried. An executor failure is caught by
     * runCatching and counts as false for that target without stopping the other targets.
     */
    private fun executePrintRequest(request: PrintRequest): Boolean {
        val targets = resolveTargets(request)
        // With no targets, a KDS request counts as success. Any other request is stored as a
        // failed pending task under device id 0 and the method returns false.
        if (targets.isEmpty()) {
            if (request.kdsPrintAction != null) {
                // KDS 请求没有匹配到打印机时视为成功。
                return true
            }
            val unmatchedTaskId = pendingTaskId(request.requestId, deviceId = 0L)
            // 没有匹配设备时也记录一条失败的待打任务。
            PendingPrintTaskStore.markAttempt(unmatchedTaskId, request, deviceId = 0L)
            PendingPrintTaskStore.markFailure(unmatchedTaskId, "未匹配到可用打印机")
            CoreLogger.w(
                TAG,
                "打印请求未命中任何设备: ${request.requestId} type=${request.documentType} scene=${request.sceneType}",
            )
            return false
        }
        // 同一个业务动作允许同时向多台打印机出单；任一硬件状态无法确认时都不能宣称整笔成功。
        val targetFailures = mutableListOf<Exception>()

        // mapNotNull drops each target whose bookkeeping threw outside runCatching, so
        // successStates can be shorter than targets.
        val successStates = targets.mapNotNull { target ->
            try {
                val deviceTaskId = pendingTaskId(request.requestId, target.device.id)
                // 进入硬件执行前先落盘。
                PendingPrintTaskStore.markAttempt(
                    taskId = deviceTaskId,
                    request = request,
                    deviceId = target.device.id,
                )
                CoreLogger.i(
                    TAG,
                    "向设备提交打印: requestId=${request.requestId} " +
                        "device=${target.device.name}(${target.device.id}) " +
                        "doc=${request.documentType} scene=${request.sceneType} copies=${target.copies}",
                )
                updateRuntimeStatusSafely(target.device.id, true)
                runCatching { executor.execute(target, request) }
                    .onSuccess {
                        PendingPrintTaskStore.remove(deviceTaskId)
                        updateRuntimeStatusSafely(target.device.id, false)
                    }
                    .onFailure { throwable ->
                        // 记录失败后不影响其它打印机继续打印。
                        updateRuntimeStatusSafely(target.device.id, false)
                        PendingPrintTaskStore.markFailure(
                            taskId = deviceTaskId,
                            error = throwable.message.orEmpty().ifBlank { "打印执行失败" },
                        )
                        CoreLogger.e(TAG, "打印执行失败: request=$request target=$target", throwable)
                    }
                    .isSuccess
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                targetFailures += error
                CoreLogger.e(TAG, "打印目标准备或收尾失败 request=$request target=$target", error)
                null
            }
        }
        // Errors collected from bookkeeping go to requireComplete only after every target has been
        // tried. The result then needs one state per target, all of them true. Example: 3 targets
        // with one bookkeeping error leave 2 states, so the result is false; states [true, false,
        // true] also give false.
        SyncFailureIsolation.requireComplete(targetFailures)
        // 所有目标都必须成功。
        return if (successStates.size == targets.size) successStates.all { it } else false
    }

    /**
     * Queues a stored pending task again, with queue ID "retry_" followed by the task ID, after
     * resetting the breaker of its device. A stored deviceId of 0 or less becomes a null target.
     * retryTaskId makes executeQueuedPrintTask replay the stored record. A missing record throws
     * CoreOperationException, and the onFailure callback rethrows whatever error the service
     * passes to it.
     */
    fun retryPendingPrintTask(taskId: String): Boolean {
        val task = PendingPrintTaskStore.load(taskId)
            ?: throw CoreOperationException(CoreText.resource(R.string.core_action_print_missing))
        PrinterFailureCircuitBreaker.reset(task.deviceId)
        return CorePrintBackgroundService.enqueue(
            QueuedPrintTask(
                shopId = task.shopId,
                queueId = "retry_$taskId",
                request = task.request,
                targetDeviceId = task.deviceId.takeIf { it > 0L },
                retryTaskId = taskId,
            ),
            onFailure = { throw it },
        )
    }

    /**
     * Replays one stored pending task and returns false if the record is missing or preparation
     * fails. A test page goes straight to its device. Any other request with a real device is
     * printed only on the original device, and only if the current rules still route it there. If
     * the rules no longer route it there, the record is marked failed and kept.
     */
    private suspend fun executePendingPrintTask(
        taskId: String,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ): Boolean {
        val task = PendingPrintTaskStore.load(taskId) ?: return false
        ShopDataScope.requirePublishedBinding(token)
        val request = prepareSelfReceptionRequest(
            request = task.request,
            deviceId = task.deviceId,
            database = database,
            token = token,
        ) ?: return false
        val effectiveTask = task.copy(request = request)
        // A record with no real device is deleted and its request is run through rule matching
        // again, which writes fresh per-device records such as requestId_device_5.
        if (effectiveTask.deviceId <= 0L) {
            PendingPrintTaskStore.remove(taskId)
            return executePrintRequest(effectiveTask.request)
        }
        // A test page went to its device directly, bypassing the rules, so its retry does too.
        if (PrinterTestPrintPayload.isPayload(effectiveTask.request.payload)) {
            return executeDevicePrintRequest(
                QueuedPrintTask(
                    shopId = task.shopId,
                    queueId = taskId,
                    request = effectiveTask.request,
                    targetDeviceId = effectiveTask.deviceId,
                ),
            )
        }
        // Keeping only the targets with the stored device id means the retry fails when the rules
        // changed, even if that printer still exists.
        val device = resolveTargets(effectiveTask.request)
            .filter { it.device.id == effectiveTask.deviceId }
        if (device.isEmpty()) {
            PendingPrintTaskStore.markFailure(taskId, "原打印机不可用或打印规则已变化")
            return false
        }
        // 补打只重放原来的具体设备，不扩散到其它同规则机器。
        PendingPrintTaskStore.markAttempt(taskId, effectiveTask.request, effectiveTask.deviceId)
        // all stops at the first failing target. The record is deleted only when every target
        // printed; after a failure the record stays with the failure message.
        return device.all { target ->
            updateRuntimeStatusSafely(target.device.id, true)
            val result = runCatching { executor.execute(target, effectiveTask.request) }
            result.onFailure { throwable ->
                PendingPrintTaskStore.markFailure(taskId, throwable.message.orEmpty().ifBlank { "补打失败" })
            }
            updateRuntimeStatusSafely(target.device.id, false)
            result.isSuccess
        }.also { success ->
            if (success) PendingPrintTaskStore.remove(taskId)
        }
    }

    /**
     * Prints a task on its named device without rule matching. A null targetDeviceId returns false
     * and writes no record. A device missing from the configuration is recorded as a failed
     * attempt. The runtime status is set to working before the print and cleared after it, whether
     * the print succeeded or not.
     */
    private fun executeDevicePrintRequest(task: QueuedPrintTask): Boolean {
        val deviceId = task.targetDeviceId ?: return false
        val deviceTaskId = pendingTaskId(task.request.requestId, deviceId)
        val device = repository.getDevices().firstOrNull { item -> item.id == deviceId }
        if (device == null) {
            PendingPrintTaskStore.markAttempt(deviceTaskId, task.request, deviceId)
            PendingPrintTaskStore.markFailure(deviceTaskId, "目标打印机不存在或已删除")
            CoreLogger.w(TAG, "后台打印目标不存在 requestId=${task.request.requestId} deviceId=$deviceId")
            return false
        }
        PendingPrintTaskStore.markAttempt(deviceTaskId, task.request, deviceId)
        updateRuntimeStatusSafely(deviceId, true)
        val result = runCatching {
            // The copy count comes from copiesOverride, or 1 when it is null; for example, a label
            // queued with copies 3 sends 3 here.
            executor.executeDevice(device, task.request, task.request.copiesOverride ?: 1)
        }
        if (result.isSuccess) {
            PendingPrintTaskStore.remove(deviceTaskId)
        }
        result.onFailure { throwable ->
            PendingPrintTaskStore.markFailure(deviceTaskId, throwable.message.orEmpty().ifBlank { "打印执行失败" })
            CoreLogger.w(
                TAG,
                "后台指定设备打印失败 requestId=${task.request.requestId} " +
                    "device=${device.name} error=${throwable.message.orEmpty()}",
            )
        }
        updateRuntimeStatusSafely(deviceId, false)
        return result.isSuccess
    }

    /**
     * 打开钱箱：先尝试内置钱箱，再向所有支持钱箱的小票机发送指令。
     * 全部未成功时抛出异常；返回第一台成功的打印机，否则返回内置打印机。
     */
    fun openCashDrawer(shopToken: ShopDataScopeToken): PrinterDeviceConfig? {
        // The token is checked here and again inside each hardware attempt, so a shop switch
        // during the run turns the remaining attempts into failures.
        ShopDataScope.requireUnchanged(shopToken)
        // compareAndSet makes a second concurrent call throw at once instead of waiting. The
        // finally block clears the flag on every exit, including a throw.
        if (!cashDrawerOpening.compareAndSet(false, true)) {
            throw IllegalStateException("钱箱正在打开，请勿重复操作")
        }
        try {
            // A failed configuration read is logged and treated as an empty list, so the built-in
            // drawer is still tried.
            val devicesResult = runCatching { repository.getDevices() }
            devicesResult.exceptionOrNull()?.let { throwable ->
                diagnosticOrNull("drawer_devices") { CoreLogger.e(TAG, "钱箱打印机配置读取失败", throwable) }
            }
            val devices = devicesResult.getOrDefault(emptyList())
            // True only when built-in support reports it is available and open() returns; an
            // unavailable drawer gives false, and a throw gives a failed result.
            val builtInResult = runCatching {
                ShopDataScope.requireUnchanged(shopToken)
                if (FenraVelCashDrawerSupport.isAvailable()) {
                    FenraVelCashDrawerSupport.open()
                    true
                } else {
                    false
                }
            }
            builtInResult.exceptionOrNull()?.let { throwable ->
                diagnosticOrNull("drawer_builtin") { CoreLogger.e(TAG, "内置钱箱打开失败", throwable) }
            }
            var successfulDevice: PrinterDeviceConfig? = null
            var lastDrawerFailure: Throwable? = null
            // Every eligible printer is tried, even after one has opened. successfulDevice keeps
            // the first printer that opened, and lastDrawerFailure keeps the most recent error.
            devices
                .filter(::supportsCashDrawer)
                .forEach { device ->
                    diagnosticOrNull("drawer_status_start") {
                        updateRuntimeStatusSafely(device.id, true)
                    }
                    val result = runCatching {
                        ShopDataScope.requireUnchanged(shopToken)
                        executor.openCashDrawer(device)
                    }
                    if (result.isSuccess) {
                        if (successfulDevice == null) {
                            successfulDevice = device
                        }
                        diagnosticOrNull("drawer_opened") {
                            CoreLogger.i(TAG, "已发送打印机开钱箱指令 device=$device")
                        }
                    }
                    result.exceptionOrNull()?.let { throwable ->
                        lastDrawerFailure = throwable
                        diagnosticOrNull("drawer_failed") {
                            CoreLogger.e(TAG, "打印机开钱箱失败 device=$device", throwable)
                        }
                    }
                    diagnosticOrNull("drawer_status_finish") {
                        updateRuntimeStatusSafely(device.id, false)
                    }
                }

            // Throws only when neither the built-in drawer nor any printer opened. The error
            // thrown is the last printer failure, else the built-in failure, else the
            // configuration read failure, else a generic message.
            if (!builtInResult.getOrDefault(false) && successfulDevice == null) {
                throw lastDrawerFailure
                    ?: builtInResult.exceptionOrNull()
                    ?: devicesResult.exceptionOrNull()
                    ?: IllegalStateException("未检测到可用钱箱或支持钱箱的小票机")
            }

            val openedDevice = successfulDevice
            diagnosticOrNull("drawer_completed") {
                CoreLogger.i(
                    TAG,
                    "open cash drawer completed vendor=${builtInResult.getOrDefault(false)} " +
                        "printer=${openedDevice?.name.orEmpty()}",
                )
            }
            // When only the built-in drawer opened, the first device with a BuiltIn connection is
            // returned, or null if no such device exists.
            return openedDevice
                ?: devices.firstOrNull { device -> device.connection == PrinterConnectionConfig.BuiltIn }
        } finally {
            cashDrawerOpening.set(false)
        }
    }

    /**
     * Like each print method below, this fixes the prefix, document type, scene and payload and
     * passes them to enqueueOrderDocument. A true result means only that the task was queued.
     */
    fun printCustomerOrder(
        orderId: Long,
        detailId: Long? = null,
        expectedShopId: Long = ShopDataScope.requireCurrentShopId(),
        expectedShopToken: ShopDataScopeToken? = null,
    ): Boolean {
        return enqueueOrderDocument(
            requestPrefix = "customer",
            orderId = orderId,
            documentType = PrinterDocumentType.CUSTOMER,
            sceneType = PrinterSceneType.CASHIER,
            payload = OrderPrintPayload.forDetail(detailId),
            copiesOverride = null,
            expectedShopId = expectedShopId,
            expectedShopToken = expectedShopToken,
        )
    }

    /**
     * Without a commandId the request ID ends in a random UUID, so each call queues a separate
     * print.
     */
    fun printBillOrder(
        orderId: Long,
        expectedShopId: Long = ShopDataScope.requireCurrentShopId(),
        expectedShopToken: ShopDataScopeToken? = null,
    ): Boolean {
        return enqueueOrderDocument(
            requestPrefix = "bill",
            orderId = orderId,
            documentType = PrinterDocumentType.BILL,
            sceneType = PrinterSceneType.CASHIER,
            payload = null,
            copiesOverride = null,
            expectedShopId = expectedShopId,
            expectedShopToken = expectedShopToken,
        )
    }

    /**
     * Encodes the completed payment lines into the payload when the task is queued. The token is
     * checked again after reading them, so a shop switch during the read stops the enqueue.
     */
    fun printSelfPaidBillOrder(
        orderId: Long,
        expectedShopToken: ShopDataScopeToken,
    ): Boolean {
        ShopDataScope.requireUnchanged(expectedShopToken)
        val payload = SelfPaidBillPrintPayload.encode(
            shopId = expectedShopToken.shopId,
            orderId = orderId,
            payments = OrderUtil.peekCompletedPaymentLines(orderId),
        )
        // 读取支付流水后如果代际已变化，不能继续构造打印任务。
        ShopDataScope.requireUnchanged(expectedShopToken)
        return enqueueOrderDocument(
            requestPrefix = "self_paid_bill",
            orderId = orderId,
            documentType = PrinterDocumentType.BILL,
            sceneType = PrinterSceneType.CASHIER,
            payload = payload,
            copiesOverride = null,
            expectedShopId = expectedShopToken.shopId,
            expectedShopToken = expectedShopToken,
        )
    }

    /**
     * A self-reception payment pre-check carries the companion marker string as its payload;
     * otherwise the payload is null. The shop id defaults to the current shop and no token is
     * checked.
     */
    fun printPreCheckOrder(
        orderId: Long,
        selfReceptionPayment: Boolean = false,
    ): Boolean {
        val payload = if (selfReceptionPayment) {
            CorePrintCoordinator.SELF_RECEPTION_PAYMENT_PAYLOAD
        } else {
            null
        }
        return enqueueOrderDocument(
            requestPrefix = "pre_check",
            orderId = orderId,
            documentType = PrinterDocumentType.PRE_CHECK,
            sceneType = PrinterSceneType.CASHIER,
            payload = payload,
            copiesOverride = null,
        )
    }

    /**
     * With a commandId the request ID is fixed, for example command_abc_refund_42 for command abc
     * and order 42, so the same command always yields the same request ID and pending task IDs.
     */
    fun printRefundOrder(
        orderId: Long,
        commandId: String? = null,
    ): Boolean {
        return enqueueOrderDocument(
            requestPrefix = "refund",
            orderId = orderId,
            documentType = PrinterDocumentType.REFUND,
            sceneType = PrinterSceneType.CASHIER,
            payload = null,
            copiesOverride = null,
            commandId = commandId,
        )
    }

    fun printCancelOrder(
        orderId: Long,
        commandId: String? = null,
    ): Boolean {
        return enqueueOrderDocument(
            requestPrefix = "cancel",
            orderId = orderId,
            documentType = PrinterDocumentType.CANCEL,
            sceneType = PrinterSceneType.CASHIER,
            payload = null,
            copiesOverride = null,
            commandId = commandId,
        )
    }

    fun printKitchenOrder(
        orderId: Long,
        detailId: Long? = null,
        expectedShopId: Long = ShopDataScope.requireCurrentShopId(),
        expectedShopToken: ShopDataScopeToken? = null,
    ): Boolean {
        return enqueueOrderDocument(
            requestPrefix = "kitchen",
            orderId = orderId,
            documentType = PrinterDocumentType.KITCHEN,
            sceneType = PrinterSceneType.KITCHEN,
            payload = OrderPrintPayload.forDetail(detailId),
            copiesOverride = null,
            expectedShopId = expectedShopId,
            expectedShopToken = expectedShopToken,
        )
    }

    fun printKitchenCancelOrder(
        orderId: Long,
        commandId: String? = null,
    ): Boolean {
        return enqueueOrderDocument(
            requestPrefix = "kitchen_cancel",
            orderId = orderId,
            documentType = PrinterDocumentType.KITCHEN_CANCEL,
            sceneType = PrinterSceneType.KITCHEN,
            payload = null,
            copiesOverride = null,
            commandId = commandId,
        )
    }

    /**
     * lines is passed on unchanged as the payload; with a commandId the ID follows the same
     * pattern as printRefundOrder.
     */
    fun printKitchenCancelDish(
        orderId: Long,
        lines: List<String>,
        commandId: String? = null,
    ): Boolean {
        return enqueueOrderDocument(
            requestPrefix = "kitchen_dish_cancel",
            orderId = orderId,
            documentType = PrinterDocumentType.KITCHEN_DINNER_CANCEL,
            sceneType = PrinterSceneType.KITCHEN,
            payload = lines,
            copiesOverride = null,
            commandId = commandId,
        )
    }

    fun printTableTransferOrder(
        orderId: Long,
        lines: List<String>,
        commandId: String? = null,
    ): Boolean {
        return enqueueOrderDocument(
            requestPrefix = "table_transfer",
            orderId = orderId,
            documentType = PrinterDocumentType.TABLE_TRANSFER,
            sceneType = PrinterSceneType.CASHIER,
            payload = lines,
            copiesOverride = null,
            commandId = commandId,
        )
    }

    /**
     * handoverId takes the order-ID slot, so a value of 0 or less is refused by
     * enqueueOrderDocument. The payload is queued in encoded form.
     */
    fun printHandoverReport(
        handoverId: Long,
        payload: HandoverPrintPayload,
    ): Boolean {
        return enqueueOrderDocument(
            requestPrefix = "handover",
            orderId = handoverId,
            documentType = PrinterDocumentType.HANDOVER,
            sceneType = PrinterSceneType.CASHIER,
            payload = payload.encode(),
            copiesOverride = null,
        )
    }

    /**
     * The token defaults to one captured at call time, so this request is always checked against a
     * token.
     */
    fun printMemberAction(
        memberId: Long,
        lines: List<String>,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken(),
    ): Boolean {
        return enqueueOrderDocument(
            requestPrefix = "member_action",
            orderId = memberId,
            documentType = PrinterDocumentType.MEMBER_ACTION,
            sceneType = PrinterSceneType.CASHIER,
            payload = lines,
            copiesOverride = null,
            expectedShopId = expectedShopToken.shopId,
            expectedShopToken = expectedShopToken,
        )
    }

    /**
     * Setting kdsPrintAction makes executePrintRequest treat "no matching printer" as success
     * instead of storing a pending failure.
     */
    fun printKdsSingleGoods(
        orderId: Long,
        lines: List<String>,
        action: KdsPrintAction,
        expectedShopToken: ShopDataScopeToken,
    ): Boolean {
        return enqueueOrderDocument(
            requestPrefix = "kds_single_goods",
            orderId = orderId,
            documentType = PrinterDocumentType.KDS_SINGLE_GOODS,
            sceneType = PrinterSceneType.KITCHEN,
            payload = lines,
            copiesOverride = null,
            expectedShopId = expectedShopToken.shopId,
            expectedShopToken = expectedShopToken,
            kdsPrintAction = action,
        )
    }

    fun printKdsGoodsList(
        orderId: Long,
        lines: List<String>,
        action: KdsPrintAction,
        expectedShopToken: ShopDataScopeToken,
    ): Boolean {
        return enqueueOrderDocument(
            requestPrefix = "kds_goods_list",
            orderId = orderId,
            documentType = PrinterDocumentType.KDS_GOODS_LIST,
            sceneType = PrinterSceneType.KITCHEN,
            payload = lines,
            copiesOverride = null,
            expectedShopId = expectedShopToken.shopId,
            expectedShopToken = expectedShopToken,
            kdsPrintAction = action,
        )
    }

    /**
     * copies is clamped to at least 1 before it becomes copiesOverride, so 0 or -2 are queued as
     * 1.
     */
    fun printGoodsLabel(
        goodsId: Long,
        lines: List<String>,
        copies: Int = 1,
        expectedShopId: Long = ShopDataScope.requireCurrentShopId(),
        expectedShopToken: ShopDataScopeToken? = null,
    ): Boolean {
        return enqueueOrderDocument(
            requestPrefix = "goods_label",
            orderId = goodsId,
            documentType = PrinterDocumentType.LABEL_GOODS,
            sceneType = PrinterSceneType.LABEL,
            payload = lines,
            copiesOverride = copies.coerceAtLeast(1),
            expectedShopId = expectedShopId,
            expectedShopToken = expectedShopToken,
        )
    }

    // 是否存在启用的设备，其场景绑定下有该单据类型的启用规则
    fun hasEnabledDocument(sceneType: PrinterSceneType, documentType: PrinterDocumentType): Boolean {
        // An empty list returns false at once.
        val devices = repository.getDevices()
        if (devices.isEmpty()) return false
        return devices.any { device ->
            device.enabled && device.findEnabledBindings(sceneType).any { binding ->
                binding.findEnabledRules(documentType).isNotEmpty()
            }
        }
    }

    /**
     * Shared builder for the print methods. It refuses an id of 0 or less with false, builds the
     * request ID and forwards to enqueuePrintRequest with the same shop checks. Example: prefix
     * kitchen, order 42 and no commandId give kitchen_42_ followed by a random UUID.
     */
    private fun enqueueOrderDocument(
        requestPrefix: String,
        orderId: Long,
        documentType: PrinterDocumentType,
        sceneType: PrinterSceneType,
        payload: Any?,
        copiesOverride: Int?,
        expectedShopId: Long = ShopDataScope.requireCurrentShopId(),
        expectedShopToken: ShopDataScopeToken? = null,
        commandId: String? = null,
        kdsPrintAction: KdsPrintAction? = null,
    ): Boolean {
        if (orderId <= 0L) {
            CoreLogger.w(TAG, "打印请求订单 ID 无效: prefix=$requestPrefix orderId=$orderId")
            return false
        }
        // 有命令号时生成固定的请求 ID，否则附加随机 UUID。
        val requestId = if (commandId == null) {
            "${requestPrefix}_${orderId}_${UUID.randomUUID()}"
        } else {
            "command_${commandId}_${requestPrefix}_$orderId"
        }
        return enqueuePrintRequest(
            PrintRequest(
                requestId = requestId,
                documentType = documentType,
                sceneType = sceneType,
                sourceId = orderId,
                payload = payload,
                copiesOverride = copiesOverride,
                kdsPrintAction = kdsPrintAction,
            ),
            expectedShopId = expectedShopId,
            expectedShopToken = expectedShopToken,
        )
    }

    // ==================== 打印机测试页打印 ====================
    // 为指定设备生成测试页并加入后台队列
    fun printTestPage(deviceId: Long): Boolean {
        // 从仓库中找到目标设备
        val device = repository.getDevices().firstOrNull { it.id == deviceId }
        if (device == null) {
            CoreLogger.w(TAG, "测试打印未找到设备: $deviceId")
            return false
        }
        // 测试打印前重置该设备的故障熔断状态
        PrinterFailureCircuitBreaker.reset(deviceId)
        // The time is read when the page is queued and passed to the factory, so the page shows
        // when the task was created, not when the queue ran it.
        val printedDateTime = CoreTimeManager.currentShopDateTime()
        // A factory failure is logged and returns false before anything is queued or recorded.
        val testRequest = runCatching {
            CorePrinterTestRequestFactory.create(
                device = device,
                formattedTime = printedDateTime,
            )
        }.getOrElse { throwable ->
            CoreLogger.w(
                TAG,
                "测试打印任务创建失败 device=${device.name}(${device.id}) " +
                    "error=${throwable.message.orEmpty()}",
            )
            return false
        }
        CoreLogger.i(
            TAG,
            "测试打印入队 device=${device.name}(${device.id}) " +
                "output=${device.outputType} document=${testRequest.documentType} " +
                "connection=${device.connection::class.java.simpleName}",
        )
        // targetDeviceId sends the page straight to this device through executeDevicePrintRequest,
        // skipping rule matching. The shop id is read at queue time and no token is passed.
        val enqueued = CorePrintBackgroundService.enqueue(
            QueuedPrintTask(
                shopId = ShopDataScope.requireCurrentShopId(),
                queueId = testRequest.requestId,
                request = testRequest,
                targetDeviceId = device.id,
            ),
        )
        if (!enqueued) {
            CoreLogger.w(
                TAG,
                "测试打印入队失败 device=${device.name}(${device.id}) " +
                    "requestId=${testRequest.requestId}",
            )
        }
        // 只返回入队结果，实际打印在后台服务中执行
        return enqueued
    }

    /**
     * Status writes are best effort: a failure is logged as a warning and does not interrupt the
     * print or drawer attempt around it.
     */
    private fun updateRuntimeStatusSafely(printerId: Long, isWorking: Boolean) {
        runCatching {
            repository.updateRuntimeStatus(
                PrinterRuntimeStatus(
                    printerId = printerId,
                    isWorking = isWorking,
                ),
            )
        }.onFailure { throwable ->
            CoreLogger.w(
                TAG,
                "打印运行状态更新失败 printerId=$printerId isWorking=$isWorking " +
                    "error=${throwable.message.orEmpty()}",
            )
        }
    }

    /**
     * Example: request kitchen_42_x and device 7 give kitchen_42_x_device_7. Device id 0 marks a
     * request with no specific printer.
     */
    private fun pendingTaskId(requestId: String, deviceId: Long): String {
        return "${requestId}_device_$deviceId"
    }

    // 仅启用的小票输出设备且硬件支持钱箱时参与开钱箱
    private fun supportsCashDrawer(device: PrinterDeviceConfig): Boolean {
        // All three must hold: receipt hardware, an enabled device and RECEIPT output. Any other
        // hardware type returns false before the other checks run.
        val receiptHardware = device.hardware as? PrinterHardwareSpec.Receipt ?: return false
        return device.enabled &&
            (device.outputType == PrinterOutputType.RECEIPT) &&
            receiptHardware.supportsCashDrawer
    }

    private companion object {
        const val TAG = "CorePrintCoordinator"

        // 前台付款预结单的载荷标记
        const val SELF_RECEPTION_PAYMENT_PAYLOAD = "__self_reception_payment__"
    }
}
