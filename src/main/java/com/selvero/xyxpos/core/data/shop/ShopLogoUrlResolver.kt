/*
 * Turns a shop's stored logo value into an image URL through PosNetworkConfig.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.network.PosNetworkConfig

fun ShopInfoEntity.resolvedLogoUrl(): String? = PosNetworkConfig.resolveImageUrl(logo)
