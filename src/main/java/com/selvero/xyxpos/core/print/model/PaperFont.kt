/*
 * Three font sizes, declared smallest first so ordinal order follows size.
 */
package com.selvero.xyxpos.core.print.model

enum class PaperFont { SMALL, MEDIUM, LARGE }
