/*
 * Loads the stored shop info and returns its name trimmed, or an empty string when none exists.
 */
package com.selvero.xyxpos.login

import com.selvero.xyxpos.core.data.shop.ShopInfoManager

/**
 * 作用：加载门店信息并读取门店名称。
 * 输入：无。
 * 输出：返回去除首尾空白后的门店名称，无门店信息时返回空字符串。
 * 主要逻辑：通过门店信息管理器加载门店信息，并统一移除外层空白。
 */
internal fun loadShopName(): String {
    return (ShopInfoManager.loadShopInfo()?.name ?: "").trim()
}
