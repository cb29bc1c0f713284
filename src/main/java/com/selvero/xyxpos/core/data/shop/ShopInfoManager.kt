/*
 * Keeps per-shop in-memory copies of shop info, member promotions, shop notes and payment methods,
 * and writes remote shop-setting payloads into the database. The remote apply methods parse JSON
 * rows with the private converters and field readers, pass each table to a
 * ShopSettingSnapshotWriter, then republish caches from what the database holds. Each cache pairs
 * a value, a loaded flag and the shop id it was built for, and readers use it only when that id
 * matches the current scope. Shop-info scope comes from the registered bound-shop provider; the
 * other caches use ShopDataScope's current shop id.
 */
package com.selvero.xyxpos.core.data.shop

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.common.LogicalDeleteFlag
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.member.MemRechargeSettingEntity
import com.selvero.xyxpos.core.data.member.MemberPromotionEntity
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.sync.runIndependentSyncSteps
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.math.BigDecimal

/**
 * 门店信息、会员优惠、门店备注与支付方式的内存缓存入口；数据库为持久化数据来源。
 */
object ShopInfoManager {

    /**
     * Log tag shared by every log line in this object.
     */
    private const val TAG = "ShopContext"
    /**
     * Once set, shop-info lookups go only by the id it returns and never fall back to the single
     * database row. It is always read through boundShopIdOrNull, which turns failures and
     * non-positive ids into null.
     */
    @Volatile private var boundShopIdProvider: (() -> Long?)? = null
    /**
     * Invoked only by refreshShopIdentityCacheFromDatabase, and only when the published shop has a
     * positive id. The lazy load in loadShopInfo does not call it.
     */
    @Volatile private var shopContextChangedListener: ((Long?, String) -> Unit)? = null

    /**
     * Held while the three shop-info cache fields are written, so the value, scope id and loaded
     * flag change together. The fast paths in loadShopInfo, peekShopInfo and isShopInfoCacheReady
     * read the volatile fields without taking it.
     */
    private val shopInfoCacheLock = Any()
    /**
     * Can be null while loaded, which means no shop row was found for the scope at load time.
     */
    @Volatile
    private var shopInfoCache: ShopInfoEntity? = null
    /**
     * Tells "loaded but found nothing" apart from "never loaded", because a null cache is a valid
     * loaded result.
     */
    @Volatile
    private var shopInfoCacheLoaded = false
    /**
     * The bound id at load time, or the loaded row's id when no binding is available.
     * isShopInfoCacheInScope compares it with the current bound id.
     */
    @Volatile
    private var shopInfoCacheScopeId: Long? = null
    /**
     * Set on every publish and clear, so collectors see the same value as shopInfoCache, including
     * null.
     */
    private val _shopInfoState = MutableStateFlow<ShopInfoEntity?>(null)
    val shopInfoState: StateFlow<ShopInfoEntity?> = _shopInfoState.asStateFlow()

    /**
     * Held for every write of the promotion cache fields and its StateFlow.
     */
    private val promotionCacheLock = Any()
    /**
     * Holds only promotions with status true, sorted by id; see loadAvailablePromotions.
     */
    @Volatile
    private var promotionCache: List<MemberPromotionEntity> = emptyList()
    /**
     * Set by publishPromotionCache and reset only by clearPromotions.
     */
    @Volatile
    private var promotionCacheLoaded = false
    /**
     * ShopDataScope shop id the list was built for. It is null after a clear or after a refresh
     * that ran with no current shop.
     */
    @Volatile
    private var promotionCacheShopId: Long? = null
    /**
     * Updated inside promotionCacheLock together with promotionCache.
     */
    private val _promotionState = MutableStateFlow<List<MemberPromotionEntity>>(emptyList())
    val promotionState: StateFlow<List<MemberPromotionEntity>> = _promotionState.asStateFlow()

    /**
     * Held for every write of the note cache fields and their StateFlow.
     */
    private val shopNoteCacheLock = Any()
    @Volatile
    private var shopNoteCache: List<ShopNoteEntity> = emptyList()
    @Volatile
    private var shopNoteCacheLoaded = false
    /**
     * ShopDataScope shop id the notes were read for; peekShopNotes returns the notes only when it
     * matches the current scope.
     */
    @Volatile
    private var shopNoteCacheShopId: Long? = null
    private val _shopNoteState = MutableStateFlow<List<ShopNoteEntity>>(emptyList())
    val shopNoteState: StateFlow<List<ShopNoteEntity>> = _shopNoteState.asStateFlow()

    /**
     * Written only by applyPaymentMethodPayload and clearPaymentMethods, without a lock; the three
     * payment fields are assigned one after another.
     */
    @Volatile
    private var paymentMethodCache: List<ShopPayChannelEntity> = emptyList()
    /**
     * Every channel passed to applyPaymentMethodPayload, keyed by id, including channels that were
     * filtered out of the visible methods.
     */
    @Volatile
    private var payChannelCache: Map<Long, PayChannelEntity> = emptyMap()
    /**
     * The shop both payment caches belong to; availablePaymentMethods and payChannelMap return
     * empty collections when it differs from the current scope.
     */
    @Volatile
    private var paymentMethodCacheShopId: Long? = null

    /**
     * Replaces the stall rows of the token's shop from a bare JSON array. The scope is checked
     * before the writer is created, so a stale token fails before any database work. The result
     * carries the written row count, whether anything changed, and the writer's collected
     * failures.
     */
    fun applyRemoteStallSnapshot(payload: Any, expectedShopToken: ShopDataScopeToken): ShopInfoApplyResult {
        ShopDataScope.requireUnchanged(expectedShopToken)
        val database = CoreDatabaseManager.getDatabase()
        val writer = ShopSettingSnapshotWriter(database, expectedShopToken)
        val stallDao = database.shopStallDao()
        try {
            writer.rows(
                "shop_stall",
                {
                    // A non-array payload fails this require inside the row supplier passed to the
                    // writer, not before the writer is created.
                    require(payload is JSONArray) { "档口完整快照必须为数组 payload=$payload" }
                    payload
                },
                { item -> ShopStallSnapshotParser.parseRow(item, expectedShopToken.shopId) },
                ShopStallEntity::id,
                { stallDao.getAll(expectedShopToken.shopId) },
                stallDao::insertAll,
                stallDao::deleteAll,
            )
        } finally {
            // Runs in finally, so stalls written before a later exception still clear
            // ShopRuntimeConfigManager; when no row was written the runtime config is kept.
            if (writer.rowCount > 0) {
                ShopRuntimeConfigManager.clear()
            }
        }
        return ShopInfoApplyResult(writer.rowCount, writer.rowCount > 0, writer.failures)
    }

