/*
 * Keeps each shop's printer devices, their bindings and rules, and printer runtime statuses in
 * Room, with an in-memory cache keyed by shop id in front. Every public method first calls
 * prepareShopScope, which captures the current shop token and, the first time it sees that token,
 * moves unbound rows into that shop. Reads load through the cache. Writes replace the shop's rows
 * in a transaction and then publish the result to the cache and snapshots. Scope checks repeat
 * before, inside and after each transaction, so a shop switch part-way through throws instead of
 * touching another shop's rows.
 */
package com.selvero.xyxpos.core.print.repository

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode
import com.selvero.xyxpos.core.print.model.PrinterRuntimeStatus
import com.selvero.xyxpos.core.print.persistence.RoomPrinterConfigMapper

class RoomPrinterConfigRepository : PrinterConfigRepository {

    private val database = CoreDatabaseManager.database
    private val dao = database.printerConfigDao()
    private val adoptionLock = Any()
    private val memoryManager = PrinterConfigMemoryManager()

    /**
     * Volatile so the unlocked check in prepareShopScope sees the value written under
     * adoptionLock. It is set only after adoption and cache invalidation succeed, so a failed
     * adoption is retried on the next call.
     */
    @Volatile
    private var adoptedShopToken: ShopDataScopeToken? = null

    override fun getDevices(): List<PrinterDeviceConfig> {
        val scope = prepareShopScope()
        // The loader reads devices, bindings and rules for one shop and maps them together. The
        // check after it throws if the shop changed during the load, rather than returning another
        // shop's configuration.
        return memoryManager.getDevicesOrLoad(scope.shopId) {
            RoomPrinterConfigMapper.toDomainDevices(
                dao.getAllDevices(scope.shopId),
                dao.getAllBindings(scope.shopId),
                dao.getAllRules(scope.shopId),
            )
        }.also { scope.requireUnchanged() }
    }

    override fun replaceDevices(devices: List<PrinterDeviceConfig>) {
        replaceDevicesValidated(devices) {}
    }

    /**
     * validateOrigin runs three times: before any work, inside the transaction before the deletes,
     * and after the inserts. An exception thrown inside runInTransaction rolls back the deletes
     * and inserts.
     */
    override fun replaceDevicesValidated(
        devices: List<PrinterDeviceConfig>,
        validateOrigin: () -> Unit,
    ) {
        val scope = prepareShopScope()
        validateOrigin()
        val shopStallIds = database.shopStallDao().getAll(scope.shopId).map { it.id }.toSet()
        // Every SELECTED binding must name at least one stall, and each stall must be positive and
        // belong to this shop. For example, [3, 0] fails because 0 is not above zero. The failure
        // happens before anything is written.
        devices
            .flatMap { it.bindings }
            .filter { binding -> binding.printItemsMode == PrinterKitchenPrintItemsMode.SELECTED }
            .forEach { binding ->
                require(
                    binding.selectedStallIds.isNotEmpty() &&
                        binding.selectedStallIds.all { it > 0L && it in shopStallIds },
                ) { "打印档口不属于当前门店或尚未选择档口" }
            }
        val deviceEntities = devices.map(RoomPrinterConfigMapper::toDeviceEntity)
        val bindingEntities = devices.flatMap { device ->
            device.bindings.map(RoomPrinterConfigMapper::toBindingEntity)
        }
        val ruleEntities = devices.flatMap { device ->
            device.bindings.flatMap { binding ->
                binding.rules.map(RoomPrinterConfigMapper::toRuleEntity)
            }
        }
        scope.requireUnchanged()
        database.runInTransaction {
            scope.requireUnchanged()
            validateOrigin()
            // Rules and bindings are deleted before devices, and devices are inserted before
            // bindings and rules, so no rule or binding row is left without its parent at any
            // step.
            dao.deleteAllRules(scope.shopId)
            dao.deleteAllBindings(scope.shopId)
            dao.deleteAllDevices(scope.shopId)
            // Empty lists skip the insert, so an empty devices argument leaves the shop with no
            // printer rows.
            if (deviceEntities.isNotEmpty()) {
                dao.insertDevices(deviceEntities)
            }
            if (bindingEntities.isNotEmpty()) {
                dao.insertBindings(bindingEntities)
            }
            if (ruleEntities.isNotEmpty()) {
                dao.insertRules(ruleEntities)
            }
            scope.requireUnchanged()
            validateOrigin()
        }
        // The cache and snapshots are published only after the transaction has committed.
        memoryManager.publishDevices(scope.shopId, devices)
        PrinterConfigSnapshots.publish(scope.shopToken, devices)
    }

