package com.selvero.xyxpos.core.update

/**
 * 一次升级确认所对应的身份；任一字段变化都需要重新确认。
 */
internal data class CoreAppUpdateStartIdentity(
    val localVersion: String,
    val masterVersion: String,
    val bindingGeneration: Long,
    val sourceIdentity: Any?
)
