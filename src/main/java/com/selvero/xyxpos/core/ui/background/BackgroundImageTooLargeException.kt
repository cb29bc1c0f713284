/*
 * IOException signalling a background image over the 20 MB limit.
 */
package com.selvero.xyxpos.core.ui.background

import java.io.IOException

class BackgroundImageTooLargeException : IOException("Background exceeds 20 MB")
