/*
 * Resets and rebuilds a device's shop-scoped local state when its shop binding changes, and
 * reloads in-memory caches from the Room database after data arrives. Each clear entry point runs
 * through withCleanupDatabase, which opens the writable connection and runs the cleanup under
 * ShopDataScope.withActiveBindingGeneration. Most entry points then wipe every table and the sync
 * credentials before calling clearCommittedRuntime, which is a named list of per-store steps.
 * Every step list goes through runCacheSteps. It captures a ShopDataScope token, checks it before
 * and after each step and again after a failure, and logs failures under the step name. The
 * table-name sets map changed tables to the cache steps that must reload.
 */
package com.selvero.xyxpos.core.data.shop

import android.content.Context
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRepository
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.order.AutoTableClearCoordinator
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.staff.EmployeeInfoManager
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistry
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.data.sync.runIndependentRecoverySteps
import com.selvero.xyxpos.core.data.sync.runIndependentSyncSteps
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.kds.KdsStationSettingsStore
import com.selvero.xyxpos.core.kds.KdsSystemWorkRegistry
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.print.persistence.PendingPrintTaskStore
import com.selvero.xyxpos.core.print.persistence.PrintQueueTaskStore
import com.selvero.xyxpos.core.ui.image.CoreTransferredImages
import com.selvero.xyxpos.core.ui.topbar.PosTopBarSharedStateStore
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.core.util.OrderUtil

/**
 * 店铺本地主数据的重置与重建入口。
 *
 * 每个清理入口都由调用方传入期望的绑定代际，并在 withActiveBindingGeneration 内执行清理。
 */
object ShopScopedDataManager {
    private const val EMPLOYEE_TABLE_NAME = "employee_user"
    private const val GOODS_INVENTORY_TABLE_NAME = "goods_inventory"
    /**
     * Also listed in SHOP_CACHE_TABLE_NAMES, so a partial refresh naming this table queues both
     * the shop reload and the logo download.
     */
    private const val SHOP_PAYEE_BILL_TABLE_NAME = "shop_payee_bill"

    /**
     * If any one of these names changes, DeskInfoUtil reloads all desk caches.
     */
    private val DESK_CACHE_TABLE_NAMES = setOf("desk_area", "desk_model", "desk_info")

    private val ADVERTISEMENT_TABLE_NAMES = setOf("ad_plan", "ad_material")
    /**
     * core_key_value is in this set, so a partial refresh naming it both clears the business-time
     * cache and reloads shop info.
     */
    private val SHOP_CACHE_TABLE_NAMES = setOf(
        "core_key_value",
        "shop_info",
        "shop_note",
        SHOP_PAYEE_BILL_TABLE_NAME,
        "shop_stall",
        "pay_channel",
        "shop_pay_channel",
        "mem_recharge_setting",
        "shop_scan_config",
        "shop_erase_config",
        "shop_additional_fee",
        "shop_tax_fee",
        "shop_service_fee",
        "shop_cash_denomination"
    )
    /**
     * If any one of these names changes, GoodsInfoManager reloads its whole cache once.
     */
    private val GOODS_CACHE_TABLE_NAMES = setOf(
        "goods_category",
        "goods_unit",
        "goods_label",
        "goods_info",
        "goods_package",
        "goods_specification",
        "goods_practice_category",
        "goods_practice",
        "goods_ingredient_category",
        "goods_ingredient",
        "ass_goods_specification",
        "ass_goods_practice",
        "ass_goods_ingredient",
        "ass_package_goods",
        "ass_goods_label"
    )
    /**
     * The tables accepted by refreshMasterDataCachesForTables. Sets merge with +, so the payee
     * bill name is counted once.
     */
    private val MASTER_DATA_TABLE_NAMES = SHOP_CACHE_TABLE_NAMES +
        GOODS_CACHE_TABLE_NAMES +
        DESK_CACHE_TABLE_NAMES +
        ADVERTISEMENT_TABLE_NAMES +
        EMPLOYEE_TABLE_NAME +
        GOODS_INVENTORY_TABLE_NAME

