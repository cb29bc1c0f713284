/*
 * Returns one constant content type for every ingredient group row, whatever the index.
 */
package com.selvero.xyxpos.selforder.ui

internal class SelfProductIngredientGroupType(
    private val items: List<List<*>>,
) : (Int) -> Any {
    override fun invoke(
        it: Int,
    ): Any = "self_product_ingredient_group"
}
