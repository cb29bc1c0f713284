/*
 * Checks prefixes and exact names in order; for example goods_x and ass_x both yield "goods",
 * while unknown_t yields "unknown_t".
 */
package com.selvero.xyxpos.sync.masterdata

/** 按表名把主数据表归入隔离域；无法归类的表以表名自身作为域。 */
object MasterDataIsolationPolicy {

    fun domain(table: String): String = when {
        table.startsWith("goods_") || table.startsWith("ass_") -> "goods"
        table.startsWith("desk_") -> "desk"
        table.startsWith("ad_") -> "advertisement"
        table == "core_key_value" -> "cache"
        table.startsWith("shop_") || table == "pay_channel" || table == "mem_recharge_setting" -> "shop"
        else -> table
    }
}
