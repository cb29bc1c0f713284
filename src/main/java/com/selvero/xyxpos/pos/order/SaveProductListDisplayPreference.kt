/*
 * Delegates saving the product list display preference to ProductListDisplayPreferenceStore, using
 * the given context.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import com.selvero.xyxpos.pos.productdisplay.ProductListDisplayPreference
import com.selvero.xyxpos.pos.productdisplay.ProductListDisplayPreferenceStore

/**
 * 保存商品列表显示偏好。
 */
internal fun saveProductListDisplayPreference(
    context: Context,
    preference: ProductListDisplayPreference
) {
    ProductListDisplayPreferenceStore.save(context, preference)
}
