package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.common.LogicalDeleteFlag
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskModelEntity
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopCurrencyFormat
import com.selvero.xyxpos.core.data.shop.ShopCurrencyType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayeeBillEntity
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.data.staff.EmployeeUserEntity
import com.selvero.xyxpos.core.data.staff.UserState
import com.selvero.xyxpos.core.data.sync.syncArray
import com.selvero.xyxpos.core.data.sync.syncObject
import java.math.BigDecimal

/**
 * Decodes master-data sync payloads into row maps and entities, and exports the local key-value
 * cache rows for the current shop.
 */
object MasterDataSyncCodec {

    /**
     * 按任务键顺序导出当前门店的 core_key_value 缓存行；本地不存在的键直接跳过。
     */
    private fun buildRealDataCacheRows(
        database: CoreRoomDatabase,
        cacheTaskNames: Set<String>
    ): List<Map<String, Any?>> {
        val dao = database.coreKeyValueDao()
        val shopId = ShopDataScope.requireCurrentShopId()
        // An empty task set is rejected as a caller error. An empty key list from the policy is
        // not an error and yields an empty result below.
        require(cacheTaskNames.isNotEmpty()) {
            "core_key_value \u5feb\u7167\u7f3a\u5c11\u660e\u786e\u7684\u540e\u53f0\u4efb\u52a1\u4f5c\u7528\u57df"
        }
        val keys = MasterDataCacheTransferPolicy.keys(shopId, cacheTaskNames)
        if (keys.isEmpty()) {
            return emptyList()
        }
        // If the DAO returns the same key twice, associateBy keeps the last entity.
        val entitiesByKey: Map<String, CoreKeyValueEntity> = dao.getByKeys(keys).associateBy { it.key }
        // Output follows the policy's key order, not the DAO's result order. Keys with no stored
        // row are dropped.
        return keys.mapNotNull { entitiesByKey[it] }.map { toRowMap(it) }
    }

    /**
     * Runs the same mapper the import path uses and throws away the result, so a row fails here
     * exactly when it would fail to convert. An unknown table name throws IllegalStateException.
     */
    internal fun validateConfigurationRow(table: String, row: Map<String, Any?>) {
        when (table) {
            "pay_channel" -> toPayChannelEntity(row)
            "shop_info" -> toShopInfoEntity(row)
            "shop_note" -> decodeShopNoteRow(row)
            "shop_service_fee" -> toShopServiceFeeEntity(row)
            "employee_user" -> toEmployeeUserEntity(row)
            "mem_recharge_setting" -> toMemRechargeSettingEntity(row)
            "shop_stall" -> toShopStallEntity(row)
            "shop_payee_bill" -> toShopPayeeBillEntity(row)
            "shop_cash_denomination" -> toShopCashDenominationEntity(row)
            "shop_tax_fee" -> toShopTaxFeeEntity(row)
            "shop_erase_config" -> toShopEraseConfigEntity(row)
            "shop_additional_fee" -> toShopAdditionalFeeEntity(row)
            "desk_model" -> toDeskModelEntity(row)
            "desk_area" -> toDeskAreaEntity(row)
            "desk_info" -> toDeskInfoEntity(row)
            "shop_scan_config" -> toShopScanConfigEntity(row)
            "shop_pay_channel" -> toShopPayChannelEntity(row)
            else -> error("Unsupported configuration table=$table")
        }
    }

    private fun parseTableSnapshot(objectBody: JSONObject): MasterDataTableSnapshot {
        // A missing tableName becomes "", so the require below rejects both absent and blank
        // names.
        val tableName = objectBody.getString("tableName") ?: ""
        require(tableName.isNotBlank()) { "Missing master data table name" }
        // This throws when "rows" is absent or not a JSON array. The message includes the raw body
        // for diagnosis.
        val rows = objectBody["rows"] as? JSONArray
            ?: throw IllegalArgumentException(
                "Missing or invalid master data rows table=$tableName raw=${objectBody.toJSONString()}"
            )
        val rowSelector = objectBody.syncObject("rowSelector")?.let { selector ->
            val columnName = selector.getString("column") ?: ""
            // The column must match an enum constant name exactly, including case.
            val column = MasterDataRowSelectorColumn.entries.firstOrNull { it.name == columnName }
                ?: error("Unsupported master data row selector column: $columnName")
            val ids = selector.syncArray("ids")
                ?: throw IllegalArgumentException("Missing master data row selector ids table=$tableName")
            MasterDataRowSelector(column, MasterDataScopePolicy.parseSelectorIds(ids, tableName))
        }
        // 非 JSON 对象的行记录为异常行，其余行转换为行映射
        val malformedRows = mutableListOf<MasterDataMalformedRow>()
        // The index is the position in the original array, so malformed rows keep their source
        // position. For example, [obj, 5, obj] gives two parsed rows and one malformed row at
        // index 1.
        val parsedRows = rows.mapIndexedNotNull { index, value ->
            if (value is JSONObject) {
                toRowMap(value)
            } else {
                malformedRows.add(MasterDataMalformedRow(index, value))
                null
            }
        }
        return MasterDataTableSnapshot(tableName, parsedRows, rowSelector, malformedRows)
    }