    /**
     * Runs three recovery steps: master data, login staff accounts and orders. refreshOrders is
     * passed to OrderUtil as forceReload. Each failure is logged and collected, and the collected
     * list is then handed to SyncFailureIsolation.requireComplete.
     */
    suspend fun refreshLocalBusinessCaches(
        database: CoreRoomDatabase = CoreDatabaseManager.database,
        refreshOrders: Boolean = false
    ) {
        // Captured once at entry, so every step is compared against the shop that was in scope
        // when the refresh started.
        val token = ShopDataScope.captureToken()
        val failures = mutableListOf<Exception>()
        runIndependentRecoverySteps(
            listOf<Pair<String, suspend () -> Unit>>(
                "masterData" to { runCacheSteps(businessMasterDataCacheSteps(database)) },
                "loginStaff" to { PosStaffSession.refreshLoginStaffAccounts() },
                "orders" to { OrderUtil.initializeAfterLogin(forceReload = refreshOrders) }
            ).map { (name, action) ->
                name to suspend {
                    // The check before the action keeps a step from running for a shop that
                    // changed during an earlier step. The check after it catches a change during
                    // the action itself.
                    ShopDataScope.requireUnchanged(token)
                    action()
                    ShopDataScope.requireUnchanged(token)
                    // The explicit Unit makes the wrapper's type match suspend () -> Unit,
                    // whatever requireUnchanged returns.
                    Unit
                }
            }
        ) { name, error ->
            failures += error
            // The log line carries the step name and the starting shopId. The token is checked
            // again before the next step.
            logSyncFailure("ShopScopedData", "本地缓存恢复失败 step=$name shopId=${token.shopId}", raw = null, failure = error)
            ShopDataScope.requireUnchanged(token)
        }
        SyncFailureIsolation.requireComplete(failures)
    }

    /**
     * Clears runtime state when the device moves to another shop. It keeps the database tables and
     * the persisted settings, and passes resetPersistedBinding = false so the memory-only variants
     * run.
     */
    fun clearForShopRebind(oldShopId: Long, expectedGeneration: Long) {
        withCleanupDatabase(expectedGeneration) { database ->
            CoreTransferredImages.clear()
            // Zero or negative ids throw before any rows are deleted.
            require(oldShopId > 0L) { "店铺重绑缺少有效旧店铺编号" }
            // GLOB is case-sensitive and * matches any run of characters. With oldShopId 42, keys
            // such as pos.current_x.42 or pos.forced_logout_y.42 are deleted, and keys ending in
            // .43 are kept.
            database.openHelper.writableDatabase.execSQL(
                "DELETE FROM core_key_value WHERE `key` GLOB ? OR `key` GLOB ?",
                arrayOf("pos.current_*.$oldShopId", "pos.forced_logout_*.$oldShopId")
            )
            // allowMissingScope = false makes runCacheSteps use captureToken rather than
            // captureTokenOrNull, so a shop scope is expected here.
            clearCommittedRuntime(
                database = database,
                cancelledShopId = oldShopId,
                allowMissingScope = false,
                resetPersistedBinding = false
            )
        }
    }

    /**
     * validatePreparation runs first inside the generation block, before the id check and the
     * table wipe. It defaults to doing nothing.
     */
    fun clearForFreshActivation(
        shopId: Long,
        expectedGeneration: Long,
        validatePreparation: () -> Unit = {}
    ) {
        withCleanupDatabase(expectedGeneration) { database ->
            validatePreparation()
            require(shopId > 0L) { "设备激活缺少有效店铺编号" }
            // Confirms the scope still holds this shop before anything is deleted.
            ShopDataScope.requireUnchanged(shopId)
            clearBindingTables(database)
            clearCommittedRuntime(
                database = database,
                cancelledShopId = shopId,
                logoCleanup = { ShopPayeeBillLogoStore.deleteAll() }
            )
        }
    }

    /**
     * Like fresh activation, but only the logo for the unbinding shop is deleted.
     */
    fun clearForDeviceUnbind(shopId: Long, expectedGeneration: Long) {
        withCleanupDatabase(expectedGeneration) { database ->
            require(shopId > 0L) { "设备解绑缺少有效店铺编号" }
            ShopDataScope.requireUnchanged(shopId)
            clearBindingTables(database)
            clearCommittedRuntime(
                database = database,
                cancelledShopId = shopId,
                logoCleanup = { ShopPayeeBillLogoStore.delete(shopId) }
            )
        }
    }

