package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.ad.AdPlanEntity
import com.selvero.xyxpos.core.data.ad.AdRowDecoder
import com.selvero.xyxpos.core.data.ad.AdRowIdentity
import com.selvero.xyxpos.core.data.member.MemRechargeSettingEntity
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeChargeType
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeePaymentType
import com.selvero.xyxpos.core.data.shop.ShopCashDenominationEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopEraseConfigEntity
import com.selvero.xyxpos.core.data.shop.ShopNoteEntity
import com.selvero.xyxpos.core.data.shop.ShopScanConfigEntity
import com.selvero.xyxpos.core.data.shop.ShopServiceFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopTaxFeeEntity

// Turns raw key-value rows from the master data sync into shop and member settings entities,
// decodes shop notes and advertising rows, and holds imported advertisement data.
object MasterDataSyncCodec {

    /**
     * Unlike the shop setting decoders below, the incoming deptId is passed through
     * ShopDataScope.resolveIncomingShopId rather than stored as read.
     */
    private fun Map<String, Any?>.toMemRechargeSettingEntity(): MemRechargeSettingEntity =
        MemRechargeSettingEntity(
            id = longValue("id"),
            type = stringValue("type"),
            standards = decimalValue("standards"),
            value = decimalValue("value"),
            status = booleanValue("status"),
            remark = stringValue("remark"),
            shopId = ShopDataScope.resolveIncomingShopId(longValueOrNull("deptId")),
            createTime = stringValue("createTime"),
            createBy = stringValue("createBy"),
            updateTime = stringValue("updateTime"),
            updateBy = stringValue("updateBy")
        )

    /**
     * payTimeout is a flag and payTimeoutMin a separate integer; both are read independently, so a
     * row can carry minutes while the flag is false.
     */
    private fun Map<String, Any?>.toShopScanConfigEntity(): ShopScanConfigEntity =
        ShopScanConfigEntity(
            id = longValue("id"),
            open = booleanValue("open"),
            source = stringValue("source"),
            type = stringValue("type"),
            mode = stringValue("mode"),
            orderType = stringValue("orderType"),
            payModel = stringValue("payModel"),
            autoReceiving = booleanValue("autoReceiving"),
            autoSettle = booleanValue("autoSettle"),
            current = booleanValue("current"),
            payTimeout = booleanValue("payTimeout"),
            payTimeoutMin = intValue("payTimeoutMin"),
            shopId = longValueOrNull("deptId"),
            createBy = stringValue("createBy"),
            createTime = stringValue("createTime")
        )

    private fun Map<String, Any?>.toShopEraseConfigEntity(): ShopEraseConfigEntity =
        ShopEraseConfigEntity(
            id = longValue("id"),
            enabled = booleanValue("enabled"),
            rule = stringValue("rule"),
            name = stringValue("name"),
            precision = decimalValue("precision"),
            autoEnabled = booleanValue("autoEnabled"),
            shopId = longValueOrNull("deptId"),
            createBy = stringValue("createBy"),
            createTime = stringValue("createTime")
        )

    /**
     * Several entity fields come from differently named row keys: useScenes from "applicableType",
     * limit from "feeLimit" and feeValue from "purchasesOver". Renaming either side must keep
     * these pairs in step.
     */
    private fun Map<String, Any?>.toShopAdditionalFeeEntity(): ShopAdditionalFeeEntity {
        // Payment and charge types are passed through their enum lookups before being stored.
        val paymentType = ShopAdditionalFeePaymentType.fromValue(stringValue("paymentType"))
        val chargeType = ShopAdditionalFeeChargeType.fromValue(stringValue("chargeType"))
        // When a type lookup yields null, the entity stores null rather than the raw string, so
        // unmatched values are dropped.
        return ShopAdditionalFeeEntity(
            id = longValue("id"),
            name = stringValue("name"),
            paymentType = paymentType?.value,
            paymentValue = decimalValue("paymentValue"),
            useScenes = stringValue("applicableType"),
            status = booleanValue("status"),
            limit = decimalValue("feeLimit"),
            chargeType = chargeType?.value,
            feeValue = decimalValue("purchasesOver"),
            gstEnabled = booleanValue("gst"),
            serviceFeeEnabled = booleanValue("service"),
            shopId = longValueOrNull("deptId"),
            createBy = stringValue("createBy"),
            createTime = stringValue("createTime"),
            updateBy = stringValue("updateBy"),
            updateTime = stringValue("updateTime"),
            feeAmount = decimalValue("费用")
        )
    }

