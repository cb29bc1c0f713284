/*
 * Lists three customer display layouts: combined ad and ordering, ad only, or ordering only.
 */
package com.selvero.xyxpos.setting.bean

enum class SettingScreenConfig {
    /*** 副屏广告素材：同时显示广告区与点餐区的配置内容。 */
    CUSTOMER_DISPLAY_COMBINED_CONTENT,
    /*** 副屏广告素材：副屏仅显示广告，不显示点餐区的配置内容。 */
    CUSTOMER_DISPLAY_AD_ONLY,
    /*** 副屏点餐布局：副屏仅显示点餐区，不显示广告区的配置内容。 */
    CUSTOMER_DISPLAY_ORDER_ONLY
}
