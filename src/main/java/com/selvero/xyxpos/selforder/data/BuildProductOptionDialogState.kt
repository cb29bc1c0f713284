/*
 * Builds the option-dialog state for one product from a goods cache snapshot, using the
 * repository's loaders and context. Package products load only their contents. Other products load
 * specifications, practices and ingredients, each only when the product's matching flag is set and
 * otherwise as an empty list. Missing required data is reported as a localized errorMessage inside
 * the returned state instead of as an exception.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheSnapshot
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionDialogUiState
import com.selvero.xyxpos.core.R as CoreR

internal fun SelfOrderRepository.buildProductOptionDialogState(
    product: SelfOrderProductUiState,
    loadSnapshot: GoodsInfoCacheSnapshot
): SelfProductOptionDialogUiState {
    // Packages skip all option loading; an empty contents list gets the sync-and-retry message,
    // and a non-empty one leaves errorMessage null.
    if (product.isPackage) {
        val packageItems = loadPackageItems(product.targetId, loadSnapshot)
        return SelfProductOptionDialogUiState(
            product = product,
            packageItems = packageItems,
            errorMessage = if (packageItems.isEmpty())
                context.getString(R.string.self_package_contents_are_unavailable_sync_master_data_and_try_again) else null
        )
    }

    val specificationOptions = if (product.hasSpecification) {
        loadSpecificationOptions(product.targetId, loadSnapshot)
    } else {
        emptyList()
    }
    val practiceOptions = if (product.hasPractice) {
        loadPracticeOptions(product.targetId, loadSnapshot)
    } else {
        emptyList()
    }
    val ingredientOptions = if (product.hasIngredient) {
        loadIngredientOptions(product.targetId, loadSnapshot)
    } else {
        emptyList()
    }

    // The practice check runs first, so a product missing both a required practice and its
    // specifications reports only the practice message. Ingredients never set an error.
    val errorMessage = when {
        product.hasPractice && product.requiredPractice && practiceOptions.isEmpty() -> {
            context.getString(CoreR.string.core_order_required_practice_unavailable_format, product.name)
        }
        product.hasSpecification && specificationOptions.isEmpty() -> {
            context.getString(CoreR.string.core_order_specification_snapshot_missing_format, product.name)
        }
        else -> null
    }
    return SelfProductOptionDialogUiState(
        product = product,
        specifications = specificationOptions,
        practices = practiceOptions,
        ingredients = ingredientOptions,
        errorMessage = errorMessage
    )
}
