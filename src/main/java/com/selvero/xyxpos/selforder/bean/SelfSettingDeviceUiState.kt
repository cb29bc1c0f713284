/*
 * Describes one device row of the self-order settings as immutable display state.
 */
package com.selvero.xyxpos.selforder.bean

import androidx.compose.runtime.Immutable
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

@Immutable
data class SelfSettingDeviceUiState(
    val displayName: String,
    val serialNumber: String,
    val deviceTypeCode: String,
    val deviceTypeText: String,
    val roleText: String,
    val online: Boolean?,
    val isHost: Boolean,
    val bindingIdentityTrusted: Boolean,
    val bindingScopeToken: ShopDataScopeToken? = null,
)