    /**
     * Writes each shop-setting table in a fixed order. Each parser rejects rows whose shop id
     * differs from the token's shop. Caches are republished from the database whether the table
     * steps finish or one of them throws. Payment methods are not part of this payload.
     */
    fun applyRemotePayload(
        body: JSONObject,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ): ShopInfoApplyResult {
        // Accepts a wrapped body with a "data" object or the setting object itself. A "data" key
        // holding anything other than an object throws before any database work; for example
        // {"data": []} fails with IllegalArgumentException.
        val data = if (body.containsKey("data")) {
            body.get("data") as? JSONObject
                ?: throw IllegalArgumentException("店铺设置 data 不是对象")
        } else body
        // Checked after parsing the wrapper and before opening the database, so a payload fetched
        // for another shop is not written.
        ShopDataScope.requireUnchanged(expectedShopToken)
        val database = CoreDatabaseManager.getDatabase()
        val writer = ShopSettingSnapshotWriter(database, expectedShopToken)

        // Each publish runs as its own writer step. Identity, promotion and note caches are
        // re-read from the database, so they show committed rows rather than the parsed payload.
        fun publishCaches() {
            writer.step("invalidate runtime cache") {
                // rowCount covers every table written so far in this call, so a change in any
                // table clears the runtime config.
                if (writer.rowCount > 0) {
                    ShopRuntimeConfigManager.clear()
                }
            }
            writer.step("publish shop identity cache") { refreshShopIdentityCacheFromDatabase(database) }
            writer.step("publish promotion cache") { refreshPromotionCacheFromDatabase(database) }
            writer.step("publish shop note cache") { refreshShopNoteCacheFromDatabase(database) }
        }

        try {
            writer.rows(
                "shop_info",
                {
                    // When there are no "shopInfo" rows, the data object itself is used as one
                    // row, but only if it has an id plus a currency key or timeZone. For example
                    // {"id":5,"timeZone":"UTC"} becomes a one-element array.
                    val shopInfoRows = data.shopSettingRows("shopInfo")
                    shopInfoRows ?: data.takeIf { it.toDirectShopInfoEntityOrNull() != null }?.let { JSONArray(listOf(it)) }
                },
                { item -> toShopInfoEntity(item)?.also { entity ->
                    require(entity.id == expectedShopToken.shopId) { "店铺设置与当前设备绑定不一致" }
                } },
                ShopInfoEntity::id,
                { database.shopInfoDao().getAll().filter { row -> row.id == expectedShopToken.shopId } },
                database.shopInfoDao()::insertAll,
                database.shopInfoDao()::deleteAll,
            )

            // The config tables below repeat one pattern: parse, check deptId against the token,
            // read the shop's existing rows, then pass insertAll and deleteAll to the writer.
            writer.rows(
                "shop_additional_fee",
                { data.shopSettingRows("shopAdditionalFees") },
                { item -> toShopAdditionalFeeEntity(item)?.also { entity ->
                    require(entity.deptId == expectedShopToken.shopId) { "店铺配置归属不匹配 table=shop_additional_fee" }
                } },
                ShopAdditionalFeeEntity::id,
                { database.shopAdditionalFeeDao().getAll(expectedShopToken.shopId) },
                database.shopAdditionalFeeDao()::insertAll,
                database.shopAdditionalFeeDao()::deleteAll,
            )

            writer.rows(
                "shop_erase_config",
                { data.shopSettingRows("shopEraseConfigs") },
                { item -> toShopEraseConfigEntity(item)?.also { entity ->
                    require(entity.deptId == expectedShopToken.shopId) { "店铺配置归属不匹配 table=shop_erase_config" }
                } },
                ShopEraseConfigEntity::id,
                { database.shopEraseConfigDao().getAll(expectedShopToken.shopId) },
                database.shopEraseConfigDao()::insertAll,
                database.shopEraseConfigDao()::deleteAll,
            )
            // Runs only when the payload carries the key, and reads back from the database so the
            // log shows the stored rows. "changed" reflects rowCount across all tables written so
            // far, not only erase configs.
            if (data.containsKey("shopEraseConfigs")) {
                writer.step("erase config diagnostics") {
                    val eraseRows = database.shopEraseConfigDao().getAll(expectedShopToken.shopId)
                    val autoRows = eraseRows.filter { it.enabled == true && it.autoEnabled == true }
                    CoreLogger.i(
                        TAG,
                        "shop_erase_config_refresh shopId=${expectedShopToken.shopId} changed=${writer.rowCount > 0} " +
                            "total=${eraseRows.size} autoConfigIds=${autoRows.joinToString { it.id.toString() }}"
                    )
                }
            }
            // Bill config must be a single object. The extra lambda fails when parsing yields more
            // than one row, and the trailing lambda hands logo download to
            // ShopPayeeBillLogoDownloadService.
            writer.rows(
                "shop_payee_bill",
                { data.shopSettingRows("shopPayeeBill", true, true) },
                { item -> toShopPayeeBillEntity(item)?.also { entity ->
                    require(entity.deptId == expectedShopToken.shopId) { "店铺配置归属不匹配 table=shop_payee_bill" }
                } },
                ShopPayeeBillEntity::id,
                { database.shopPayeeBillDao().getAll(expectedShopToken.shopId) },
                database.shopPayeeBillDao()::insertAll,
                database.shopPayeeBillDao()::deleteAll,
                { bills ->
                    require(bills.size <= 1) { "票据配置应为单对象" }
                },
            ) { ShopPayeeBillLogoDownloadService.enqueue() }

            writer.rows(
                "shop_scan_config",
                { data.shopSettingRows("shopScanConfig") },
                { item -> toShopScanConfigEntity(item)?.also { entity ->
                    require(entity.deptId == expectedShopToken.shopId) { "店铺配置归属不匹配 table=shop_scan_config" }
                } },
                ShopScanConfigEntity::id,
                { database.shopScanConfigDao().getAll(expectedShopToken.shopId) },
                database.shopScanConfigDao()::insertAll,
                database.shopScanConfigDao()::deleteAll,
            )

            writer.rows(
                "shop_service_fee",
                { data.shopSettingRows("shopServiceFee") },
                { item -> toShopServiceFeeEntity(item)?.also { entity ->
                    require(entity.deptId == expectedShopToken.shopId) { "店铺配置归属不匹配 table=shop_service_fee" }
                } },
                ShopServiceFeeEntity::id,
                { database.shopServiceFeeDao().getAll(expectedShopToken.shopId) },
                database.shopServiceFeeDao()::insertAll,
                database.shopServiceFeeDao()::deleteAll,
            )

            writer.rows(
                "shop_stall",
                { data.shopSettingRows("shopStalls") },
                { item -> toShopStallEntity(item)?.also { entity ->
                    require(entity.deptId == expectedShopToken.shopId) { "店铺配置归属不匹配 table=shop_stall" }
                } },
                ShopStallEntity::id,
                { database.shopStallDao().getAll(expectedShopToken.shopId) },
                database.shopStallDao()::insertAll,
                database.shopStallDao()::deleteAll,
            )

            writer.rows(
                "shop_tax_fee",
                { data.shopSettingRows("shopTaxFees") },
                { item -> toShopTaxFeeEntity(item)?.also { entity ->
                    require(entity.deptId == expectedShopToken.shopId) { "店铺配置归属不匹配 table=shop_tax_fee" }
                } },
                ShopTaxFeeEntity::id,
                { database.shopTaxFeeDao().getAll(expectedShopToken.shopId) },
                database.shopTaxFeeDao()::insertAll,
                database.shopTaxFeeDao()::deleteAll,
            )

            writer.rows(
                "shop_cash_denomination",
                { data.shopSettingRows("shopCashDenominations") },
                { item -> toShopCashDenominationEntity(item)?.also { entity ->
                    require(entity.deptId == expectedShopToken.shopId) { "店铺配置归属不匹配 table=shop_cash_denomination" }
                } },
                ShopCashDenominationEntity::id,
                { database.shopCashDenominationDao().getAll(expectedShopToken.shopId) },
                database.shopCashDenominationDao()::insertAll,
                database.shopCashDenominationDao()::deleteAll,
            )

            // Notes and recharge settings get the token's shop id passed into the parser instead
            // of resolving through incomingShopId.
            writer.rows(
                "shop_note",
                { data.shopSettingRows("shopNotes") },
                { item -> toShopNoteEntity(item, expectedShopToken.shopId)?.also { entity ->
                    require(entity.deptId == expectedShopToken.shopId) { "店铺配置归属不匹配 table=shop_note" }
                } },
                ShopNoteEntity::id,
                { database.shopNoteDao().getAll(expectedShopToken.shopId) },
                database.shopNoteDao()::insertAll,
                database.shopNoteDao()::deleteAll,
            )

            // The "memberPromotions" key fills mem_recharge_setting; the promotion cache is later
            // derived from that table.
            writer.rows(
                "mem_recharge_setting",
                { data.shopSettingRows("memberPromotions") },
                { item -> toMemRechargeSettingEntity(item, expectedShopToken.shopId)?.also { entity ->
                    require(entity.deptId == expectedShopToken.shopId) { "店铺配置归属不匹配 table=mem_recharge_setting" }
                } },
                MemRechargeSettingEntity::id,
                { database.memRechargeSettingDao().getAll(expectedShopToken.shopId) },
                database.memRechargeSettingDao()::insertAll,
                database.memRechargeSettingDao()::deleteAll,
            )
        } catch (error: Throwable) {
            // 写入失败时仍发布已提交的数据；发布中的异常附加到原异常上。
            try {
                publishCaches()
            } catch (publishError: Throwable) {
                // The identity check is needed because Throwable.addSuppressed rejects adding an
                // exception to itself, which would replace the original error.
                if (error !== publishError) error.addSuppressed(publishError)
            }
            throw error
        }
        // The success path publishes once here; the failure path has already published in the
        // catch block.
        publishCaches()
        return ShopInfoApplyResult(writer.rowCount, writer.rowCount > 0, writer.failures)
    }

