/*
 * IOException for an unusable background image, optionally wrapping the underlying cause.
 */
package com.selvero.xyxpos.core.ui.background

import java.io.IOException

class InvalidBackgroundImageException(
    cause: Throwable? = null,
) : IOException("Invalid background image", cause)
