package com.selvero.xyxpos.core.data.sync

/** Skips blank entries when building a JSON array. */
internal val toJsonArrayNotBlankFilter: (String) -> Boolean = String::isNotBlank