    /** 从数据库重建门店、支付方式、优惠与备注缓存；各步骤独立执行，单个失败只记录日志。 */
    fun refreshCacheFromDatabase(database: CoreRoomDatabase = CoreDatabaseManager.getDatabase()) {
        // The token is captured once. Each step checks the scope before and after its action, so a
        // shop switch during the refresh fails the step instead of publishing data for the wrong
        // shop.
        val token = ShopDataScope.captureToken()
        runIndependentSyncSteps(
            listOf(
                "shop_info" to { refreshShopIdentityCacheFromDatabase(database) },
                "payment_methods" to {
                    // Shop pay channels are first narrowed with ShopDataScope.contains;
                    // applyPaymentMethodPayload then keeps only rows for the current shop id.
                    applyPaymentMethodPayload(
                        database.payChannelDao().getAll(),
                        database.shopPayChannelDao().getAll().filter { ShopDataScope.contains(it.deptId) }
                    )
                },
                "promotions" to { refreshPromotionCacheFromDatabase(database) },
                "shop_notes" to { refreshShopNoteCacheFromDatabase(database) },
            ).map { (domain, action) ->
                domain to {
                    ShopDataScope.requireUnchanged(token)
                    action()
                    ShopDataScope.requireUnchanged(token)
                }
            }
        ) { domain, failure ->
            CoreLogger.e(TAG, "shop cache refresh failed shopId=${token.shopId} domain=$domain", failure)
            // After logging, the scope is checked again, so a shop switch is reported through the
            // check rather than only logged as a step failure.
            ShopDataScope.requireUnchanged(token)
        }
    }