    /**
     * The tax amount is read from the row key "amount", not "taxAmount".
     */
    private fun Map<String, Any?>.toShopTaxFeeEntity(): ShopTaxFeeEntity =
        ShopTaxFeeEntity(
            id = longValue("id"),
            status = booleanValue("status"),
            name = stringValue("name"),
            paymentMethod = stringValue("paymentMethod"),
            rate = decimalValue("rate"),
            serviceTaxable = booleanValue("serviceTaxable"),
            shopId = longValueOrNull("deptId"),
            createBy = stringValue("createBy"),
            createTime = stringValue("createTime"),
            updateBy = stringValue("updateBy"),
            updateTime = stringValue("updateTime"),
            labelInfoList = stringValue("labelInfoList"),
            taxAmount = decimalValue("amount")
        )

    /**
     * The fee amount is read from the row key "amount", not "feeAmount".
     */
    private fun Map<String, Any?>.toShopServiceFeeEntity(): ShopServiceFeeEntity =
        ShopServiceFeeEntity(
            id = longValue("id"),
            status = booleanValue("status"),
            rate = decimalValue("rate"),
            take = booleanValue("take"),
            shopId = longValueOrNull("deptId"),
            createBy = stringValue("createBy"),
            createTime = stringValue("createTime"),
            updateBy = stringValue("updateBy"),
            updateTime = stringValue("updateTime"),
            feeAmount = decimalValue("amount")
        )

    /**
     * sortOrder is stored as read; rows are not reordered here.
     */
    private fun Map<String, Any?>.toShopCashDenominationEntity(): ShopCashDenominationEntity =
        ShopCashDenominationEntity(
            id = longValue("id"),
            amount = decimalValue("amount"),
            scenes = stringValue("scenes"),
            sortOrder = intValue("sortOrder"),
            shopId = longValueOrNull("deptId"),
            createBy = stringValue("createBy"),
            createTime = stringValue("createTime")
        )

    /**
     * The shop id is read with longValue, not longValueOrNull as in the setting decoders. A
     * missing code becomes an empty scenesCode, and the default flag is taken from either
     * "default" or "isDefault" and is true only when the read value is exactly true; absent or
     * null gives false.
     */
    internal fun decodeShopNoteRow(row: Map<String, Any?>): ShopNoteEntity = ShopNoteEntity(
        id = row.longValue("id"),
        scenesCode = row.stringValue("code").orEmpty(),
        custom = row.stringValue("details"),
        default = row.booleanValue("default", "isDefault") == true,
        shopId = row.longValue("deptId"),
        createBy = row.stringValue("createBy"),
        createTime = row.stringValue("createTime")
    )

    /** 广告方案行解析入口，店铺 id 取自行内 deptId。 */
    internal fun Map<String, Any?>.toAdPlanEntity(): AdPlanEntity =
        AdRowDecoder.plan(this, AdRowIdentity.required(this, "deptId"))

    /** 广告素材行解析入口，店铺 id 取自行内 deptId。 */
    internal fun Map<String, Any?>.toAdMaterialEntity(): AdMaterialEntity =
        AdRowDecoder.material(this, AdRowIdentity.required(this, "deptId"))

    /**
     * Keeps the plans and materials of one import together as a single value.
     */
    private data class ImportedAdvertisementSnapshot(
        val plans: List<AdPlanEntity>,
        val materials: List<AdMaterialEntity>
    )
}
