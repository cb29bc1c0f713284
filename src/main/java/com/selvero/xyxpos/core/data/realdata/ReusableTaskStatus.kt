package com.selvero.xyxpos.core.data.realdata

/**
 * 可复用的同步状态，只记录成功应用的行数。
 */
internal data class ReusableTaskStatus(
    val rowCount: Int
)