    /**
     * Loads under the lock and performs the side effects outside it. A missing row is published as
     * null state, but the context listener is not told.
     */
    private fun refreshShopIdentityCacheFromDatabase(database: CoreRoomDatabase) {
        val previousEntity: ShopInfoEntity?
        val entity: ShopInfoEntity?
        synchronized(shopInfoCacheLock) {
            previousEntity = shopInfoCache
            entity = loadScopedShopInfo(database)
            shopInfoCache = entity
            // Example: the provider returns 7 and there is no row 7. The cache becomes null with
            // scope 7 and loaded set to true, so loadShopInfo will not re-read until the binding
            // changes or the cache is cleared.
            shopInfoCacheScopeId = boundShopIdOrNull() ?: entity?.id
            shopInfoCacheLoaded = true
        }
        // Currency, state and time-zone updates run after the lock is released, in the same order
        // as in loadShopInfo.
        CoreMoneyFormatter.publishCurrencyConfiguration()
        _shopInfoState.value = entity
        CoreTimeManager.updateShopTimeZoneId(entity?.timeZone)
        CoreLogger.i(
            TAG,
            "shop_cache_publish " +
                "oldShopId=${previousEntity?.id} oldName=${previousEntity?.name.orEmpty()} " +
                "newShopId=${entity?.id} newName=${entity?.name.orEmpty()} " +
                "oldCurrencyPoint=${previousEntity?.currencyPoint} " +
                "newCurrencyPoint=${entity?.currencyPoint} " +
                "oldCurrencyCalculation=${previousEntity?.currencyCalculation.orEmpty()} " +
                "newCurrencyCalculation=${entity?.currencyCalculation.orEmpty()} " +
                "oldCurrencyFormat=${previousEntity?.currencyFormat.orEmpty()} " +
                "newCurrencyFormat=${entity?.currencyFormat.orEmpty()}"
        )
        // Non-positive ids count as "no shop", so the listener is skipped.
        val newShopId = entity?.id?.takeIf { it > 0L }
        if (newShopId != null) {
            shopContextChangedListener?.invoke(newShopId, entity?.name.orEmpty())
        }
    }

    /**
     * Double-checked: an unlocked fast path, then a recheck under the lock, so concurrent misses
     * read the database only once. Every miss publishes currency, state and time zone, even when
     * another thread filled the cache first, but never invokes the context listener.
     */
    fun loadShopInfo(): ShopInfoEntity? {
        val targetShopId = boundShopIdOrNull()
        // 命中当前门店缓存时不读取数据库。
        if (shopInfoCacheLoaded && isShopInfoCacheInScope(targetShopId)) {
            return shopInfoCache
        }
        val shopInfo = synchronized(shopInfoCacheLock) {
            if (!shopInfoCacheLoaded || !isShopInfoCacheInScope(targetShopId)) {
                val database: CoreRoomDatabase = CoreDatabaseManager.getDatabase()
                shopInfoCache = loadScopedShopInfo(database)
                // A bound id takes precedence over the row id, so a cache that holds null is still
                // tied to the binding it was loaded for.
                shopInfoCacheScopeId = targetShopId ?: shopInfoCache?.id
                shopInfoCacheLoaded = true
            }
            shopInfoCache
        }
        CoreMoneyFormatter.publishCurrencyConfiguration()
        _shopInfoState.value = shopInfo
        CoreTimeManager.updateShopTimeZoneId(shopInfo?.timeZone)
        CoreLogger.i(TAG, "shop_cache_lazy_load shopId=${shopInfo?.id} name=${shopInfo?.name.orEmpty()} currencyPoint=${shopInfo?.currencyPoint} currencyCalculation=${shopInfo?.currencyCalculation.orEmpty()} currencyFormat=${shopInfo?.currencyFormat.orEmpty()}")
        return shopInfo
    }

    /** 用设备绑定返回的门店名称更新本地门店记录；记录不存在或名称未变化时返回 false。 */
    fun updateIdentityFromDeviceBinding(shopId: Long?, shopName: String): Boolean {
        // Returns false for a null or non-positive id, a blank name, a missing row or an unchanged
        // trimmed name. For example, a stored " Main " against "Main" returns false with no write.
        val safeId = shopId?.takeIf { it > 0L } ?: return false
        val safeName = shopName.trim().takeUnless(String::isBlank) ?: return false
        val database = CoreDatabaseManager.getDatabase()
        val current = database.shopInfoDao().getById(safeId) ?: return false
        if (current.name.orEmpty().trim() == safeName) return false
        // Only the name is changed. The full cache refresh that follows publishes it to the
        // StateFlow and the context listener.
        database.shopInfoDao().update(current.copy(name = safeName))
        refreshCacheFromDatabase(database)
        CoreLogger.i(TAG, "shop_identity_update shopId=$safeId oldName=${current.name.orEmpty()} newName=$safeName source=device_binding")
        return true
    }

    /**
     * Never touches the database. A null result can mean not loaded, out of scope, or a loaded
     * empty result.
     */
    fun peekShopInfo(): ShopInfoEntity? {
        val targetShopId = boundShopIdOrNull()
        return if (shopInfoCacheLoaded && isShopInfoCacheInScope(targetShopId)) shopInfoCache else null
    }

    /**
     * Returns cache readiness instead of data availability.
     */
    fun isShopInfoCacheReady(): Boolean {
        val targetShopId = boundShopIdOrNull()
        return shopInfoCacheLoaded && isShopInfoCacheInScope(targetShopId)
    }

    fun isPromotionCacheReady(): Boolean {
        // Also true when both ids are null, which is what refreshPromotionCacheFromDatabase leaves
        // behind when it runs without a current shop.
        val currentShopId = ShopDataScope.currentShopIdOrNull()
        return promotionCacheLoaded && promotionCacheShopId == currentShopId
    }

    fun registerBoundShopIdProvider(provider: () -> Long?) {
        // Registering does not clear caches. A cache loaded earlier keeps the row id as its scope:
        // if the provider returns that same id the cache stays in scope, and any other id forces a
        // reload.
        boundShopIdProvider = provider
    }

    /** 门店信息缓存发布后回调，参数为门店 id 与名称。 */
    fun registerShopContextChangedListener(listener: (Long?, String) -> Unit) {
        shopContextChangedListener = listener
    }

    /**
     * 读取当前门店 ID。
     *
     * 已注册绑定提供者时只返回绑定 id；否则回退到数据库中的门店记录。
     */
    fun currentShopIdOrNull(): Long? {
        if (boundShopIdProvider != null) return boundShopIdOrNull()
        // runCatching turns database errors from loadShopInfo into null, and non-positive ids also
        // become null.
        return (runCatching { loadShopInfo()?.id }.getOrNull()?.takeIf { it > 0L }).also { shopId ->
            if (shopId == null) CoreLogger.w(TAG, "currentShopIdOrNull: both binding and db are null, providerPresent=${boundShopIdProvider != null}")
        }
    }

