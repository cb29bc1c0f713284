/*
 * Converts between a stored dish remark and preset options plus custom text: parsing fills the
 * editor, and building joins the choices back into one string.
 */
package com.selvero.xyxpos.pos.dialog

internal fun parseDishRemarkSelection(
    currentRemark: String,
    availableOptions: List<String>,
    defaultOption: String? = null
): DishRemarkSelection {
    val optionSet = availableOptions.toSet()
    // E.g. options [no onion, less salt]: "less salt" selects it with empty custom text; "extra
    // hot" selects nothing and becomes custom text.
    val selected = when {
        // 当订单里已保存的备注与某个选项完全一致时，回填时就直接选中它。
        currentRemark in optionSet -> setOf(currentRemark)
        // 备注为空时，若默认选项属于可选项则预先选中它。
        currentRemark.isBlank() -> defaultOption?.takeIf { it in optionSet }?.let { setOf(it) } ?: emptySet()
        // 其他情况说明上一次选择的是自定义备注，不需要默认勾选固定选项。
        else -> emptySet()
    }
    return DishRemarkSelection(
        selectedOptions = selected,
        // 只有最终不属于预设选项的备注才回填到自定义输入框。
        customRemark = if (currentRemark in selected || currentRemark.isBlank()) "" else currentRemark
    )
}

internal fun buildDishRemark(
    selectedOptions: Set<String>,
    customRemark: String,
    availableOptions: List<String>
): String {
    // Follows the options list order, and drops selections missing from availableOptions.
    val orderedSelections = availableOptions.filter { it in selectedOptions }.toMutableList()
    val normalizedCustomRemark = customRemark.takeIf { text ->
        // 仅在内容非空且不与预设项重复时，才追加到最终备注中。
        text.isNotBlank() && text !in selectedOptions
    }
    normalizedCustomRemark?.let(orderedSelections::add)
    // E.g. options [A, B, C], selected {C, A} and custom "D" give "A、C、D".
    return orderedSelections.joinToString("、")
}
