package com.selvero.xyxpos.pos.bean.startorder

/**
 * @description: 启动点单商品规格选择对话框状态
 */
data class StartOrderProductOptionDialogUiState(
    val product: StartOrderProductUiState,
    val specifications: List<StartOrderSpecificationOptionUiState> = emptyList(),
    val practices: List<StartOrderPracticeOptionUiState> = emptyList(),
    val ingredients: List<StartOrderIngredientOptionUiState> = emptyList(),
    val editingItem: StartOrderSelectedItemUiState? = null,
    val loading: Boolean = false,
    val errorMessage: String? = null,
    val errorMessageResId: Int? = null
)