    /** 只读取绑定提供者给出的门店 id。 */
    fun currentBoundShopIdOrNull(): Long? = boundShopIdOrNull()

    private fun loadScopedShopInfo(database: CoreRoomDatabase): ShopInfoEntity? {
        val targetShopId = boundShopIdOrNull()
        if (targetShopId != null) return database.shopInfoDao().getById(targetShopId)
        // 尚未注册绑定提供者时才能读取唯一门店；绑定已配置却缺失时不返回旧门店。
        return if (boundShopIdProvider == null) database.shopInfoDao().getAll().singleOrNull() else null
    }

    private fun boundShopIdOrNull(): Long? {
        // A throwing provider and an id of zero or below both become null. Because the provider is
        // still registered, loadScopedShopInfo then returns null instead of the single database
        // row.
        return runCatching { boundShopIdProvider?.invoke() }.getOrNull()?.takeIf { it > 0L }
    }

    /**
     * 清空门店信息内存缓存，强制下次读取时从数据库重新加载。
     * 不触碰数据库数据。
     */
    fun clearMemoryCache() {
        // Only shop info is reset; promotion, note and payment caches need their own clear calls.
        synchronized(shopInfoCacheLock) {
            shopInfoCache = null
            shopInfoCacheScopeId = null
            shopInfoCacheLoaded = false
        }
        _shopInfoState.value = null
        CoreMoneyFormatter.publishCurrencyConfiguration()
        CoreTimeManager.updateShopTimeZoneId(null)
    }

    /**
     * Sorted by name, with null names first, then by id. Stalls are read from
     * ShopRuntimeConfigManager, the same manager the stall writes clear.
     */
    fun loadShopStalls(): List<ShopStallEntity> {
        return ShopRuntimeConfigManager.stalls().sortedWith(
            compareBy<ShopStallEntity> { it.name }.thenBy { it.id }
        )
    }

    /**
     * Deletes the stored ".raw" and ".status" keys of the shop-setting sync for this shop before
     * writing promotion rows. The parser here has no deptId require; the owning shop comes from
     * resolveCorrelatedResponseShopId.
     */
    fun applyPromotionSnapshot(rows: JSONArray, token: ShopDataScopeToken): ShopInfoApplyResult {
        ShopDataScope.requireUnchanged(token)
        val database = CoreDatabaseManager.getDatabase()
        val writer = ShopSettingSnapshotWriter(database, token)
        val promotionDao = database.memRechargeSettingDao()
        try {
            writer.step("invalidate promotion aggregate snapshot") {
                ShopDataScope.withUnchanged(token) {
                    // The two keys removed are this base followed by ".raw" and ".status".
                    val base = RealDataSyncTask.SHOP_SETTING.storageKeyForShop(token.shopId)
                    database.coreKeyValueDao().deleteByKeys(listOf("$base.raw", "$base.status"))
                }
            }
            writer.rows(
                "mem_recharge_setting",
                { rows },
                { row -> toMemRechargeSettingEntity(row, token.shopId) },
                MemRechargeSettingEntity::id,
                { promotionDao.getAll(token.shopId) },
                promotionDao::insertAll,
                promotionDao::deleteAll,
            )
        } catch (error: Throwable) {
            // 写入失败时仍发布已提交的优惠；发布中的异常附加到原异常上。
            try {
                writer.step("publish committed promotions") { publishCommittedPromotions(token, database) }
            } catch (publishError: Throwable) {
                if (error !== publishError) error.addSuppressed(publishError)
            }
            throw error
        }
        // The success path publishes under the same step name used on the failure path.
        writer.step("publish committed promotions") { publishCommittedPromotions(token, database) }
        return ShopInfoApplyResult(writer.rowCount, writer.rowCount > 0, writer.failures)
    }

    private fun publishCommittedPromotions(token: ShopDataScopeToken, database: CoreRoomDatabase) {
        // refreshPromotionCacheFromDatabase reads the current scope itself; withUnchanged ties
        // that read to the token's shop.
        ShopDataScope.withUnchanged(token) { refreshPromotionCacheFromDatabase(database) }
    }

    fun peekShopNotes(): List<ShopNoteEntity> {
        val currentShopId = ShopDataScope.currentShopIdOrNull()
        // Returns empty both when notes were never loaded and when they were loaded for another
        // shop.
        return (shopNoteCache.takeIf { shopNoteCacheLoaded && shopNoteCacheShopId == currentShopId }).orEmpty()
    }

    /** 清空门店备注缓存。 */
    fun clearShopNotes() {
        synchronized(shopNoteCacheLock) {
            shopNoteCache = emptyList()
            shopNoteCacheShopId = null
            shopNoteCacheLoaded = false
            _shopNoteState.value = emptyList()
        }
    }

    private fun refreshShopNoteCacheFromDatabase(database: CoreRoomDatabase) {
        // The scope is read before the lock. With no current shop the cache becomes an empty list,
        // marked loaded, with a null shop id.
        val currentShopId = ShopDataScope.currentShopIdOrNull()
        synchronized(shopNoteCacheLock) {
            val notes = currentShopId?.let(database.shopNoteDao()::getAll).orEmpty()
            shopNoteCache = notes
            shopNoteCacheShopId = currentShopId
            shopNoteCacheLoaded = true
            _shopNoteState.value = notes
        }
    }

    /**
     * Requires a current shop. Null status converts to true, so rows without status are kept.
     * Example: rows 9 (status null), 4 (false) and 2 (true) yield [2, 9].
     */
    fun loadAvailablePromotions(): List<MemberPromotionEntity> {
        val targetShopId = ShopDataScope.requireCurrentShopId()
        if (promotionCacheLoaded && promotionCacheShopId == targetShopId) return promotionCache
        synchronized(promotionCacheLock) {
            val needsRefresh = !promotionCacheLoaded || promotionCacheShopId != targetShopId
            // Returning from inside synchronized releases the lock.
            if (!needsRefresh) return promotionCache

            val database: CoreRoomDatabase = CoreDatabaseManager.getDatabase()
            val promotions = database.memRechargeSettingDao()
                .getAll(targetShopId)
                .map { entity -> entity.toMemberPromotionEntity() }
                .filter { it.status }
                .sortedBy { it.id }
            publishPromotionCache(targetShopId, promotions)

            return promotionCache
        }
    }

