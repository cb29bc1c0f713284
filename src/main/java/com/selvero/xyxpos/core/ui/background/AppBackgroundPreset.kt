/*
 * Lists the built-in background choices, pairing each with a string id, a drawable resource and a
 * category. The constants are declared grouped by category, so iterating the entries in
 * declaration order yields all FOOD presets first, then CAFE, BAKERY, BAR and GENERAL.
 */
package com.selvero.xyxpos.core.ui.background

import androidx.annotation.DrawableRes
import com.selvero.xyxpos.core.R

/**
 * Each of the 25 entries has a distinct storageId, written as its constant name in lowercase.
 * Because storageId is a separate field, the string stays the same if a constant is renamed.
 */
enum class AppBackgroundPreset(
    val storageId: String,
    @DrawableRes val imageResId: Int,
    val category: AppBackgroundCategory,
) {
    /**
     * FOOD has four presets, and CAFE, BAKERY and BAR have three each. A new entry needs an unused
     * storageId and an existing drawable.
     */
    RESTAURANT_NIGHT("restaurant_night", R.drawable.app_background_restaurant_night, AppBackgroundCategory.FOOD),
    FAST_FOOD("fast_food", R.drawable.app_background_fast_food, AppBackgroundCategory.FOOD),
    PIZZA("pizza", R.drawable.app_background_pizza, AppBackgroundCategory.FOOD),
    FOOD_TRUCK("food_truck", R.drawable.app_background_food_truck, AppBackgroundCategory.FOOD),
    COFFEE("coffee", R.drawable.app_background_coffee, AppBackgroundCategory.CAFE),
    TEA("tea", R.drawable.app_background_tea, AppBackgroundCategory.CAFE),
    FRUIT_DRINK("fruit_drink", R.drawable.app_background_fruit_drink, AppBackgroundCategory.CAFE),
    BAKERY("bakery", R.drawable.app_background_bakery, AppBackgroundCategory.BAKERY),
    PATISSERIE("patisserie", R.drawable.app_background_patisserie, AppBackgroundCategory.BAKERY),
    BREAD("bread", R.drawable.app_background_bread, AppBackgroundCategory.BAKERY),
    AMBER_BAR("amber_bar", R.drawable.app_background_amber_bar, AppBackgroundCategory.BAR),
    ROOFTOP_BAR("rooftop_bar", R.drawable.app_background_rooftop_bar, AppBackgroundCategory.BAR),
    CRAFT_PUB("craft_pub", R.drawable.app_background_craft_pub, AppBackgroundCategory.BAR),
    /**
     * The GENERAL group holds the remaining twelve entries, from ORIGINAL_POS through BRAND_NAVY.
     */
    ORIGINAL_POS("original_pos", R.drawable.app_background_original_pos, AppBackgroundCategory.GENERAL),
    SOFT("soft", R.drawable.app_background_soft, AppBackgroundCategory.GENERAL),
    MOUNTAIN("mountain", R.drawable.app_background_mountain, AppBackgroundCategory.GENERAL),
    FOREST("forest", R.drawable.app_background_forest, AppBackgroundCategory.GENERAL),
    COAST("coast", R.drawable.app_background_coast, AppBackgroundCategory.GENERAL),
    GEOMETRY("geometry", R.drawable.app_background_geometry, AppBackgroundCategory.GENERAL),
    BLUE_GRADIENT("blue_gradient", R.drawable.app_background_blue_gradient, AppBackgroundCategory.GENERAL),
    STONE("stone", R.drawable.app_background_stone, AppBackgroundCategory.GENERAL),
    FABRIC("fabric", R.drawable.app_background_fabric, AppBackgroundCategory.GENERAL),
    SAND("sand", R.drawable.app_background_sand, AppBackgroundCategory.GENERAL),
    BRAND_LIGHT("brand_light", R.drawable.app_background_brand_light, AppBackgroundCategory.GENERAL),
    BRAND_NAVY("brand_navy", R.drawable.app_background_brand_navy, AppBackgroundCategory.GENERAL),
}
