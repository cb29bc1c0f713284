/*
 * Reads the table display area settings for the context, and reads them only after the shop-scope
 * check for the given shop id has returned.
 */
package com.selvero.xyxpos.pos.orderlist

import android.content.Context

import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope

private fun ReadTableDisplayAreaSettings(
    currentShopId: Long,
    context: Context
): TableDisplayAreaSettings? {
    ShopDataScope.requireUnchanged(currentShopId)
    return TableDisplayAreaSettingsStore.read(context)
}