    fun clearPromotions() {
        synchronized(promotionCacheLock) {
            promotionCache = emptyList()
            promotionCacheShopId = null
            promotionCacheLoaded = false
            _promotionState.value = emptyList()
        }
    }

    /**
     * Same conversion, filter and sort as loadAvailablePromotions, but it always reloads and
     * accepts a missing scope.
     */
    private fun refreshPromotionCacheFromDatabase(database: CoreRoomDatabase) {
        val targetShopId = ShopDataScope.currentShopIdOrNull()
        synchronized(promotionCacheLock) {
            val promotions = targetShopId?.let { shopId ->
                database.memRechargeSettingDao()
                    .getAll(shopId)
                    .map { entity -> entity.toMemberPromotionEntity() }
                    .filter { it.status }
                    .sortedBy { it.id }
            }.orEmpty()
            publishPromotionCache(targetShopId, promotions)
        }
    }

    /**
     * Callers must hold promotionCacheLock; both callers do.
     */
    private fun publishPromotionCache(shopId: Long?, promotions: List<MemberPromotionEntity>) {
        promotionCache = promotions
        promotionCacheShopId = shopId
        promotionCacheLoaded = true
        _promotionState.value = promotions
    }

    /**
     * Null standards and value become zero and null status becomes true, so converted promotions
     * never carry nulls in those fields.
     */
    private fun MemRechargeSettingEntity.toMemberPromotionEntity(): MemberPromotionEntity {
        return MemberPromotionEntity(
            id = id,
            createBy = createBy,
            createTime = createTime,
            updateBy = updateBy,
            updateTime = updateTime,
            type = type,
            standards = standards ?: BigDecimal.ZERO,
            value = value ?: BigDecimal.ZERO,
            status = status ?: true,
            remark = remark,
            deptId = deptId
        )
    }

    /**
     * Keeps the current shop's pay channels whose channel passes isAvailablePayment and is not
     * MEMBER_PAY. A shop channel with no channelId, or one pointing to an unknown channel, is
     * checked against a null channel.
     */
    fun applyPaymentMethodPayload(
        payChannels: List<PayChannelEntity>,
        shopPayChannels: List<ShopPayChannelEntity>
    ) {
        val targetShopId = ShopDataScope.requireCurrentShopId()
        val payChannelById = payChannels.associateBy(PayChannelEntity::id)
        val visibleMethods = shopPayChannels
            .filter { it.deptId == targetShopId }
            .filter { shopPayChannel ->
                val channel = shopPayChannel.channelId?.let(payChannelById::get)
                shopPayChannel.isAvailablePayment(channel) &&
                    PaymentChannelCode.fromValue(channel?.code) != PaymentChannelCode.MEMBER_PAY
            }
        // Publish only if the shop scope did not change while filtering.
        ShopDataScope.requireUnchanged(targetShopId)
        // The full channel map is stored, not only the channels behind visible methods.
        payChannelCache = payChannelById
        paymentMethodCache = visibleMethods
        paymentMethodCacheShopId = targetShopId
    }

    fun availablePaymentMethods(): List<ShopPayChannelEntity> {
        val currentShopId = ShopDataScope.currentShopIdOrNull()
        // A mismatched scope yields an empty list rather than another shop's methods.
        return (paymentMethodCache.takeIf { paymentMethodCacheShopId == currentShopId }).orEmpty()
    }

    fun payChannelMap(): Map<Long, PayChannelEntity> {
        val currentShopId = ShopDataScope.currentShopIdOrNull()
        return (payChannelCache.takeIf { paymentMethodCacheShopId == currentShopId }).orEmpty()
    }

    fun isPaymentMethodCacheReady(): Boolean {
        val currentShopId = ShopDataScope.currentShopIdOrNull()
        // Unlike the other readiness checks, a null scope is never ready.
        return currentShopId != null && paymentMethodCacheShopId == currentShopId
    }

    fun clearPaymentMethods() {
        // No lock is taken; payment caches are never written inside a synchronized block.
        paymentMethodCache = emptyList()
        payChannelCache = emptyMap()
        paymentMethodCacheShopId = null
    }

    /**
     * Without a provider, any loaded cache counts as in scope, so the single-row shop info stays
     * until it is cleared or refreshed.
     */
    private fun isShopInfoCacheInScope(targetShopId: Long?): Boolean {
        // 绑定 provider 已注册时，缓存只在作用域 id 与当前绑定 id 一致时可用。
        return boundShopIdProvider == null || shopInfoCacheScopeId == targetShopId
    }

    /**
     * Rows without an id return null and are skipped. currencyPoint is clamped to 0..3, so 5
     * becomes 3 and -1 becomes 0. An unrecognised delFlag stores null, and malformed numbers or
     * booleans throw, failing the whole row.
     */
    private fun toShopInfoEntity(json: JSONObject): ShopInfoEntity? {
        val id = json.longValue("id") ?: return null
        return ShopInfoEntity(
            id = id,
            name = json.stringValue("name"),
            currencyId = json.longValue("currencyId"),
            currencyPoint = json.intValue("currencyPoint")?.coerceIn(0, 3),
            currencyCalculation = ShopCurrencyCalculation.resolve(json.stringValue("currencyCalculation")).value,
            locationId = json.longValue("locationId"),
            address = json.stringValue("address"),
            businessStatus = json.booleanValue("businessStatus"),
            businessTime = json.stringValue("businessTime"),
            controlPassword = json.stringValue("controlPassword"),
            startDate = json.stringValue("startDate"),
            endDate = json.stringValue("endDate"),
            status = json.booleanValue("status"),
            delFlag = LogicalDeleteFlag.fromValue(json.stringValue("delFlag"))?.value,
            logo = json.stringValue("logo"),
            number = json.stringValue("number"),
            code = json.stringValue("code"),
            taxNumPrefix = json.stringValue("taxNumPrefix"),
            timeZone = json.stringValue("timeZone"),
            productTax = json.booleanValue("productTax"),
            deptId = json.longValue("deptId"),
            createBy = json.stringValue("createBy"),
            createTime = json.stringValue("createTime"),
            updateBy = json.stringValue("updateBy"),
            updateTime = json.stringValue("updateTime"),
            managePassword = json.stringValue("managePassword"),
            sysUser = json.jsonStringValue("sysUser"),
            currencyType = json.getJSONObject("currencyType")?.toShopCurrencyType(),
            currencyFormat = ShopCurrencyFormat.resolve(json.stringValue("currencyFormat")).name
        )
    }