    /**
     * No shop id is passed in. cancelledShopId is whatever shop is in scope, and when it is null
     * the auto-clear and pickup steps do nothing. allowMissingScope = true lets the steps run
     * without a token.
     */
    fun clearForServerDeactivation(expectedGeneration: Long) {
        withCleanupDatabase(expectedGeneration) { database ->
            clearBindingTables(database)
            clearCommittedRuntime(
                database = database,
                cancelledShopId = ShopDataScope.currentShopIdOrNull(),
                logoCleanup = { ShopPayeeBillLogoStore.deleteAll() },
                allowMissingScope = true
            )
        }
    }

    /**
     * Wipes every Room table first, then the stored sync credentials.
     */
    private fun clearBindingTables(database: CoreRoomDatabase) {
        database.clearAllTables()
        ShopSyncCredentialsStore.clearAfterBindingReset()
    }

    private fun withCleanupDatabase(
        expectedGeneration: Long,
        cleanup: (CoreRoomDatabase) -> Unit
    ) {
        val database = CoreDatabaseManager.database
        // 先打开可写连接，再在绑定代际内执行清理。
        database.openHelper.writableDatabase
        // cleanup(database) is invoked only inside withActiveBindingGeneration, under the caller's
        // expected generation.
        ShopDataScope.withActiveBindingGeneration(expectedGeneration) {
            cleanup(database)
        }
    }

    /**
     * Runs named cleanup steps in list order. resetPersistedBinding chooses between clearing
     * persisted stores (true, the default) and clearing or reloading only memory (false, shop
     * rebind). The masterData step runs before orders.
     */
    private fun clearCommittedRuntime(
        database: CoreRoomDatabase,
        cancelledShopId: Long?,
        logoCleanup: (() -> Unit)? = null,
        allowMissingScope: Boolean = false,
        resetPersistedBinding: Boolean = true
    ) {
        val context = CoreDatabaseManager.applicationContext
        // Read once before any step runs, so every step sees the same value even if a later step
        // changes the scope.
        val hadScopedShop = ShopDataScope.currentShopIdOrNull() != null
        runCacheSteps(
            listOf<Pair<String, () -> Unit>>(
                "logoCleanup" to { logoCleanup?.invoke() },
                "autoClear" to {
                    // A null cancelledShopId skips this step. When persisted data is kept, only
                    // the in-memory jobs for the shop are cancelled.
                    cancelledShopId?.let {
                        if (resetPersistedBinding) {
                            AutoTableClearCoordinator.cancelAllForShop(context, it)
                        } else {
                            AutoTableClearCoordinator.cancelJobsForShop(it)
                        }
                    }
                },
                "tableArea" to {
                    if (resetPersistedBinding) {
                        TableDisplayAreaSettingsStore.clear(context)
                    } else {
                        TableDisplayAreaSettingsStore.clearMemory()
                    }
                },
                "orderFlow" to {
                    if (resetPersistedBinding) {
                        ShopOrderFlowSettingsStore.clear(database)
                    } else {
                        // On rebind the tables are kept, so the settings are reloaded from them
                        // instead of cleared.
                        ShopOrderFlowSettingsStore.reload()
                    }
                },
                "online" to {
                    CoreDeviceOnlineStore.clear(context)
                },
                "kdsSettings" to {
                    // Persisted KDS bindings are cleared only when a shop was in scope and the
                    // binding itself is being reset. The same rule guards the print queue, payment
                    // session and inventory steps.
                    if (hadScopedShop && resetPersistedBinding) {
                        KdsStationSettingsStore.clearShopBindings(context)
                    }
                },
                "kdsRegistry" to {
                    if (hadScopedShop && resetPersistedBinding) {
                        KdsSystemWorkRegistry.clear(context)
                    }
                },
                "pickup" to {
                    cancelledShopId?.let { PickupLocalSettings.clearShop(context, it) }
                },
                "printQueue" to {
                    if (hadScopedShop && resetPersistedBinding) PrintQueueTaskStore.clearAll()
                },
                "printPending" to {
                    // Pending print tasks lose at least their in-memory copy in every case. The
                    // persisted copy is cleared only under the scoped-reset rule.
                    if (hadScopedShop && resetPersistedBinding) {
                        PendingPrintTaskStore.clearAll()
                    } else {
                        PendingPrintTaskStore.clearMemory()
                    }
                },
                "paymentSessions" to {
                    if (hadScopedShop && resetPersistedBinding) QrisPendingSessionStore.clearAll()
                },
                "inventoryDirty" to {
                    if (hadScopedShop && resetPersistedBinding) {
                        GoodsInventoryManager.clearDirtySnapshots()
                    }
                },
                "staffAccounts" to {
                    if (resetPersistedBinding) {
                        PosStaffSession.clearLoginStaffAccountSnapshots()
                    } else {
                        PosStaffSession.clearLoginStaffAccountsCache()
                    }
                },
                "staffSession" to { PosStaffSession.clearCurrentLoginSessionCache() },
                "staffRegistry" to { StaffLoginSessionRegistry.clearForShopChange() },
                "approvals" to { OrderApproveQueueManager.clearForShopChange() },
                "warmup" to { CoreCacheWarmupCoordinator.resetForShopChange() },
                "notes" to { ShopInfoManager.clearShopNotes() },
                "promotions" to { ShopInfoManager.clearPromotions() },
                "payments" to { ShopInfoManager.clearPaymentMethods() },
                "customerDisplay" to { CustomerDisplayManager.clearForShopChange() },
                "topBar" to { PosTopBarSharedStateStore.resetForShopChange() },
                "masterData" to {
                    // With a shop in scope, caches reload from the database, which may be empty
                    // after clearAllTables. Without one, they are only cleared, because
                    // refreshMasterDataCaches requires a token.
                    if (hadScopedShop) {
                        refreshMasterDataCaches(database)
                    } else {
                        clearUnboundMasterDataCaches()
                    }
                },
                "orders" to { OrderUtil.clear() }
            ),
            allowMissingScope = allowMissingScope
        )
    }

