/*
 * Translates sync tasks and push-notification routes into master-data distribution scopes. Routes
 * and tasks that must not feed the master-data snapshot fail fast with an exception instead of
 * yielding a scope. Several tasks reuse route mappings through forRoute, so they pass its
 * desk-runtime check. Single-entity routes use dataId to build row selectors, and forTasks folds
 * per-task scopes together with mergedWith.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.realdata.RealDataPushApiRoute
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask

object MasterDataDistributionScopes {
    fun forDeskData(): MasterDataDistributionScope = DESK_BASE

    /**
     * Duplicate tasks are dropped before merging, and an empty collection throws
     * IllegalStateException. For example, [GOODS_DATA, GOODS_ITEMS] merges into the 16 GOODS
     * tables with no selectors, because GOODS already lists every table of GOODS_ITEMS whole.
     */
    fun forTasks(tasks: Collection<RealDataSyncTask>): MasterDataDistributionScope {
        return tasks.distinct()
            .map(::forTask)
            .reduceOrNull { acc, scope -> acc.mergedWith(scope) }
            ?: error("主数据任务作用域不能为空")
    }

    fun forRoute(route: RealDataPushApiRoute, dataId: Long? = null): MasterDataDistributionScope {
        // This check runs before the when, so a route flagged affectsDeskRuntime fails with
        // IllegalArgumentException even if it has a branch below.
        require(!route.affectsDeskRuntime) {
            "桌台运行态必须走单桌增量消息 route=${route.name}"
        }
        return when (route) {
            // A positive dataId narrows employee_user to that USER_ID. A null, zero or negative id
            // falls back to the whole table instead of failing, unlike the goods and package
            // single routes.
            RealDataPushApiRoute.EMPLOYEE -> dataId?.takeIf { it > 0L }?.let(::singleEmployeeScope)
                ?: scope("employee_user")
            // This route goes through the task mapping so that it carries core_key_value and the
            // SHOP_SETTING cache task.
            RealDataPushApiRoute.SHOP_SETTING -> forTask(RealDataSyncTask.SHOP_SETTING)
            RealDataPushApiRoute.SHOP_TAX_FEES -> scope("shop_tax_fee")
            RealDataPushApiRoute.SHOP_STALLS -> scope("shop_stall")
            RealDataPushApiRoute.SHOP_SERVICE_FEE -> scope("shop_service_fee")
            RealDataPushApiRoute.SHOP_SCAN_CONFIG -> scope("shop_scan_config")
            // These branches throw IllegalStateException, so callers must route these
            // notifications to their own fact syncs.
            RealDataPushApiRoute.SHOP_CALL_CONFIG ->
                error("叫号配置必须走 PICKUP_FACT 独立事实同步")
            RealDataPushApiRoute.DINING_QUEUE_CONFIG ->
                error("排号配置不并入门店聚合快照")
            RealDataPushApiRoute.SHOP_PAYEE_BILL -> scope("shop_payee_bill")
            RealDataPushApiRoute.SHOP_INFO -> scope("shop_info")
            RealDataPushApiRoute.SHOP_ERASE_CONFIGS -> scope("shop_erase_config")
            RealDataPushApiRoute.SHOP_ADDITIONAL_FEES -> scope("shop_additional_fee")
            RealDataPushApiRoute.SHOP_NOTES -> scope("shop_note")
            RealDataPushApiRoute.SHOP_CASH_DENOMINATIONS -> scope("shop_cash_denomination")
            RealDataPushApiRoute.AD_SETTING,
            RealDataPushApiRoute.AD_PLANS -> ADVERTISEMENT
            RealDataPushApiRoute.PAYMENT_SETTING -> PAYMENT
            RealDataPushApiRoute.MEMBER_PROMOTIONS -> scope("mem_recharge_setting")
            RealDataPushApiRoute.GOODS_TYPE_INFO -> scope(
                "goods_category",
                "goods_unit",
                "goods_label",
                "goods_practice_category",
                "goods_ingredient_category"
            )
            RealDataPushApiRoute.GOODS_SUPPLIES_INFO -> scope(
                "goods_specification",
                "goods_practice",
                "goods_ingredient"
            )
            RealDataPushApiRoute.GOODS_PACKAGE_INFO -> scope(
                "goods_package",
                "ass_package_goods"
            )
            // requireDataId throws for a missing or non-positive id, so this route never widens to
            // the whole table.
            RealDataPushApiRoute.GOODS_SINGLE_PACKAGE -> singlePackageScope(requireDataId(route, dataId))
            RealDataPushApiRoute.GOODS_LABELS -> scope("goods_label")
            RealDataPushApiRoute.GOODS_PRACTICE_CATEGORIES -> scope("goods_practice_category")
            RealDataPushApiRoute.GOODS_INGREDIENT_CATEGORIES -> scope("goods_ingredient_category")
            RealDataPushApiRoute.GOODS_UNITS -> scope("goods_unit")
            RealDataPushApiRoute.GOODS_PACKAGES -> scope("goods_package")
            RealDataPushApiRoute.GOODS_INFO -> scope(
                "goods_info",
                "ass_goods_specification",
                "ass_goods_practice",
                "ass_goods_ingredient",
                "ass_goods_label"
            )
            // This branch also needs a positive dataId, and it narrows goods_info plus five
            // association tables to one goods.
            RealDataPushApiRoute.GOODS_SINGLE_INFO -> singleGoodsScope(requireDataId(route, dataId))
            RealDataPushApiRoute.GOODS_CATEGORIES -> scope("goods_category")
            RealDataPushApiRoute.GOODS_SPECIFICATIONS -> scope("goods_specification")
            RealDataPushApiRoute.GOODS_PRACTICES -> scope("goods_practice")
            RealDataPushApiRoute.GOODS_INGREDIENTS -> scope("goods_ingredient")
            RealDataPushApiRoute.INVENTORY_STOCK ->
                error("后台库存通知不产生主数据变更，本地库存走正式库存同步")
            RealDataPushApiRoute.DESK_DATA -> DESK_BASE
            RealDataPushApiRoute.DESK_AREAS -> scope("desk_area")
            RealDataPushApiRoute.DESK_MODELS -> scope("desk_model")
            RealDataPushApiRoute.DESK_INFOS -> scope("desk_info")
            RealDataPushApiRoute.DESK_STATUS,
            RealDataPushApiRoute.DESK_RECORDS ->
                error("桌台运行态不得进入主数据表快照 route=${route.name}")
        }
    }

    /**
     * SHOP_SETTING and SHOP_CONFIGURATION are the only mappings that carry cache task names, so
     * they are the only ones that must list core_key_value. The last six branches reuse forRoute
     * mappings.
     */
    private fun forTask(task: RealDataSyncTask): MasterDataDistributionScope = when (task) {
        RealDataSyncTask.EMPLOYEE -> scope("employee_user")
        // These 12 tables include all 10 of SHOP_CONFIGURATION. Merging the two tasks keeps these
        // 12 and both cache task names.
        RealDataSyncTask.SHOP_SETTING -> scope(
            "core_key_value",
            "shop_info",
            "shop_note",
            "shop_payee_bill",
            "shop_stall",
            "mem_recharge_setting",
            "shop_scan_config",
            "shop_erase_config",
            "shop_additional_fee",
            "shop_tax_fee",
            "shop_service_fee",
            "shop_cash_denomination",
            cacheTaskNames = setOf("SHOP_SETTING")
        )
        RealDataSyncTask.AD_SETTING -> ADVERTISEMENT
        RealDataSyncTask.PAYMENT_SETTING -> PAYMENT
        RealDataSyncTask.GOODS_DATA -> GOODS
        RealDataSyncTask.DESK_DATA -> DESK_BASE
        RealDataSyncTask.DINING_QUEUE_CONFIG -> error("排号配置走独立事实同步")
        RealDataSyncTask.SHOP_CONFIGURATION -> scope(
            "core_key_value",
            "shop_info",
            "shop_payee_bill",
            "shop_stall",
            "shop_scan_config",
            "shop_erase_config",
            "shop_additional_fee",
            "shop_tax_fee",
            "shop_service_fee",
            "shop_cash_denomination",
            cacheTaskNames = setOf("SHOP_CONFIGURATION")
        )
        RealDataSyncTask.SHOP_NOTES -> forRoute(RealDataPushApiRoute.SHOP_NOTES)
        RealDataSyncTask.MEMBER_PROMOTIONS -> forRoute(RealDataPushApiRoute.MEMBER_PROMOTIONS)
        RealDataSyncTask.GOODS_TYPES -> forRoute(RealDataPushApiRoute.GOODS_TYPE_INFO)
        RealDataSyncTask.GOODS_SUPPLIES -> forRoute(RealDataPushApiRoute.GOODS_SUPPLIES_INFO)
        RealDataSyncTask.GOODS_ITEMS -> forRoute(RealDataPushApiRoute.GOODS_INFO)
        RealDataSyncTask.GOODS_PACKAGES -> forRoute(RealDataPushApiRoute.GOODS_PACKAGE_INFO)
    }

    /**
     * The varargs collapse into a set, so repeated names count once, and no row selectors are set.
     * Calling it with no names would fail the non-empty check in MasterDataDistributionScope.
     */
    private fun scope(
        vararg tableNames: String,
        cacheTaskNames: Set<String> = emptySet()
    ): MasterDataDistributionScope = MasterDataDistributionScope(tableNames.toSet(), cacheTaskNames)

    private fun singleEmployeeScope(employeeId: Long): MasterDataDistributionScope = MasterDataDistributionScope(
        tableNames = setOf("employee_user"),
        rowSelectors = mapOf(
            "employee_user" to MasterDataRowSelector(
                column = MasterDataRowSelectorColumn.USER_ID,
                ids = setOf(employeeId)
            )
        )
    )

    /**
     * goods_info is selected by its own ID, while each association table, including
     * ass_package_goods, is selected by GOODS_ID. The shared goodsSelector instance applies the
     * same single id to all five.
     */
    private fun singleGoodsScope(goodsId: Long): MasterDataDistributionScope {
        val goodsSelector = MasterDataRowSelector(
            column = MasterDataRowSelectorColumn.GOODS_ID,
            ids = setOf(goodsId)
        )
        return MasterDataDistributionScope(
            tableNames = setOf(
                "goods_info",
                "ass_goods_specification",
                "ass_goods_practice",
                "ass_goods_ingredient",
                "ass_package_goods",
                "ass_goods_label"
            ),
            rowSelectors = mapOf(
                "goods_info" to MasterDataRowSelector(
                    column = MasterDataRowSelectorColumn.ID,
                    ids = setOf(goodsId)
                ),
                "ass_goods_specification" to goodsSelector,
                "ass_goods_practice" to goodsSelector,
                "ass_goods_ingredient" to goodsSelector,
                "ass_package_goods" to goodsSelector,
                "ass_goods_label" to goodsSelector
            )
        )
    }

    /**
     * The package row is matched by ID, and its contents in ass_package_goods by PACKAGE_ID.
     * Merging with a single-goods scope therefore widens ass_package_goods to the whole table.
     */
    private fun singlePackageScope(packageId: Long): MasterDataDistributionScope = MasterDataDistributionScope(
        tableNames = setOf("goods_package", "ass_package_goods"),
        rowSelectors = mapOf(
            "goods_package" to MasterDataRowSelector(
                column = MasterDataRowSelectorColumn.ID,
                ids = setOf(packageId)
            ),
            "ass_package_goods" to MasterDataRowSelector(
                column = MasterDataRowSelectorColumn.PACKAGE_ID,
                ids = setOf(packageId)
            )
        )
    )

    /**
     * Both a null and a value of 0 or less fail with IllegalArgumentException naming the route.
     * After the require, Kotlin smart-casts dataId to a non-null Long.
     */
    private fun requireDataId(route: RealDataPushApiRoute, dataId: Long?): Long {
        require(dataId != null && dataId > 0L) {
            "单实体主数据路由缺少有效 dataId route=${route.name}"
        }
        return dataId
    }

    /**
     * These shared scopes are built once, during initialization of the object. They carry no
     * selectors or cache tasks, so every route or task returning them ships whole tables.
     */
    private val PAYMENT = scope("pay_channel", "shop_pay_channel")
    private val ADVERTISEMENT = scope("ad_plan", "ad_material")
    private val DESK_BASE = scope("desk_area", "desk_model", "desk_info")
    /**
     * GOODS also includes goods_inventory, which no goods route scope in forRoute lists.
     */
    private val GOODS = scope(
        "goods_category",
        "goods_unit",
        "goods_label",
        "goods_info",
        "goods_package",
        "goods_inventory",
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
}