    /**
     * Reads the nested currencyType object with the same field readers, so malformed ids throw
     * here too.
     */
    private fun JSONObject.toShopCurrencyType(): ShopCurrencyType {
        return ShopCurrencyType(
            createBy = stringValue("createBy"),
            createTime = stringValue("createTime"),
            id = longValue("id"),
            countryId = longValue("countryId"),
            name = stringValue("name"),
            originCurrency = stringValue("originCurrency"),
            standardCurrency = stringValue("standardCurrency"),
            chineseName = stringValue("chineseName")
        )
    }

    /**
     * Unrecognised paymentType or chargeType values store null. 费用 is read from a key of the same
     * name.
     */
    private fun toShopAdditionalFeeEntity(json: JSONObject): ShopAdditionalFeeEntity? {
        val id = json.longValue("id") ?: return null
        return ShopAdditionalFeeEntity(
            id = id,
            name = json.stringValue("name"),
            paymentType = ShopAdditionalFeePaymentType.fromValue(json.stringValue("paymentType"))?.value,
            paymentValue = json.decimalValue("paymentValue"),
            applicableType = json.stringValue("applicableType"),
            status = json.booleanValue("status"),
            feeLimit = json.decimalValue("feeLimit"),
            chargeType = ShopAdditionalFeeChargeType.fromValue(json.stringValue("chargeType"))?.value,
            purchasesOver = json.decimalValue("purchasesOver"),
            gst = json.booleanValue("gst"),
            service = json.booleanValue("service"),
            deptId = json.incomingShopId(),
            createBy = json.stringValue("createBy"),
            createTime = json.stringValue("createTime"),
            updateBy = json.stringValue("updateBy"),
            updateTime = json.stringValue("updateTime"),
            费用 = json.decimalValue("费用")
        )
    }

    private fun toShopEraseConfigEntity(json: JSONObject): ShopEraseConfigEntity? {
        val id = json.longValue("id") ?: return null
        return ShopEraseConfigEntity(
            id = id,
            enabled = json.booleanValue("enabled"),
            rule = json.stringValue("rule"),
            name = json.stringValue("name"),
            precision = json.decimalValue("precision"),
            autoEnabled = json.booleanValue("autoEnabled"),
            deptId = json.incomingShopId(),
            createBy = json.stringValue("createBy"),
            createTime = json.stringValue("createTime")
        )
    }

    private fun toShopPayeeBillEntity(json: JSONObject): ShopPayeeBillEntity? {
        val id = json.longValue("id") ?: return null
        return ShopPayeeBillEntity(
            id = id,
            logo = json.stringValue("logo"),
            showNumber = json.booleanValue("showNumber"),
            billName = json.stringValue("billName"),
            companyName = json.stringValue("companyName"),
            companyAddress = json.stringValue("companyAddress"),
            taxNumber = json.stringValue("taxNumber"),
            phone = json.stringValue("phone"),
            position = json.stringValue("position"),
            deptId = json.incomingShopId(),
            createBy = json.stringValue("createBy"),
            createTime = json.stringValue("createTime")
        )
    }

    private fun toShopScanConfigEntity(json: JSONObject): ShopScanConfigEntity? {
        val id = json.longValue("id") ?: return null
        return ShopScanConfigEntity(
            id = id,
            open = json.booleanValue("open"),
            source = json.stringValue("source"),
            type = json.stringValue("type"),
            mode = json.stringValue("mode"),
            orderType = json.stringValue("orderType"),
            payModel = json.stringValue("payModel"),
            autoReceiving = json.booleanValue("autoReceiving"),
            autoSettle = json.booleanValue("autoSettle"),
            current = json.booleanValue("current"),
            payTimeout = json.booleanValue("payTimeout"),
            payTimeoutMin = json.intValue("payTimeoutMin"),
            deptId = json.incomingShopId(),
            createBy = json.stringValue("createBy"),
            createTime = json.stringValue("createTime")
        )
    }

    private fun toShopServiceFeeEntity(json: JSONObject): ShopServiceFeeEntity? {
        val id = json.longValue("id") ?: return null
        return ShopServiceFeeEntity(
            id = id,
            status = json.booleanValue("status"),
            rate = json.decimalValue("rate"),
            take = json.booleanValue("take"),
            deptId = json.incomingShopId(),
            createBy = json.stringValue("createBy"),
            createTime = json.stringValue("createTime"),
            updateBy = json.stringValue("updateBy"),
            updateTime = json.stringValue("updateTime"),
            amount = json.decimalValue("amount")
        )
    }

    /**
     * Does no ownership check itself; the caller compares deptId with its expected shop.
     */
    private fun toShopStallEntity(json: JSONObject): ShopStallEntity? {
        val id = json.longValue("id") ?: return null
        val incomingShopId = json.incomingShopId()
        return ShopStallEntity(id = id, name = json.stringValue("name"), deptId = incomingShopId)
    }

    /**
     * Treats the object as a shop row only when it has an id and at least one currency key or
     * timeZone, so unrelated settings objects with an id are not mistaken for shop info.
     */
    private fun JSONObject.toDirectShopInfoEntityOrNull(): ShopInfoEntity? = takeIf {
        containsKey("id") && (containsKey("currencyPoint") || containsKey("currencyFormat") || containsKey("currencyId") || containsKey("currencyType") || containsKey("timeZone"))
    }?.let { toShopInfoEntity(it) }

    private fun toShopTaxFeeEntity(json: JSONObject): ShopTaxFeeEntity? {
        val id = json.longValue("id") ?: return null
        return ShopTaxFeeEntity(
            id = id,
            status = json.booleanValue("status"),
            name = json.stringValue("name"),
            paymentMethod = json.stringValue("paymentMethod"),
            rate = json.decimalValue("rate"),
            serviceTaxable = json.booleanValue("serviceTaxable"),
            deptId = json.incomingShopId(),
            createBy = json.stringValue("createBy"),
            createTime = json.stringValue("createTime"),
            updateBy = json.stringValue("updateBy"),
            updateTime = json.stringValue("updateTime"),
            labelInfoList = json.jsonStringValue("labelInfoList"),
            amount = json.decimalValue("amount")
        )
    }

