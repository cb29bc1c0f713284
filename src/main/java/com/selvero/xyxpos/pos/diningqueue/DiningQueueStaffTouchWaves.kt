/*
 * Draws ripple rings behind the content for one held touch. A frame loop keyed on the touch writes
 * the uptime into a state that the draw lambda reads, so the ripple is redrawn every frame until
 * 240 ms after release. The cache block builds five wave sources once per touch and size: the
 * touch point plus its mirror images across the four edges. Each frame derives from elapsed time
 * which waves are alive and draws each live wave from every source whose range it crosses, clipped
 * to the bounds. After release no new waves start, and everything fades out linearly.
 */
package com.selvero.xyxpos.pos.diningqueue

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import kotlin.math.hypot
import kotlin.math.min

/**
 * A new wave starts every 195 ms of hold, and each one grows from zero to full radius over 1500
 * ms.
 */
private const val WaveIntervalMillis = 195L
private const val WaveLifetimeMillis = 1_500L
/**
 * A ring counts only while its inner edge, at 0.79 of its radius, has not passed a source's far
 * limit.
 */
private const val WaveBandInnerRadius = 0.79f
private const val WaveReleaseFadeMillis = 240L

@Composable
internal fun Modifier.diningQueueStaffTouchWaves(
    touch: DiningQueueStaffTouch?,
    isDarkTheme: Boolean,
): Modifier {
    // 逐帧记录 uptime；触点抬起且渐出结束后停止。
    val frameMillis = remember { mutableLongStateOf(0L) }
    // The effect restarts whenever the touch object changes; with a null touch it exits at once
    // and frameMillis stops moving.
    CoreLaunchedEffect(touch) {
        val activeTouch = touch ?: return@CoreLaunchedEffect
        while (true) {
            val frameNow = withFrameNanos { SystemClock.uptimeMillis() }
            frameMillis.longValue = frameNow
            val upMillis = activeTouch.upMillis
            // Polling on every frame lets the loop notice the up time written later, and it stops
            // only after the release fade has fully run.
            if (upMillis >= 0L && frameNow - upMillis >= WaveReleaseFadeMillis) {
                break
            }
        }
    }
    // 波源只在 cache 层构建；size 变化时 cache 整体失效，波源一起重算。
    return drawWithCache {
        // Drawing nothing for a null touch or an empty size avoids building sources from a zero
        // diagonal.
        val activeTouch = touch
        if (activeTouch == null || size.width <= 0f || size.height <= 0f) {
            return@drawWithCache onDrawBehind { }
        }
        val touchX = activeTouch.position.x
        val touchY = activeTouch.position.y
        // 波纹最大半径：对角线长度的 2.14 倍
        val farthestCorner = hypot(size.width.toDouble(), size.height.toDouble()).toFloat()
        val radius = farthestCorner * 2.14f
        // 触点本身，加上它关于四条边的镜像点。
        val sourceCandidates = arrayOf(
            WaveSource(activeTouch.position, 0.84f, size, radius, isDarkTheme),
            WaveSource(Offset(-touchX, touchY), 0.30f, size, radius, isDarkTheme),
            WaveSource(
                Offset(size.width * 2f - touchX, touchY),
                0.30f,
                size,
                radius,
                isDarkTheme,
            ),
            WaveSource(Offset(touchX, -touchY), 0.30f, size, radius, isDarkTheme),
            WaveSource(
                Offset(touchX, size.height * 2f - touchY),
                0.30f,
                size,
                radius,
                isDarkTheme,
            ),
        )
        // The source list is fixed for this cache entry, so onDrawBehind reuses it on every frame
        // without allocating.
        val sources = sourceCandidates.toList()
        onDrawBehind {
            val nowMillis = frameMillis.longValue
            val sinceDown = nowMillis - activeTouch.downMillis
            val upMillis = activeTouch.upMillis
            // 抬起后在 WaveReleaseFadeMillis 内线性淡出。
            val stopFade = if (upMillis >= 0L) {
                (1f - (nowMillis - upMillis).toFloat() / WaveReleaseFadeMillis).coerceIn(0f, 1f)
            } else {
                1f
            }
            // Until the loop writes its first frame, frameMillis is 0 and sinceDown is negative,
            // so nothing is drawn.
            if (sinceDown < 0L || stopFade <= 0f) {
                return@onDrawBehind
            }
            // 抬起后序列停在抬起时刻的进度上，不再产生新的波
            val sequenceTime = if (upMillis >= 0L) min(upMillis, nowMillis) - activeTouch.downMillis else sinceDown
            // 仍在生命周期内的波的序号范围
            val newestWave = sequenceTime / WaveIntervalMillis
            // Example: sinceDown 2000 gives oldest (2000-1500)/195 = 2 and newest 2000/195 = 10;
            // early on, a negative quotient is raised to 0.
            val oldestWave = ((sinceDown - WaveLifetimeMillis) / WaveIntervalMillis).coerceAtLeast(0)
            clipRect(left = 0f, top = 0f, right = size.width, bottom = size.height) {
                for (waveIndex in oldestWave..newestWave) {
                    // Progress uses sinceDown, not sequenceTime, so waves that already started
                    // keep expanding while they fade.
                    val progress =
                        ((sinceDown - waveIndex * WaveIntervalMillis).toFloat() / WaveLifetimeMillis)
                    // A wave that has just started has progress 0 and is skipped, as is one at the
                    // end of its life.
                    if (progress <= 0f || progress >= 1f) continue
                    val ringRadius = radius * progress
                    // Example: progress 0.0333 gives min(0.37, 1) × stopFade × 0.9989, so each
                    // ring fades in over the first 9% of its life and fades out quadratically.
                    val alpha = min(progress / 0.09f, 1f) * stopFade * (1f - progress * progress)
                    for (source in sources) {
                        // 圈还没到达 near，或内缘已超出 far 时跳过
                        if (ringRadius < source.near || ringRadius * WaveBandInnerRadius > source.far) {
                            continue
                        }
                        // The circle is drawn at full radius with the cached brush and then scaled
                        // by progress about the source, so it shows at ringRadius without a new
                        // brush each frame.
                        withTransform(
                            transformBlock = { scale(scale = progress, pivot = source.position) },
                            drawBlock = {
                                drawCircle(
                                    brush = source.band,
                                    radius = radius,
                                    center = source.position,
                                    alpha = alpha * source.strength,
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}