    @Suppress("UNCHECKED_CAST")
    private fun toRowMap(value: Any): Map<String, Any?> {
        // The round trip through JSON text gives a LinkedHashMap that keeps the serialized key
        // order and no longer shares the source JSONObject instance.
        return JSON.parseObject(JSON.toJSONString(value), LinkedHashMap::class.java) as Map<String, Any?>
    }

    private fun valueOf(row: Map<String, Any?>, vararg keys: String): Any? {
        // The first alias that is present wins, even if its value is null. Later aliases are then
        // not consulted.
        keys.firstOrNull(row::containsKey)?.let { return row[it] }
        return null
    }

    /**
     * Absent keys, and values the shared parser returns as null, become 0L. Use this only for
     * columns that cannot be null in the entity.
     */
    private fun longValue(row: Map<String, Any?>, vararg keys: String): Long = longValueOrNull(row, *keys) ?: 0L

    /**
     * The chosen value is rewrapped under the first alias, so the single-key MasterDataRowValues
     * parsers can be reused with alias fallback.
     */
    private fun longValueOrNull(row: Map<String, Any?>, vararg keys: String): Long? = MasterDataRowValues.long(mapOf(keys.first() to valueOf(row, *keys)), keys.first())

    private fun intValue(row: Map<String, Any?>, vararg keys: String): Int? = MasterDataRowValues.integer(mapOf(keys.first() to valueOf(row, *keys)), keys.first())

    private fun decimalValue(row: Map<String, Any?>, vararg keys: String): BigDecimal? = MasterDataRowValues.decimal(mapOf(keys.first() to valueOf(row, *keys)), keys.first())

    private fun booleanValue(row: Map<String, Any?>, vararg keys: String): Boolean? = MasterDataRowValues.boolean(mapOf(keys.first() to valueOf(row, *keys)), keys.first())

    /**
     * Nested objects, maps and collections are stored as JSON text instead of their toString form.
     */
    private fun stringValue(row: Map<String, Any?>, vararg keys: String): String? {
        val value = valueOf(row, *keys) ?: return null
        return when (value) {
            is JSONObject -> JSON.toJSONString(value)
            is Map<*, *> -> JSON.toJSONString(value)
            is Collection<*> -> JSON.toJSONString(value)
            else -> value.toString()
        }
    }

    /**
     * Non-JSON maps get their keys stringified. Any other value, such as a plain string, returns
     * null, so the caller drops that field.
     */
    private fun toRowMapOrNull(value: Any?): Map<String, Any?>? {
        return when (value) {
            is JSONObject -> toRowMap(value)
            is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
            else -> null
        }
    }

    private fun toDeskAreaEntity(row: Map<String, Any?>): DeskAreaEntity {
        return DeskAreaEntity(
            deskAreaId = longValue(row, "id"),
            areaName = stringValue(row, "name"),
            remark = stringValue(row, "remark"),
            deptId = longValueOrNull(row, "deptId")
        )
    }

    private fun toDeskModelEntity(row: Map<String, Any?>): DeskModelEntity {
        return DeskModelEntity(
            deskModelId = longValue(row, "id"),
            modelName = stringValue(row, "name"),
            standard = intValue(row, "standard"),
            deptId = longValueOrNull(row, "deptId"),
            remark = stringValue(row, "remark")
        )
    }

    private fun toDeskInfoEntity(row: Map<String, Any?>): DeskInfoEntity {
        return DeskInfoEntity(
            deskId = longValue(row, "id"),
            deskName = stringValue(row, "name"),
            sort = intValue(row, "sort"),
            deskStatus = booleanValue(row, "status"),
            deskUseStatus = stringValue(row, "useStatus"),
            deskAreaId = longValueOrNull(row, "areaId"),
            deskModelId = longValueOrNull(row, "modelId"),
            deptId = longValueOrNull(row, "deptId"),
            remark = stringValue(row, "remark")
        )
    }

    private fun toEmployeeUserEntity(row: Map<String, Any?>): EmployeeUserEntity {
        return EmployeeUserEntity(
            userId = longValue(row, "userId"),
            shopId = longValue(row, "shopId"),
            username = stringValue(row, "username"),
            lockFlag = UserState.fromValue(stringValue(row, "lockFlag"))?.value,
            passwordExpireFlag = stringValue(row, "passwordExpireFlag"),
            phone = stringValue(row, "phone"),
            avatar = stringValue(row, "avatar"),
            nickname = stringValue(row, "nickname"),
            name = stringValue(row, "name"),
            shortPassword = stringValue(row, "shortPassword"),
            email = stringValue(row, "email"),
            roleId = longValueOrNull(row, "roleId"),
            roleName = stringValue(row, "roleName"),
            roleCode = stringValue(row, "roleCode"),
            roleDesc = stringValue(row, "roleDesc"),
            dsType = intValue(row, "dsType"),
            dsScope = stringValue(row, "dsScope"),
            roleType = stringValue(row, "roleType"),
            deptId = longValue(row, "deptId"),
            supportTerminalCodes = stringValue(row, "supportTerminalCodes"),
            roleCreateBy = stringValue(row, "roleCreateBy"),
            roleCreateTime = stringValue(row, "roleCreateTime")
        )
    }

