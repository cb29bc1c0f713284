/*
 * Maps each stored order receive source to its setting option key, and maps those keys back to
 * sources.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.order.OrderReceiveSource
import com.selvero.xyxpos.setting.bean.SettingOptionKey

/**
 * The when has no else branch, so it compiles only while every OrderReceiveSource value has a case
 * here. That keeps this mapping complete in one direction.
 */
internal fun OrderReceiveSource.toSettingOptionKey(): SettingOptionKey {
    return when (this) {
        OrderReceiveSource.ALL -> SettingOptionKey.ORDER_SOURCE_ALL
        OrderReceiveSource.KIOSK -> SettingOptionKey.ORDER_SOURCE_KIOSK
        OrderReceiveSource.PAD -> SettingOptionKey.ORDER_SOURCE_PAD
        OrderReceiveSource.MOBILE_QUICK_ORDER -> SettingOptionKey.ORDER_SOURCE_MOBILE_QUICK_ORDER
        OrderReceiveSource.MOBILE_TABLE_ORDER -> SettingOptionKey.ORDER_SOURCE_MOBILE_TABLE_ORDER
        OrderReceiveSource.THIRD_PARTY_DELIVERY -> SettingOptionKey.ORDER_SOURCE_THIRD_PARTY_DELIVERY
    }
}

/**
 * Any other SettingOptionKey value falls to ALL through else. THIRD_PARTY_DELIVERY still maps to
 * itself here, even though the store filters it out before calling this.
 */
internal fun SettingOptionKey.toOrderReceiveSource(): OrderReceiveSource {
    return when (this) {
        SettingOptionKey.ORDER_SOURCE_ALL -> OrderReceiveSource.ALL
        SettingOptionKey.ORDER_SOURCE_KIOSK -> OrderReceiveSource.KIOSK
        SettingOptionKey.ORDER_SOURCE_PAD -> OrderReceiveSource.PAD
        SettingOptionKey.ORDER_SOURCE_MOBILE_QUICK_ORDER -> OrderReceiveSource.MOBILE_QUICK_ORDER
        SettingOptionKey.ORDER_SOURCE_MOBILE_TABLE_ORDER -> OrderReceiveSource.MOBILE_TABLE_ORDER
        SettingOptionKey.ORDER_SOURCE_THIRD_PARTY_DELIVERY -> OrderReceiveSource.THIRD_PARTY_DELIVERY
        else -> OrderReceiveSource.ALL
    }
}
