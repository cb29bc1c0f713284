/*
 * Updates the page's shop name from shop info pushed by master-data sync. A null entity or null
 * name becomes an empty string, and any other name is trimmed.
 */
package com.selvero.xyxpos.login

import com.selvero.xyxpos.core.data.shop.ShopInfoEntity

/**
 * 作用：根据主数据同步推送刷新登录页门店名称。
 * 输入：当前推送的门店信息和门店名称更新回调。
 * 输出：无直接返回值。
 * 主要逻辑：读取当前推送的门店信息，去除首尾空白后写入页面门店名称状态。
 */
internal fun syncShopNameFromPublished(
    publishedShopInfo: ShopInfoEntity?,
    setShopName: (String) -> Unit
) {
    val published = publishedShopInfo
    setShopName((published?.name ?: "").trim())
}
