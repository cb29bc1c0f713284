/*
 * Dining queue voice settings: off, with no language, unless set.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.language.AppLanguage

data class DiningQueueVoice(
    val enabled: Boolean = false,
    val language: AppLanguage? = null
)
