/*
 * Routes backend push notifications to sync work: each entry lists the API path templates it
 * answers to, the sync task it feeds, an optional response key and per-route flags. An incoming
 * api string goes through resolve, which normalizes it and picks the first entry whose template
 * matches; supports then filters by push action. For a resolved route, fetchRawBody calls the
 * matching RealDataApiService method and blocks for the body text, while requestPath returns the
 * gateway-prefixed path of that same request. Entries flagged requiresDataId need a non-null
 * dataId in both methods, and a few entries throw instead of fetching.
 */
package com.selvero.xyxpos.core.data.realdata

import com.selvero.xyxpos.core.network.push.BackendPushActionType
import java.net.URI

/**
 * Default action set for every entry; DINING_QUEUE_CONFIG is the only one that narrows it, to
 * REFRESH alone.
 */
private val DATA_CHANGE_ACTIONS = setOf(
    BackendPushActionType.ADD,
    BackendPushActionType.UPDATE,
    BackendPushActionType.DELETE,
    BackendPushActionType.REFRESH
)

/**
 * Templates are written without the gateway prefix and are normalized the same way as incoming
 * paths before comparing; a template may end in an {id} placeholder. responseKey is null for
 * several entries, and requiresDataId is set exactly on the four entries whose templates carry
 * {id}, which are also where both methods call requireNotNull(dataId).
 */