    override fun getRuntimeStatuses(): List<PrinterRuntimeStatus> {
        val scope = prepareShopScope()
        return memoryManager.getRuntimeStatusesOrLoad(scope.shopId) {
            RoomPrinterConfigMapper.toDomainRuntimeStatuses(dao.getAllRuntimeStatuses(scope.shopId))
        }.also { scope.requireUnchanged() }
    }

    override fun replaceRuntimeStatuses(statuses: List<PrinterRuntimeStatus>) {
        val scope = prepareShopScope()
        val entities = statuses.map(RoomPrinterConfigMapper::toRuntimeStatusEntity)
        scope.requireUnchanged()
        database.runInTransaction {
            scope.requireUnchanged()
            dao.deleteAllRuntimeStatuses(scope.shopId)
            if (entities.isNotEmpty()) dao.insertRuntimeStatuses(entities)
            scope.requireUnchanged()
        }
        memoryManager.publishRuntimeStatuses(scope.shopId, statuses)
    }

    override fun updateRuntimeStatus(status: PrinterRuntimeStatus) {
        val scope = prepareShopScope()
        val entity = RoomPrinterConfigMapper.toRuntimeStatusEntity(status)
        scope.requireUnchanged()
        // Writes a single row outside a transaction, then hands the status to the memory manager
        // for this shop.
        dao.insertRuntimeStatus(entity)
        memoryManager.updateRuntimeStatusIfReady(scope.shopId, status)
    }

    override fun clear() {
        val scope = prepareShopScope()
        database.runInTransaction {
            scope.requireUnchanged()
            dao.deleteAllRuntimeStatuses(scope.shopId)
            dao.deleteAllRules(scope.shopId)
            dao.deleteAllBindings(scope.shopId)
            dao.deleteAllDevices(scope.shopId)
            scope.requireUnchanged()
        }
        // After the delete commits, empty lists are published to the device cache, the snapshots
        // and the status cache.
        memoryManager.publishDevices(scope.shopId, emptyList())
        PrinterConfigSnapshots.publish(scope.shopToken, emptyList())
        memoryManager.publishRuntimeStatuses(scope.shopId, emptyList())
    }

    private fun prepareShopScope(): PreparedPrinterScope {
        // With no current shop, the scope uses shopId -1 and a null token and skips adoption. Its
        // requireUnchanged then only insists that no shop has been selected since.
        if (ShopDataScope.currentShopIdOrNull() == null) {
            return PreparedPrinterScope(shopId = -1L, shopToken = null)
        }
        val token = ShopDataScope.captureToken()
        val shopId = token.shopId
        // Once per scope token, move records not yet bound to a shop into the current shop.
        if (adoptedShopToken != token) {
            // Double-checked locking: the second comparison stops two threads from both adopting
            // rows for the same token.
            synchronized(adoptionLock) {
                if (adoptedShopToken != token) {
                    ShopDataScope.requireUnchanged(token)
                    database.runInTransaction {
                        ShopDataScope.requireUnchanged(token)
                        dao.adoptUnboundDevices(shopId)
                        dao.adoptUnboundBindings(shopId)
                        dao.adoptUnboundRules(shopId)
                        dao.adoptUnboundRuntimeStatuses(shopId)
                        ShopDataScope.requireUnchanged(token)
                    }
                    memoryManager.invalidate(shopId, -1L)
                    ShopDataScope.requireUnchanged(token)
                    adoptedShopToken = token
                }
            }
        }
        return PreparedPrinterScope(shopId, token)
    }

    private data class PreparedPrinterScope(
        val shopId: Long,
        val shopToken: ShopDataScopeToken?,
    ) {
        /**
         * With a token, the check is delegated to ShopDataScope. Without one, it throws
         * IllegalStateException if a shop has been selected since the scope was prepared.
         */
        fun requireUnchanged() {
            shopToken?.let(ShopDataScope::requireUnchanged)
                ?: check(ShopDataScope.currentShopIdOrNull() == null) {
                    "打印配置未绑定作用域已变化，拒绝继续读写"
                }
        }
    }
}