    /**
     * Clears the same caches that businessMasterDataCacheSteps reloads, plus advertisements, and
     * reads nothing from the database. allowMissingScope = true lets it run with no shop in scope.
     */
    private fun clearUnboundMasterDataCaches() {
        runCacheSteps(
            listOf<Pair<String, () -> Unit>>(
                "businessTime" to { ShopBusinessTimeRepository.clearMemoryCache() },
                "shiftCash" to { ShiftCashStore.clearMemoryCache() },
                "shift" to { PosShiftSession.clearMemoryCache() },
                "shop" to {
                    ShopRuntimeConfigManager.clear()
                    ShopInfoManager.clearMemoryCache()
                },
                "staff" to { EmployeeInfoManager.clearMemoryCache() },
                "permissions" to { PosRolePermissionRepository.clear() },
                "goods" to { GoodsInfoManager.clearMemoryCache() },
                "inventory" to { GoodsInventoryManager.clearMemoryCache() },
                "desks" to { DeskInfoUtil.clearCache() },
                "advertisement" to { ADManagerUtil.clearMemoryCache() }
            ),
            allowMissingScope = true
        )
    }

    /**
     * Full reload: the business master-data steps, then advertisements, then queueing the payee
     * bill logo download.
     */
    fun refreshMasterDataCaches(database: CoreRoomDatabase = CoreDatabaseManager.database) {
        runCacheSteps(
            businessMasterDataCacheSteps(database) + listOf<Pair<String, () -> Unit>>(
                "advertisement" to { ADManagerUtil.refreshCache(database) },
                "logo" to { ShopPayeeBillLogoDownloadService.enqueue() }
            )
        )
    }

    /**
     * Captures the token when the list is built, not when the lambdas run. The staff, goods and
     * inventory steps use that token. Business time, shift cash and shift are only cleared here,
     * and the shop runtime config is cleared before shop info reloads.
     */
    internal fun businessMasterDataCacheSteps(database: CoreRoomDatabase): List<Pair<String, () -> Unit>> {
        val token = ShopDataScope.captureToken()
        return listOf(
            "businessTime" to { ShopBusinessTimeRepository.clearMemoryCache() },
            "shiftCash" to { ShiftCashStore.clearMemoryCache() },
            "shift" to { PosShiftSession.clearMemoryCache() },
            "shop" to {
                ShopRuntimeConfigManager.clear()
                ShopInfoManager.refreshCacheFromDatabase(database)
            },
            "staff" to { EmployeeInfoManager.refreshCache(token, database) },
            "permissions" to { PosRolePermissionRepository.reloadConfirmedFromDatabase() },
            "goods" to { GoodsInfoManager.refreshCache(token, database) },
            "inventory" to { GoodsInventoryManager.refreshCache(database, token) },
            "desks" to { DeskInfoUtil.refreshAllCachesBlocking() }
        )
    }