enum class RealDataPushApiRoute(
    private val apiTemplates: Set<String>,
    val task: RealDataSyncTask,
    val responseKey: String?,
    val standaloneGoodsSnapshot: Boolean = false,
    val requiresDataId: Boolean = false,
    val affectsSettlementConfig: Boolean = false,
    val affectsDeskRuntime: Boolean = false,
    private val supportedActions: Set<BackendPushActionType> = DATA_CHANGE_ACTIONS
) {
    // Declaration order is the search order of resolve, so a new entry whose template overlaps an
    // existing one wins only if listed earlier. Several entries share one task: many shop routes
    // all map to SHOP_SETTING and differ in templates, responseKey and flags.
    EMPLOYEE(setOf("/rest/sys/user/getUserList"), RealDataSyncTask.EMPLOYEE, "employees"),
    SHOP_SETTING(setOf("/rest/app/shopInfo/getShopInfoVO"), RealDataSyncTask.SHOP_SETTING, null, affectsSettlementConfig = true),
    SHOP_TAX_FEES(setOf("/rest/app/shopInfo/getShopTaxFees"), RealDataSyncTask.SHOP_SETTING, "shopTaxFees", affectsSettlementConfig = true),
    SHOP_STALLS(setOf("/rest/app/shopInfo/getShopStalls"), RealDataSyncTask.SHOP_SETTING, "shopStalls"),
    SHOP_SERVICE_FEE(setOf("/rest/app/shopInfo/getShopServiceFee"), RealDataSyncTask.SHOP_SETTING, "shopServiceFee", affectsSettlementConfig = true),
    SHOP_SCAN_CONFIG(setOf("/rest/app/shopInfo/getShopScanConfig"), RealDataSyncTask.SHOP_SETTING, "shopScanConfig"),
    SHOP_CALL_CONFIG(setOf("/rest/app/shopCallConfig"), RealDataSyncTask.SHOP_SETTING, null),
    DINING_QUEUE_CONFIG(
        apiTemplates = setOf("/rest/app/queueSetting", "/rest/app/queueConfig/page"),
        task = RealDataSyncTask.DINING_QUEUE_CONFIG,
        responseKey = null,
        supportedActions = setOf(BackendPushActionType.REFRESH)
    ),
    SHOP_PAYEE_BILL(setOf("/rest/app/shopInfo/getShopPayeeBill"), RealDataSyncTask.SHOP_SETTING, "shopPayeeBill"),
    SHOP_INFO(setOf("/rest/app/shopInfo/getShopInfo"), RealDataSyncTask.SHOP_SETTING, "shopInfo"),
    SHOP_ERASE_CONFIGS(setOf("/rest/app/shopInfo/getShopEraseConfigs"), RealDataSyncTask.SHOP_SETTING, "shopEraseConfigs", affectsSettlementConfig = true),
    SHOP_ADDITIONAL_FEES(setOf("/rest/app/shopInfo/getShopAdditionalFees"), RealDataSyncTask.SHOP_SETTING, "shopAdditionalFees", affectsSettlementConfig = true),
    SHOP_NOTES(setOf("/rest/app/shopInfo/getShopNotes"), RealDataSyncTask.SHOP_SETTING, "shopNotes"),
    SHOP_CASH_DENOMINATIONS(setOf("/rest/app/shopInfo/getShopCashDenominations"), RealDataSyncTask.SHOP_SETTING, "shopCashDenominations"),
    AD_SETTING(setOf("/rest/shopInfo/ad/getAdInfoVO"), RealDataSyncTask.AD_SETTING, null),
    AD_PLANS(setOf("/rest/shopInfo/ad/planListBySn"), RealDataSyncTask.AD_SETTING, "adPlans"),
    PAYMENT_SETTING(
        apiTemplates = setOf(
            "/rest/app/pay/listByShopId",
            "/rest/app/pay/listCashlezQrisConfig"
        ),
        task = RealDataSyncTask.PAYMENT_SETTING,
        responseKey = "shopPayChannels",
        affectsSettlementConfig = true
    ),
    MEMBER_PROMOTIONS(setOf("/rest/mem/user/page"), RealDataSyncTask.SHOP_SETTING, "memberPromotions"),
    GOODS_TYPE_INFO(setOf("/rest/app/data/getTypeInfoVO"), RealDataSyncTask.GOODS_DATA, "typeInfo"),
    GOODS_SUPPLIES_INFO(setOf("/rest/app/data/getSuppliesInfoVO"), RealDataSyncTask.GOODS_DATA, "suppliesInfo"),
    GOODS_PACKAGE_INFO(setOf("/rest/app/data/getPackageInfoVO"), RealDataSyncTask.GOODS_DATA, "packageInfo"),
    GOODS_LABELS(setOf("/rest/app/data/getLabels"), RealDataSyncTask.GOODS_DATA, "labels", standaloneGoodsSnapshot = true),
    GOODS_PRACTICE_CATEGORIES(setOf("/rest/app/data/getPracticeCategories"), RealDataSyncTask.GOODS_DATA, "practiceCategories", standaloneGoodsSnapshot = true),
    GOODS_INGREDIENT_CATEGORIES(setOf("/rest/app/data/getIngredientCategories"), RealDataSyncTask.GOODS_DATA, "ingredientCategories", standaloneGoodsSnapshot = true),
    GOODS_UNITS(setOf("/rest/app/data/getGoodsUnits"), RealDataSyncTask.GOODS_DATA, "goodsUnits", standaloneGoodsSnapshot = true),
    GOODS_PACKAGES(setOf("/rest/app/data/getGoodsPackages"), RealDataSyncTask.GOODS_DATA, "goodsPackagesStandalone", standaloneGoodsSnapshot = true),
    GOODS_INFO(setOf("/rest/app/data/getGoodsInfoVO"), RealDataSyncTask.GOODS_DATA, "goodsInfo"),
    GOODS_SINGLE_INFO(setOf("/rest/app/goods/getGoodsInfo/{id}"), RealDataSyncTask.GOODS_DATA, null, requiresDataId = true),
    GOODS_SINGLE_PACKAGE(setOf("/rest/app/goods/getGoodsPackage/{id}"), RealDataSyncTask.GOODS_DATA, null, requiresDataId = true),
    GOODS_CATEGORIES(setOf("/rest/app/data/getGoodsCategories"), RealDataSyncTask.GOODS_DATA, "goodsCategories", standaloneGoodsSnapshot = true),
    GOODS_SPECIFICATIONS(
        setOf("/rest/app/data/getGoodsSpecifications"),
        RealDataSyncTask.GOODS_DATA,
        "goodsSpecifications",
        standaloneGoodsSnapshot = true
    ),
    GOODS_PRACTICES(setOf("/rest/app/data/getGoodsPractices"), RealDataSyncTask.GOODS_DATA, "goodsPractices", standaloneGoodsSnapshot = true),
    GOODS_INGREDIENTS(setOf("/rest/app/data/getGoodsIngredients"), RealDataSyncTask.GOODS_DATA, "goodsIngredients", standaloneGoodsSnapshot = true),
    INVENTORY_STOCK(setOf("/rest/app/data/syncStock"), RealDataSyncTask.GOODS_DATA, null),
    DESK_DATA(setOf("/rest/app/data/getDeskVO"), RealDataSyncTask.DESK_DATA, null),
    DESK_AREAS(setOf("/rest/app/desk/getDeskAreas"), RealDataSyncTask.DESK_DATA, "deskAreas"),
    DESK_MODELS(setOf("/rest/app/data/getDeskModels"), RealDataSyncTask.DESK_DATA, "deskModels"),
    DESK_INFOS(setOf("/rest/app/data/getDeskInfos"), RealDataSyncTask.DESK_DATA, "deskInfos"),
    DESK_STATUS(setOf("/rest/app/desk/getDeskInfo/{id}"), RealDataSyncTask.DESK_DATA, null, requiresDataId = true, affectsDeskRuntime = true),
    DESK_RECORDS(setOf("/rest/app/data/getDeskRecords/{id}"), RealDataSyncTask.DESK_DATA, null, requiresDataId = true, affectsDeskRuntime = true);

    // For example, DINING_QUEUE_CONFIG.supports(ADD) is false while EMPLOYEE.supports(ADD) is
    // true.
    fun supports(action: BackendPushActionType): Boolean = action in supportedActions

    // Blocks the calling thread on the Retrofit Single and reads the whole body once through
    // ResponseBody.string(); request errors surface as exceptions from blockingGet.
    // DINING_QUEUE_CONFIG, AD_PLANS and INVENTORY_STOCK throw IllegalStateException here instead
    // of making a request, so callers must handle them before calling this.
    fun fetchRawBody(apiService: RealDataApiService, dataId: Long?): String = when (this) {
        EMPLOYEE -> apiService.fetchEmployeeData()
        SHOP_SETTING -> apiService.fetchShopSetting()
        SHOP_TAX_FEES -> apiService.fetchShopTaxFees()
        SHOP_STALLS -> apiService.fetchShopStalls()
        SHOP_SERVICE_FEE -> apiService.fetchShopServiceFee()
        SHOP_SCAN_CONFIG -> apiService.fetchShopScanConfig()
        SHOP_CALL_CONFIG -> apiService.fetchShopCallConfig()
        DINING_QUEUE_CONFIG -> error("排号配置由分页仓库统一读取")
        SHOP_PAYEE_BILL -> apiService.fetchShopPayeeBill()
        SHOP_INFO -> apiService.fetchShopInfo()
        SHOP_ERASE_CONFIGS -> apiService.fetchShopEraseConfigs()
        SHOP_ADDITIONAL_FEES -> apiService.fetchShopAdditionalFees()
        SHOP_NOTES -> apiService.fetchShopNotes()
        SHOP_CASH_DENOMINATIONS -> apiService.fetchShopCashDenominations()
        AD_SETTING -> apiService.fetchAdSetting()
        // The message requires mapping AD_PLANS to AD_SETTING before fetching, since the AD_PLANS
        // path only serves to recognize the change notice.
        AD_PLANS -> error("广告计划路径仅用于识别变更通知，必须先归一化到 AD_SETTING")
        PAYMENT_SETTING -> apiService.fetchPaymentSetting()
        MEMBER_PROMOTIONS -> apiService.fetchMemberPromotions()
        GOODS_TYPE_INFO -> apiService.fetchGoodsTypeInfo()
        GOODS_SUPPLIES_INFO -> apiService.fetchGoodsSuppliesInfo()
        GOODS_PACKAGE_INFO -> apiService.fetchGoodsPackageInfo()
        GOODS_LABELS -> apiService.fetchGoodsLabels()
        GOODS_PRACTICE_CATEGORIES -> apiService.fetchGoodsPracticeCategories()
        GOODS_INGREDIENT_CATEGORIES -> apiService.fetchGoodsIngredientCategories()
        GOODS_UNITS -> apiService.fetchGoodsUnits()
        GOODS_PACKAGES -> apiService.fetchGoodsPackages()
        GOODS_INFO -> apiService.fetchGoodsInfo()
        // requireNotNull throws IllegalArgumentException before any request when dataId is null.
        GOODS_SINGLE_INFO -> apiService.fetchSingleGoodsInfo(requireNotNull(dataId))
        GOODS_SINGLE_PACKAGE -> apiService.fetchSingleGoodsPackage(requireNotNull(dataId))
        GOODS_CATEGORIES -> apiService.fetchGoodsCategories()
        GOODS_SPECIFICATIONS -> apiService.fetchGoodsSpecifications()
        GOODS_PRACTICES -> apiService.fetchGoodsPractices()
        GOODS_INGREDIENTS -> apiService.fetchGoodsIngredients()
        INVENTORY_STOCK -> error("库存通知仅消费，不存在后台余额读取请求")
        DESK_DATA -> apiService.fetchDeskData()
        DESK_AREAS -> apiService.fetchDeskAreas()
        DESK_MODELS -> apiService.fetchDeskModels()
        DESK_INFOS -> apiService.fetchDeskInfos()
        DESK_STATUS -> apiService.fetchDeskStatus(requireNotNull(dataId))
        DESK_RECORDS -> apiService.fetchDeskRecords(requireNotNull(dataId))
    }.blockingGet().string()

    // Mirrors the Retrofit paths with the gateway prefix kept and {id} filled in, e.g. DESK_STATUS
    // with dataId 42 gives /business/rest/app/desk/getDeskInfo/42. Unlike fetchRawBody,
    // DINING_QUEUE_CONFIG and AD_PLANS return a path here; INVENTORY_STOCK still throws.
    fun requestPath(dataId: Long?): String = when (this) {
        EMPLOYEE -> "/admin/rest/sys/user/getUserList"
        SHOP_SETTING -> "/organize/rest/app/shopInfo/getShopInfoVO"
        SHOP_TAX_FEES -> "/organize/rest/app/shopInfo/getShopTaxFees"
        SHOP_STALLS -> "/organize/rest/app/shopInfo/getShopStalls"
        SHOP_SERVICE_FEE -> "/organize/rest/app/shopInfo/getShopServiceFee"
        SHOP_SCAN_CONFIG -> "/organize/rest/app/shopInfo/getShopScanConfig"
        SHOP_CALL_CONFIG -> "/organize/shopCallConfig"
        DINING_QUEUE_CONFIG -> "/business/rest/app/queueSetting"
        SHOP_PAYEE_BILL -> "/organize/rest/app/shopInfo/getShopPayeeBill"
        SHOP_INFO -> "/organize/rest/app/shopInfo/getShopInfo"
        SHOP_ERASE_CONFIGS -> "/organize/rest/app/shopInfo/getShopEraseConfigs"
        SHOP_ADDITIONAL_FEES -> "/organize/rest/app/shopInfo/getShopAdditionalFees"
        SHOP_NOTES -> "/organize/rest/app/shopInfo/getShopNotes"
        SHOP_CASH_DENOMINATIONS -> "/organize/rest/app/shopInfo/getShopCashDenominations"
        // AD_PLANS has no request of its own, so it reports the path of the AD_SETTING fetch.
        AD_SETTING, AD_PLANS -> "/organize/rest/shopInfo/ad/getAdInfoVO"
        PAYMENT_SETTING -> "/pay/rest/app/pay/listByShopId"
        MEMBER_PROMOTIONS -> "/member/rest/mem/user/page"
        GOODS_TYPE_INFO -> "/business/rest/app/data/getTypeInfoVO"
        GOODS_SUPPLIES_INFO -> "/business/rest/app/data/getSuppliesInfoVO"
        GOODS_PACKAGE_INFO -> "/business/rest/app/data/getPackageInfoVO"
        GOODS_LABELS -> "/business/rest/app/data/getLabels"
        GOODS_PRACTICE_CATEGORIES -> "/business/rest/app/data/getPracticeCategories"
        GOODS_INGREDIENT_CATEGORIES -> "/business/rest/app/data/getIngredientCategories"
        GOODS_UNITS -> "/business/rest/app/data/getGoodsUnits"
        GOODS_PACKAGES -> "/business/rest/app/data/getGoodsPackages"
        GOODS_INFO -> "/business/rest/app/data/getGoodsInfoVO"
        GOODS_SINGLE_INFO -> "/business/rest/app/goods/getGoodsInfo/{id}".replace("{id}", requireNotNull(dataId).toString())
        GOODS_SINGLE_PACKAGE -> "/business/rest/app/goods/getGoodsPackage/{id}".replace("{id}", requireNotNull(dataId).toString())
        GOODS_CATEGORIES -> "/business/rest/app/data/getGoodsCategories"
        GOODS_SPECIFICATIONS -> "/business/rest/app/data/getGoodsSpecifications"
        GOODS_PRACTICES -> "/business/rest/app/data/getGoodsPractices"
        GOODS_INGREDIENTS -> "/business/rest/app/data/getGoodsIngredients"
        INVENTORY_STOCK -> error("库存通知不产生HTTP读取")
        DESK_DATA -> "/business/rest/app/data/getDeskVO"
        DESK_AREAS -> "/business/rest/app/desk/getDeskAreas"
        DESK_MODELS -> "/business/rest/app/data/getDeskModels"
        DESK_INFOS -> "/business/rest/app/data/getDeskInfos"
        DESK_STATUS -> "/business/rest/app/desk/getDeskInfo/{id}".replace("{id}", requireNotNull(dataId).toString())
        DESK_RECORDS -> "/business/rest/app/data/getDeskRecords/{id}".replace("{id}", requireNotNull(dataId).toString())
    }

    companion object {
        /**
         * Gateway segments stripped from the front of incoming paths, so a push with or without
         * the gateway prefix normalizes to the same template form.
         */
        private val GATEWAY_ROUTES = listOf(
            "/admin",
            "/organize",
            "/business",
            "/pay",
            "/member",
            "/middleware"
        )

        /**
         * Returns null when no entry matches. Worked cases: /business/rest/app/goods/getGoodsInfo
         * with no dataId gives GOODS_INFO; the same path with dataId "7" skips the shortcut and
         * matches GOODS_SINGLE_INFO through its {id} prefix; /rest/app/goods/getGoodsInfo/7 gives
         * GOODS_SINGLE_INFO whatever dataId is. A blank dataId counts as missing.
         */
        fun resolve(api: String, dataId: String? = null): RealDataPushApiRoute? {
            val normalized = normalizeApiPath(api)
            // Normalizing this template fails URI parsing because of the braces and falls back to
            // plain text, then substringBefore("/{") leaves /rest/app/goods/getGoodsInfo as the
            // bare single-goods path.
            val goodsInfoTemplate = "/rest/app/goods/getGoodsInfo/{id}"
            // The single goods path without an id is treated as the full goods info route
            if (normalized == normalizeApiPath(goodsInfoTemplate).substringBefore("/{") && dataId.isNullOrBlank()) {
                return GOODS_INFO
            }
            return entries.firstOrNull { it.matches(normalized) }
        }

        /**
         * A route matches when any of its templates does; PAYMENT_SETTING and DINING_QUEUE_CONFIG
         * each carry two.
         */
        private fun RealDataPushApiRoute.matches(normalizedApi: String): Boolean {
            return apiTemplates.any { template ->
                matchesTemplate(normalizedApi, normalizeApiPath(template))
            }
        }

        /**
         * Everything after the first /{ in the template is ignored, so a placeholder template
         * matches its bare prefix or any path below it: /rest/app/desk/getDeskInfo/5 and
         * /rest/app/desk/getDeskInfo/5/x both match DESK_STATUS, while /rest/app/desk/getDeskInfoX
         * does not.
         */
        private fun matchesTemplate(normalizedApi: String, normalizedTemplate: String): Boolean {
            val placeholderIndex = normalizedTemplate.indexOf("/{")
            if (placeholderIndex < 0) return normalizedApi == normalizedTemplate
            val prefix = normalizedTemplate.substring(0, placeholderIndex)
            return normalizedApi == prefix || normalizedApi.startsWith("$prefix/")
        }

        // Reduces an api to its path without query, fragment, gateway prefix and trailing slashes
        private fun normalizeApiPath(api: String): String {
            val trimmed = api.trim()
            // URI.getPath returns the decoded path of an absolute URL, dropping scheme, host,
            // query and fragment; when parsing fails (for example on braces or spaces) or yields a
            // blank path, the raw string is cut at the first ? and # instead.
            val path = runCatching { URI(trimmed).path }.getOrNull().orEmpty().ifBlank {
                trimmed.substringBefore('?').substringBefore('#')
            }
            // Only the first listed gateway followed by a slash is removed, and only once; /admin
            // alone or /adminx/... stays untouched.
            val gatewayPrefix = GATEWAY_ROUTES.firstOrNull { prefix -> path.startsWith("$prefix/") }
            val gatewayPath = if (gatewayPrefix != null) path.removePrefix(gatewayPrefix) else path
            // Trailing slashes are trimmed and an empty result becomes /, e.g. /business/ turns
            // into / after prefix removal, then empty, then /.
            return gatewayPath.trimEnd('/').ifBlank { "/" }
        }
    }
}