    /**
     * The amount must be present and above zero, so "0" throws. Scenes come from "scenes" or else
     * "sceneCodes" and must be a non-empty array or non-blank string; {"scenes": []} throws. An
     * array is stored as JSON text.
     */
    private fun toShopCashDenominationEntity(json: JSONObject): ShopCashDenominationEntity? {
        val id = json.longValue("id") ?: return null
        val amount = requireNotNull(json.decimalValue("amount")) { "现金预设面值金额无效 id=$id" }
        require(amount > BigDecimal.ZERO) { "现金预设面值金额无效 id=$id" }
        val scenes = json.get("scenes") ?: json.get("sceneCodes")
        require(when (scenes) { is JSONArray -> scenes.isNotEmpty(); is String -> scenes.isNotBlank(); else -> false }) { "现金预设面值缺少使用场景 id=$id" }
        return ShopCashDenominationEntity(id = id, amount = amount, scenes = json.jsonStringValue("scenes") ?: json.stringValue("sceneCodes"), sortOrder = json.intValue("sortOrder"), deptId = json.incomingShopId(), createBy = json.stringValue("createBy"), createTime = json.stringValue("createTime"))
    }

    /**
     * The code is trimmed, and a blank code drops the row. isDefault reads "default" before
     * "isDefault" and is false when both are missing. Ownership is resolved against the passed
     * shop id, not the scope.
     */
    private fun toShopNoteEntity(json: JSONObject, expectedShopId: Long): ShopNoteEntity? {
        val id = json.longValue("id") ?: return null
        val code = json.stringValue("code")?.trim()?.takeUnless(String::isBlank) ?: return null
        val deptId = ShopDataScope.resolveCorrelatedResponseShopId(json.longValue("deptId"), expectedShopId)
        return ShopNoteEntity(
            id = id, code = code, details = json.stringValue("details")?.trim(),
            isDefault = json.booleanValue("default", "isDefault") ?: false,
            deptId = deptId, createBy = json.stringValue("createBy"), createTime = json.stringValue("createTime"),
        )
    }

    /**
     * A missing status defaults to true, matching the conversion in toMemberPromotionEntity.
     */
    private fun toMemRechargeSettingEntity(json: JSONObject, expectedShopId: Long): MemRechargeSettingEntity? {
        val id = json.longValue("id") ?: return null
        val deptId = ShopDataScope.resolveCorrelatedResponseShopId(json.longValue("deptId"), expectedShopId)
        return MemRechargeSettingEntity(
            id = id,
            type = json.stringValue("type"),
            standards = json.decimalValue("standards"),
            value = json.decimalValue("value"),
            status = json.booleanValue("status") ?: true,
            remark = json.stringValue("remark"),
            deptId = deptId,
            createTime = json.stringValue("createTime"),
            createBy = json.stringValue("createBy"),
            updateTime = json.stringValue("updateTime"),
            updateBy = json.stringValue("updateBy")
        )
    }

    /**
     * Returns the first present key's value, even when that value is null, without trying later
     * keys.
     */
    private fun JSONObject.stringValue(vararg keys: String): String? {
        keys.forEach { key -> if (containsKey(key)) return getString(key) }
        return null
    }

    /**
     * The expected shop is read from ShopDataScope at parse time, not from the caller's token.
     */
    private fun JSONObject.incomingShopId(): Long {
        val expectedShopId = ShopDataScope.requireCurrentShopId()
        return ShopDataScope.resolveCorrelatedResponseShopId(longValue("deptId"), expectedShopId)
    }

    /**
     * Accepts Boolean values, numbers whose text is "1" or "0", and strings "true"/"false" in any
     * case or "1"/"0"; anything else throws. Examples: "TRUE" gives true, 1.0 gives text "1.0" and
     * throws, and a null value returns null without checking later keys.
     */
    private fun JSONObject.booleanValue(vararg keys: String): Boolean? {
        keys.forEach { key ->
            if (!containsKey(key)) return@forEach
            return when (val value = get(key)) {
                is Boolean -> value
                is Number -> when (value.toString()) { "1" -> true; "0" -> false; else -> error("店铺配置布尔字段无效 field=$key value=$value") }
                null -> null
                else -> {
                    val text = value.toString()
                    when {
                        text.equals("true", ignoreCase = true) || text == "1" -> true
                        text.equals("false", ignoreCase = true) || text == "0" -> false
                        else -> error("店铺配置布尔字段无效 field=$key value=$value")
                    }
                }
            }
        }
        return null
    }

    /**
     * String values are kept as they are; other values are serialised with JSON.toJSONString, so
     * arrays and objects are stored as JSON text.
     */
    private fun JSONObject.jsonStringValue(vararg keys: String): String? {
        keys.forEach { key ->
            if (!containsKey(key)) return@forEach
            val value = get(key) ?: return null
            return if (value is String) value else JSON.toJSONString(value)
        }
        return null
    }

    /**
     * Absent or null values give null. Other values are parsed from their text, so 12 and "12"
     * work, while 12.5 throws rather than being truncated.
     */
    private fun JSONObject.longValue(vararg keys: String): Long? {
        val key = keys.firstOrNull { containsKey(it) } ?: return null
        val value = get(key) ?: return null
        return value.toString().toLongOrNull()
            ?: throw IllegalArgumentException("店铺配置字段类型无效 field=$key value=$value")
    }

    /**
     * Values that overflow Int, such as 3000000000, fail toIntOrNull and throw.
     */
    private fun JSONObject.intValue(vararg keys: String): Int? {
        val key = keys.firstOrNull { containsKey(it) } ?: return null
        val value = get(key) ?: return null
        return value.toString().toIntOrNull()
            ?: throw IllegalArgumentException("店铺配置字段类型无效 field=$key value=$value")
    }

    /**
     * Parsed from the value's text, so "12.50" keeps scale 2 and "abc" throws.
     */
    private fun JSONObject.decimalValue(vararg keys: String): BigDecimal? {
        val key = keys.firstOrNull { containsKey(it) } ?: return null
        val value = get(key) ?: return null
        return value.toString().toBigDecimalOrNull()
            ?: throw IllegalArgumentException("店铺配置字段类型无效 field=$key value=$value")
    }
}