    /** 局域网主数据同步后，按变更的表名只刷新对应的本地缓存。 */
    fun refreshMasterDataCachesForTables(
        tableNames: Set<String>,
        database: CoreRoomDatabase = CoreDatabaseManager.database
    ) {
        // An empty set throws instead of quietly doing nothing.
        require(tableNames.isNotEmpty()) { "局域网主数据缓存刷新缺少表名" }
        // Unknown names are collected first. For example, {"goods_info", "foo"} throws listing
        // [foo] before any step runs.
        val unsupported = tableNames.filterNot(::supportsPartialMasterDataRefresh)
        require(unsupported.isEmpty()) { "局域网主数据缓存刷新包含未知表: $unsupported" }

        val token = ShopDataScope.captureToken()
        val steps = mutableListOf<Pair<String, () -> Unit>>()
        // Steps are added in this fixed order, whatever the order of tableNames. For example,
        // {"goods_info", "goods_unit"} gives one goods step, and {"shop_payee_bill"} gives a shop
        // step and a logo step.
        if ("core_key_value" in tableNames) {
            steps += "businessTime" to { ShopBusinessTimeRepository.clearMemoryCache() }
        }
        if (tableNames.any(SHOP_CACHE_TABLE_NAMES::contains)) {
            // Only ShopInfoManager reloads here. ShopRuntimeConfigManager.clear and the shift
            // caches that the full refresh touches are not part of this path.
            steps += "shop" to { ShopInfoManager.refreshCacheFromDatabase(database) }
        }
        if (EMPLOYEE_TABLE_NAME in tableNames) {
            steps += "staff" to { EmployeeInfoManager.refreshCache(token, database) }
        }
        if (tableNames.any(GOODS_CACHE_TABLE_NAMES::contains)) {
            steps += "goods" to { GoodsInfoManager.refreshCache(token, database) }
        }
        if (GOODS_INVENTORY_TABLE_NAME in tableNames) {
            steps += "inventory" to { GoodsInventoryManager.refreshCache(database, token) }
        }
        if (tableNames.any(DESK_CACHE_TABLE_NAMES::contains)) {
            steps += "desks" to { DeskInfoUtil.refreshAllCachesBlocking() }
        }
        if (tableNames.any(ADVERTISEMENT_TABLE_NAMES::contains)) {
            steps += "advertisement" to { ADManagerUtil.refreshCache(database) }
        }
        if (SHOP_PAYEE_BILL_TABLE_NAME in tableNames) {
            steps += "logo" to { ShopPayeeBillLogoDownloadService.enqueue() }
        }
        runCacheSteps(steps)
    }

    /**
     * Wraps each step with before and after token checks and routes failures to a logging
     * callback, which checks the token once more.
     */
    private fun runCacheSteps(
        steps: List<Pair<String, () -> Unit>>,
        allowMissingScope: Boolean = false
    ) {
        // With allowMissingScope, the token may be null, and then every requireUnchanged check
        // below is skipped.
        val token = if (allowMissingScope) {
            ShopDataScope.captureTokenOrNull()
        } else {
            ShopDataScope.captureToken()
        }
        runIndependentSyncSteps(
            steps.map { (name, action) ->
                name to {
                    // The before check stops a step from running once the shop scope has moved on.
                    // The after check catches a change that happens during the step.
                    token?.let { ShopDataScope.requireUnchanged(it) }
                    action()
                    token?.let { ShopDataScope.requireUnchanged(it) }
                }
            }
        ) { name, error ->
            logSyncFailure(
                tag = "ShopScopedData",
                context = "缓存步骤失败 step=$name shopId=${token?.shopId}",
                raw = null,
                failure = error
            )
            token?.let { ShopDataScope.requireUnchanged(it) }
        }
    }

    /**
     * Membership test against MASTER_DATA_TABLE_NAMES. It is internal, so other code in the module
     * can check a table name before calling refreshMasterDataCachesForTables.
     */
    internal fun supportsPartialMasterDataRefresh(tableName: String): Boolean {
        return tableName in MASTER_DATA_TABLE_NAMES
    }
}
