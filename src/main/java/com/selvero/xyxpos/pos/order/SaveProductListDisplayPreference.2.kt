package com.selvero.xyxpos.pos.order

import android.content.Context
import com.selvero.xyxpos.pos.productdisplay.ProductListDisplayPreference
import com.selvero.xyxpos.pos.productdisplay.ProductListDisplayPreferenceStore

/**
 * 保存商品列表展示偏好。
 *
 * @param context 用于访问偏好存储的上下文。
 * @param preference 用户刚选择的商品列表展示偏好。
 */
internal fun saveProductListDisplayPreference(
    context: Context,
    preference: ProductListDisplayPreference
) {
    // No comparison with the stored value happens here; every call saves.
    ProductListDisplayPreferenceStore.save(context, preference)
}
