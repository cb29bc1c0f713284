/*
 * Collects the app's root windows by reflection from WindowManagerGlobal, then paints them one
 * after another onto a white bitmap the size of the largest window, and saves it as a PNG. A
 * window that asks to dim what lies behind it darkens everything painted before it. Each other
 * window is placed by its gravity and offset inside the largest one.
 */
package com.selvero.xyxpos.testing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import java.io.File
import java.io.FileOutputStream

/** Draws every window (activity, dialogs, popups) into one PNG, in z-order. */
object Screenshots {
    @Suppress("UNCHECKED_CAST")
    fun windows(): List<Pair<View, WindowManager.LayoutParams>> {
        val cls = Class.forName("android.view.WindowManagerGlobal")
        val global = cls.getMethod("getInstance").invoke(null)
        // mViews and mParams are parallel lists, so zip pairs each root view with the layout
        // params at the same index.
        val views = cls.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        val params = cls.getDeclaredField("mParams").apply { isAccessible = true }.get(global) as List<WindowManager.LayoutParams>
        return views.zip(params).filter { it.first.isAttachedToWindow && it.first.visibility == View.VISIBLE }
    }

    fun capture(file: File): File {
        val wins = windows()
        // The largest window by area is taken as the base. With no attached, visible window, the
        // `!!` throws a NullPointerException.
        val base = wins.maxByOrNull { it.first.width * it.first.height }!!.first
        val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        for ((view, lp) in wins) {
            if (view !== base && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                // The dim covers all earlier windows, with alpha equal to dimAmount times 255: a
                // dimAmount of 0.6 gives 153.
                canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            }
            // Robolectric does not place windows by gravity: do it like the window manager would
            val r = android.graphics.Rect()
            // A gravity of 0 is treated as centered: a 400x300 dialog with x=y=0 on a 1280x800
            // base lands at left 440, top 250.
            val gravity = if (lp.gravity == 0) android.view.Gravity.CENTER else lp.gravity
            if (view === base) r.set(0, 0, 0, 0)
            else android.view.Gravity.apply(gravity, view.width, view.height,
                android.graphics.Rect(0, 0, base.width, base.height), lp.x, lp.y, r)
            canvas.save()
            canvas.translate(r.left.toFloat(), r.top.toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Resolves to pos.out/screenshots, or target/screenshots when the property is unset.
     */
    fun outDir(): File = File(System.getProperty("pos.out") ?: "target", "screenshots")
}
