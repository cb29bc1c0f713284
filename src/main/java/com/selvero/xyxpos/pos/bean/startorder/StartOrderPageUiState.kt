package com.selvero.xyxpos.pos.bean.startorder

/**
 * 开台点餐页面 UI 状态
 */
data class StartOrderPageUiState(
    val tableName: String,
    val waiterName: String,
    val openDeskInfo: StartOrderOpenDeskInfoUiState = StartOrderOpenDeskInfoUiState(),
    val diningTypes: List<StartOrderDiningType> = StartOrderDiningType.DEFAULT_TYPES,
    val selectedDiningType: StartOrderDiningType = StartOrderDiningType.DINE_IN,
    val selectedCount: Int,
    val totalAmountText: String,
    val printGuestTicket: Boolean,
    val printKitchenTicket: Boolean,
    val categories: List<StartOrderCategoryUiState>,
    val defaultCategorySelection: StartOrderCategorySelectionUiState = StartOrderCategorySelectionUiState.resolve(
        categories = categories,
        // 0 表示未指定当前分类
        selectedPrimaryCategoryId = 0L,
        selectedSecondaryCategoryId = null
    ),
    val products: List<StartOrderProductUiState>,
    val productIndex: StartOrderProductIndexUiState
)
