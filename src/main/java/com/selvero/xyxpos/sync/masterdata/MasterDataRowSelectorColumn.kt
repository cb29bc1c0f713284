/*
 * Each selector column carries its database column name.
 */
package com.selvero.xyxpos.sync.masterdata

enum class MasterDataRowSelectorColumn(val databaseColumnName: String) {
    ID("id"),
    USER_ID("user_id"),
    GOODS_ID("goods_id"),
    PACKAGE_ID("package_id"),
}
