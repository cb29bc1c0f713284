/*
 * Handles one device-control request from a source device and returns a JSON reply, picking the
 * branch by the action string. The directory, app-update and database-refresh actions return
 * before the runtime device snapshot is loaded. Every later action loads that snapshot, which
 * leaves out devices pending unbind, and resolves the source device in it. The master-switch
 * actions run in a set order: RESERVE_MASTER, then PENDING_REPORTS, which exports and marks the
 * reservation, then COMMIT_MASTER, which needs that export. They share reservation state kept in
 * DeviceMasterSwitchCoordinator.reservations, keyed by shop id, transaction id and source, and
 * they check context.requireCurrent between steps.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.FormerMasterPendingRecovery
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoffIdentity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.core.device.canBecomeMaster
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.MasterSwitchConfirmation
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import org.json.JSONObject

internal class DeviceMasterSwitchInitializeHandler {
    suspend operator fun invoke(
        source: String,
        action: String,
        payload: JSONObject,
        context: DeviceControlRequestContext
    ): JSONObject {
        context.requireCurrent()
        val shop = context.token
        // The database is opened only for the three actions that pass it to handoff or recovery
        // code. For every other action it stays null, so a checkNotNull on it would throw there.
        val masterBusinessDb = if (
            action in setOf("COMMIT_MASTER", "PENDING_REPORTS", "RECOVER_MASTER_PENDING")
        ) CoreDatabaseManager.getDatabase() else null
        // This branch and the two below are served without the device snapshot and without calling
        // requireDeviceControlSource.
        if (action == "DEVICE_DIRECTORY") {
            return DeviceDirectoryRepository.respond(payload, shop)
        }

        if (action in setOf("APP_UPDATE_META", "APP_UPDATE_CHUNK")) {
            return DeviceAppUpdateRelay.execute(action, payload, context)
        }
        if (action == "REFRESH_DB") {
            CoreLogger.i(
                "DatabaseBootstrap",
                "分机开始处理主机刷新控制 source=$source token=$shop"
            )
            val local = OrderSyncTaskService.currentLocalIsHost()
            // Passes only when the local device reports exactly false as host (true or null both
            // reject) and the source is the current master, so only a non-host device refreshes,
            // and only on the master's request.
            if (local != false || !OrderSyncTaskService.isCurrentMasterDevice(source)) {
                throw IllegalStateException("ONLY_MASTER_CAN_REFRESH_DB")
            }
            val result = OrderSyncTaskService.refreshAuthoritativeDatabaseFromMasterNow(
                true,
                context
            )
            CoreLogger.i(
                "DatabaseBootstrap",
                "分机刷新控制完成 source=$source success=${result.successSns} failed=${result.failedSns}"
            )
            // The refresh counts as done only if the source's own serial appears in successSns. A
            // partial result that left it out fails the call.
            if (source !in result.successSns) {
                throw IllegalStateException("MASTER_DATABASE_REFRESH_FAILED")
            }
            return JSONObject().put("ready", true)
        }
        // 下面这些控制命令都先读取本机运行时设备快照并校验来源设备。
        val devices = DeviceRuntimeSnapshotRepository.load(
            DeviceMasterSwitchCoordinator.context,
            false
        ).filterNot { it.unbindPending }
        // Checked again after the snapshot load, so a context that stopped being current meanwhile
        // is rejected before any action changes state.
        context.requireCurrent()
        val sourceDevice = requireDeviceControlSource(devices, source)

        when (action) {
            "PENDING_REPORTS" -> {
                val id = payload.getString("id")
                DeviceMasterSwitchCoordinator.reservations.requireOwner(
                    shop.shopId,
                    id,
                    source
                )
                check(OrderSyncTaskService.currentLocalIsHost() == true)
                val identity = MasterBusinessHandoffIdentity(
                    shop,
                    payload.getString("id"),
                    source
                )
                // The guard lambda is handed to exportPending so the same three checks (context
                // current, reservation owner, local is host) can be re-run during the export.
                val snapshot = MasterBusinessHandoff.exportPending(
                    checkNotNull(masterBusinessDb),
                    identity
                ) {
                    context.requireCurrent()
                    DeviceMasterSwitchCoordinator.reservations.requireOwner(
                        shop.shopId,
                        identity.transactionId,
                        source
                    )
                    check(OrderSyncTaskService.currentLocalIsHost() == true)
                }
                // The checks are repeated after the export so markExported is recorded only if the
                // reservation and host role survived the whole export.
                context.requireCurrent()
                DeviceMasterSwitchCoordinator.reservations.requireOwner(
                    shop.shopId,
                    identity.transactionId,
                    source
                )
                check(OrderSyncTaskService.currentLocalIsHost() == true)
                // COMMIT_MASTER later reads this mark through wasExported while the fence still
                // names the previous leader.
                DeviceMasterSwitchCoordinator.reservations.markExported(
                    shop.shopId,
                    identity.transactionId,
                    source
                )
                return JSONObject().put("snapshot", snapshot)
            }

            "RECOVER_MASTER_PENDING" -> {
                val localDevice = devices.single { it.isLocal }
                val currentFence = checkNotNull(context.readMasterFence())
                // Recovery is accepted only when the local device is both the fence's leader and
                // host, and the sender is a cashier.
                check(
                    localDevice.sn == currentFence.leaderSn &&
                        localDevice.isHost == true &&
                        sourceDevice.deviceTypeCode == BackendDeviceType.CASHIER.value
                )
                val response = FormerMasterPendingRecovery.receive(
                    checkNotNull(masterBusinessDb),
                    payload.getString("snapshot"),
                    source,
                    shop,
                    localDevice.sn
                ) {
                    // The guard fails if the master fence changes from the value read above while
                    // the snapshot is being received.
                    context.requireCurrent()
                    check(context.readMasterFence() == currentFence)
                }
                // The wake step runs only if at least one entry came back in accepted, so an empty
                // result leaves the database untouched.
                if (response.getJSONArray("accepted").length() > 0) {
                    FormerMasterPendingRecovery.wakeAccepted(checkNotNull(masterBusinessDb), shop)
                }
                return response
            }

            "RELEASE_MASTER" -> {
                val id = payload.getString("id")
                // The reply carries whatever boolean release returns. No device-type check is made
                // here.
                val released = DeviceMasterSwitchCoordinator.reservations.release(
                    shop.shopId,
                    id,
                    source
                )
                return JSONObject().put("released", released)
            }

            "COMMIT_MASTER" -> {
                val handoff = MasterSwitchHandoffSession.decode(payload, shop.shopId)
                // The sender must be a cashier and must be the leader named in the handoff's next
                // fence. Below, the local device must be the previous leader.
                check(
                    sourceDevice.deviceTypeCode == BackendDeviceType.CASHIER.value &&
                        handoff.next.leaderSn == source
                )
                val oldMaster = devices.single { it.isLocal }
                check(oldMaster.sn == handoff.previous.leaderSn)
                val identity = MasterBusinessHandoffIdentity(
                    shop,
                    handoff.transactionId,
                    source
                )
                val currentFence = context.readMasterFence()
                // Only two fence states are allowed. If the fence is still handoff.previous, the
                // reservation must be owned by the source and already exported. If it already
                // equals handoff.next, those reservation checks are skipped. Any third fence fails
                // as superseded.
                check(currentFence == handoff.previous || currentFence == handoff.next) {
                    "MASTER_HANDOFF_SUPERSEDED session=$handoff current=$currentFence"
                }
                if (currentFence == handoff.previous) {
                    DeviceMasterSwitchCoordinator.reservations.requireOwner(
                        shop.shopId,
                        handoff.transactionId,
                        source
                    )
                    check(
                        DeviceMasterSwitchCoordinator.reservations.wasExported(
                            shop.shopId,
                            handoff.transactionId,
                            source
                        )
                    )
                }
                // The export proof is required in both allowed fence states.
                check(
                    MasterBusinessHandoff.hasExportProof(
                        checkNotNull(masterBusinessDb),
                        identity,
                        context::requireCurrent
                    )
                ) { "MASTER_HANDOFF_EXPORT_PROOF_MISSING session=$handoff" }
                val fence = OrderSyncTaskService.commitMasterSwitch(
                    source,
                    context,
                    handoff.next
                )
                // Completion is tied to the fence just committed and fails if the fence moves
                // before it finishes.
                MasterBusinessHandoff.completeExport(checkNotNull(masterBusinessDb), identity) {
                    context.requireCurrent()
                    check(context.readMasterFence() == fence)
                }
                return MasterSwitchConfirmation(oldMaster.sn, fence).encode()
            }

            "RESERVE_MASTER" -> {
                check(sourceDevice.deviceTypeCode == BackendDeviceType.CASHIER.value)
                // The reservation is stamped with the current wall-clock time, and requireCurrent
                // runs inside the reserve wrapper just before it is written.
                MasterBusinessHandoff.reserve {
                    context.requireCurrent()
                    DeviceMasterSwitchCoordinator.reservations.reserve(
                        shop.shopId,
                        payload.getString("id"),
                        source,
                        System.currentTimeMillis()
                    )
                }
                return JSONObject().put("reserved", true)
            }

            "SET_LOCAL_MASTER" -> {
                // 来源收银机要求本机切换为主机。
                check(sourceDevice.deviceTypeCode == BackendDeviceType.CASHIER.value)
                val oldMaster = devices.single { it.isLocal }
                // The device checked here is the local one. It is named oldMaster because its
                // serial goes into the confirmation as the old master.
                check(oldMaster.canBecomeMaster())
                val fence = DeviceMasterSwitchCoordinator.switch(
                    oldMaster.sn,
                    shop,
                    context::requireCurrent
                )
                return MasterSwitchConfirmation(oldMaster.sn, fence).encode()
            }

            "UNBIND_DEVICES" -> {
                // Only the current host may unbind devices. A null host state is rejected the same
                // way as false.
                val host = OrderSyncTaskService.currentLocalIsHost()
                check(host == true)
                val sns = payload.getJSONArray("sns").let { array ->
                    List(array.length(), array::getString)
                }
                // The backend call comes first. If it throws, no local unbind record is written
                // and no upload is scheduled.
                sendDeviceUnbindBackend(sns, shop)
                val shopId = shop.shopId
                // Only devices found in the filtered snapshot get a new record. The confirm step
                // then takes every stored record whose sn is in the request, including records
                // written earlier.
                ShopDataScope.withUnchanged(shop) {
                    devices.filter { sns.contains(it.sn) }.forEach { device ->
                        CoreDeviceUnbindStore.record(
                            DeviceMasterSwitchCoordinator.context,
                            shopId,
                            device
                        )
                    }
                    val records = CoreDeviceUnbindStore.read(
                        DeviceMasterSwitchCoordinator.context,
                        shopId
                    ).filter { it.getString("sn") in sns }
                    CoreDeviceUnbindStore.confirm(
                        DeviceMasterSwitchCoordinator.context,
                        shopId,
                        records
                    )
                }
                // After the local store changes, a pending local device upload is scheduled.
                DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(
                    DeviceMasterSwitchCoordinator.context,
                    true
                )
                return JSONObject().put("success", true)
            }

            "RESOURCE_CHUNK", "RESOURCE_META" -> {
                // Resource actions are relayed only after the source device check above has
                // passed.
                return DevicePublicResourceRelay.execute(action, payload, context)
            }

            else -> error("UNKNOWN_DEVICE_CONTROL_ACTION")
        }
    }
}
