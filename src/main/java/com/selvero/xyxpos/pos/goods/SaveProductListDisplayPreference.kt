/*
 * Thin wrapper that saves a product list display preference through
 * ProductListDisplayPreferenceStore, using the given context.
 */
package com.selvero.xyxpos.pos.goods

import android.content.Context
import com.selvero.xyxpos.pos.productdisplay.ProductListDisplayPreference
import com.selvero.xyxpos.pos.productdisplay.ProductListDisplayPreferenceStore

internal fun saveProductListDisplayPreference(
    context: Context,
    preference: ProductListDisplayPreference,
) {
    ProductListDisplayPreferenceStore.save(context, preference)
}
