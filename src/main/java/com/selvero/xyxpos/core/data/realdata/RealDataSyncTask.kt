/*
 * Defines each sync task with a storage key, a log label and whether it is on by default, plus the
 * fixed task lists and lookup helpers that the executor uses to group work.
 */
package com.selvero.xyxpos.core.data.realdata

enum class RealDataSyncTask(
    val storageKey: String,
    val logName: String,
    val enabledByDefault: Boolean = true
) {
    EMPLOYEE("real_data.employee", "employee"),
    SHOP_SETTING("real_data.shop_setting", "shop_setting"),
    AD_SETTING("real_data.ad_setting", "ad_setting"),
    PAYMENT_SETTING("real_data.payment_setting", "payment_setting"),
    GOODS_DATA("real_data.goods_data", "goods_data"),
    DESK_DATA("real_data.desk_data", "desk_data"),

    /**
     * Entries from here on pass false, so they are off by default.
     */
    SHOP_CONFIGURATION("real_data.shop_configuration", "shop_configuration", false),
    DINING_QUEUE_CONFIG("real_data.dining_queue_config", "dining_queue_config", false),
    SHOP_NOTES("real_data.shop_notes", "shop_notes", false),
    MEMBER_PROMOTIONS("real_data.member_promotions", "member_promotions", false),
    GOODS_TYPES("real_data.goods_types", "goods_types", false),
    GOODS_SUPPLIES("real_data.goods_supplies", "goods_supplies", false),
    GOODS_ITEMS("real_data.goods_items", "goods_items", false),
    GOODS_PACKAGES("real_data.goods_packages", "goods_packages", false);

    /**
     * Appends the shop id after a dot; for EMPLOYEE and shop 42 this gives
     * "real_data.employee.42".
     */
    fun storageKeyForShop(shopId: Long): String = "${storageKey}.$shopId"

    companion object {
        val manualStoreTasks: List<RealDataSyncTask> = listOf(
            EMPLOYEE,
            SHOP_CONFIGURATION,
            DINING_QUEUE_CONFIG,
            SHOP_NOTES,
            MEMBER_PROMOTIONS,
            AD_SETTING,
            PAYMENT_SETTING,
            GOODS_TYPES,
            GOODS_SUPPLIES,
            GOODS_ITEMS,
            GOODS_PACKAGES,
            DESK_DATA
        )

        /**
         * The executor runs these in this order inside one group, so types finish before supplies,
         * items and packages start.
         */
        val manualGoodsTasks: List<RealDataSyncTask> = listOf(
            GOODS_TYPES,
            GOODS_SUPPLIES,
            GOODS_ITEMS,
            GOODS_PACKAGES
        )

        /**
         * Matches the trimmed input against the constant name, ignoring case, so " employee "
         * gives EMPLOYEE; an unmatched value gives null.
         */
        fun fromName(value: String): RealDataSyncTask? {
            return entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) }
        }

        /**
         * Drops repeats and keeps each task at its first position.
         */
        fun normalizeTasks(tasks: List<RealDataSyncTask>): List<RealDataSyncTask> {
            return tasks.distinct()
        }
    }
}
