/*
 * Answers a request for the current shop's master device snapshot and returns the directory
 * snapshot as JSON.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import org.json.JSONObject

suspend fun respondBody(
    token: ShopDataScopeToken,
    body: JSONObject,
): JSONObject {
    ShopDataScope.requireUnchanged(token)
    require(body.getLong("shopId") == token.shopId)
    // A missing refreshNames flag defaults to false.
    val refreshNames = body.optBoolean("refreshNames")
    val masterSnapshot = DeviceDirectoryRepository.masterSnapshot(refreshNames, token)
    return masterSnapshot.json()
}
