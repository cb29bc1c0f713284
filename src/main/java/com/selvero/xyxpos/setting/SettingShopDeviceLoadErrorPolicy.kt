/*
 * Reports that the store-binding message is needed exactly when no shop id is set.
 */
package com.selvero.xyxpos.setting

internal object SettingShopDeviceLoadErrorPolicy {
    fun requiresStoreBindingMessage(currentShopId: Long?): Boolean {
        return currentShopId == null
    }
}