    private fun toShopInfoEntity(row: Map<String, Any?>): ShopInfoEntity {
        return ShopInfoEntity(
            shopId = longValue(row, "id"),
            shopName = stringValue(row, "name"),
            currencyId = longValueOrNull(row, "currencyId"),
            currencyPoint = intValue(row, "currencyPoint")?.coerceIn(0, 3),
            currencyCalculation = ShopCurrencyCalculation.resolve(stringValue(row, "currencyCalculation")).value,
            locationId = longValueOrNull(row, "locationId"),
            address = stringValue(row, "address"),
            businessStatus = booleanValue(row, "businessStatus"),
            businessTime = stringValue(row, "businessTime"),
            controlPassword = stringValue(row, "controlPassword"),
            startDate = stringValue(row, "startDate"),
            endDate = stringValue(row, "endDate"),
            status = booleanValue(row, "status"),
            delFlag = LogicalDeleteFlag.fromValue(stringValue(row, "delFlag"))?.value,
            logo = stringValue(row, "logo"),
            number = stringValue(row, "number"),
            code = stringValue(row, "code"),
            taxNumPrefix = stringValue(row, "taxNumPrefix"),
            timeZone = stringValue(row, "timeZone"),
            productTax = booleanValue(row, "productTax"),
            deptId = longValueOrNull(row, "deptId"),
            createBy = stringValue(row, "createBy"),
            createTime = stringValue(row, "createTime"),
            updateBy = stringValue(row, "updateBy"),
            updateTime = stringValue(row, "updateTime"),
            managePassword = stringValue(row, "managePassword"),
            sysUser = stringValue(row, "sysUser"),
            currencyType = valueOf(row, "currencyType")?.let(::toRowMapOrNull)?.let(::toShopCurrencyType),
            currencyFormat = ShopCurrencyFormat.resolve(stringValue(row, "currencyFormat")).name
        )
    }

    private fun toShopCurrencyType(row: Map<String, Any?>): ShopCurrencyType {
        return ShopCurrencyType(
            createBy = stringValue(row, "createBy"),
            createTime = stringValue(row, "createTime"),
            id = longValueOrNull(row, "id"),
            countryId = longValueOrNull(row, "countryId"),
            name = stringValue(row, "name"),
            originCurrency = stringValue(row, "originCurrency"),
            standardCurrency = stringValue(row, "standardCurrency"),
            chineseName = stringValue(row, "chineseName")
        )
    }

    private fun toShopPayeeBillEntity(row: Map<String, Any?>): ShopPayeeBillEntity {
        return ShopPayeeBillEntity(
            id = longValue(row, "id"),
            logo = stringValue(row, "logo"),
            showNumber = booleanValue(row, "showNumber"),
            billName = stringValue(row, "billName"),
            companyName = stringValue(row, "companyName"),
            companyAddress = stringValue(row, "companyAddress"),
            taxNumber = stringValue(row, "taxNumber"),
            phone = stringValue(row, "phone"),
            position = stringValue(row, "position"),
            deptId = longValueOrNull(row, "deptId"),
            createBy = stringValue(row, "createBy"),
            createTime = stringValue(row, "createTime")
        )
    }

    private fun toShopStallEntity(row: Map<String, Any?>): ShopStallEntity {
        return ShopStallEntity(
            id = longValue(row, "id"),
            name = stringValue(row, "name"),
            deptId = longValue(row, "deptId")
        )
    }

    private fun toPayChannelEntity(row: Map<String, Any?>): PayChannelEntity {
        return PayChannelEntity(
            id = longValue(row, "id"),
            channelName = stringValue(row, "name"),
            icon = stringValue(row, "icon"),
            status = booleanValue(row, "status"),
            code = stringValue(row, "code"),
            createBy = stringValue(row, "createBy"),
            createTime = stringValue(row, "createTime")
        )
    }

    private fun toShopPayChannelEntity(row: Map<String, Any?>): ShopPayChannelEntity {
        return ShopPayChannelEntity(
            id = longValue(row, "id"),
            payChannelId = longValueOrNull(row, "channelId"),
            payChannelName = stringValue(row, "name"),
            payChannelIcon = stringValue(row, "icon"),
            payChannelStatus = booleanValue(row, "status"),
            payChannelType = stringValue(row, "type"),
            deptId = longValueOrNull(row, "deptId"),
            createBy = stringValue(row, "createBy"),
            createTime = stringValue(row, "createTime"),
            accountingPayment = booleanValue(row, "accountingPayment") ?: false
        )
    }

}
