/*
 * Draws a horizontal slider on a Canvas and turns touches and accessibility set-progress actions
 * into values snapped to a step. Fader keeps the measured width in a shared float state, and each
 * gesture runs awaitFaderDrag. That maps every pointer x through faderValueAt and snapToStep
 * before reporting it. No value is held here, so the caller must pass each reported value back in
 * before the knob moves.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Reports a value on the first press and again on each later event for that same pointer. The
 * gesture ends once the pointer lifts or drops out of an event.
 */
private suspend fun AwaitPointerEventScope.awaitFaderDrag(
    onChange: (Float) -> Unit,
    knobPx: Float,
    range: ClosedFloatingPointRange<Float>,
    span: Float,
    step: Float,
    widthPx: MutableFloatState,
) {
    val down = awaitFirstDown()
    onChange(faderValueAt(knobPx, range, span, step, widthPx, down.position.x))
    // Consuming the down and each move marks them as handled, so other pointer handlers, such as a
    // scrolling parent, can see the drag is taken.
    down.consume()
    var event = awaitPointerEvent()
    while (true) {
        // Only the pointer that first went down is followed, and if it is missing from an event
        // the drag ends.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (!change.pressed) return
        onChange(faderValueAt(knobPx, range, span, step, widthPx, change.position.x))
        change.consume()
        event = awaitPointerEvent()
    }
}

/**
 * The slider of volume and balance: a tap sets the value under the finger and a drag follows it,
 * snapped to [step] inside [range]. [label] names it for accessibility, where it can be set like a
 * slider. A [centered] fader fills from the middle of the track instead of from its start.
 */
@Composable
fun Fader(
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    step: Float,
    label: String,
    centered: Boolean = false,
    onValueChange: (Float) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Knob diameter in pixels; half of it is kept clear at each end, so the knob stays inside the
    // canvas.
    val knobPx = with(LocalDensity.current) { 22.dp.toPx() }
    val span = range.endInclusive - range.start
    // Written by onSizeChanged and read at gesture time, so hit-testing uses the latest width
    // without restarting pointerInput.
    val widthPx = remember { mutableFloatStateOf(0f) }
    // Lets the long-lived gesture coroutine call the newest callback without being restarted on
    // each recomposition.
    val onChange by rememberUpdatedState(onValueChange)
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .onSizeChanged { widthPx.floatValue = it.width.toFloat() }
            .pointerInput(range, step, knobPx) {
                // The block restarts only when range, step or knob size change, which are the
                // inputs span and the mapping depend on.
                awaitEachGesture { awaitFaderDrag({ onChange(it) }, knobPx, range, span, step, widthPx) }
            }
            .semantics {
                contentDescription = label
                // Counts the values strictly between the ends: range 0..1 with step 0.1 gives 10
                // intervals, so 9 steps.
                progressBarRangeInfo = ProgressBarRangeInfo(value, range, (span / step).roundToInt() - 1)
                // Accessibility targets go through the same snapping as touch, and returning true
                // reports the action as handled.
                setProgress { target -> onChange(snapToStep(target, range, step)); true }
            },
    ) {
        val y = size.height / 2
        val start = knobPx / 2
        val end = size.width - knobPx / 2
        // For example, range -1..1 with value 0 gives a fraction of 0.5, so x lies midway between
        // start and end; values outside the range are pinned to the ends.
        val x = start + (end - start) * ((value - range.start) / span).coerceIn(0f, 1f)
        // A centered fader fills from the track middle, so a value below the midpoint fills
        // leftward.
        val from = if (centered) (start + end) / 2 else start
        val stroke = 6.dp.toPx()
        drawLine(scheme.surfaceVariant, Offset(start, y), Offset(end, y), stroke, StrokeCap.Round)
        drawLine(YunjiAccent, Offset(from, y), Offset(x, y), stroke, StrokeCap.Round)
        drawCircle(YunjiAccent, knobPx / 2, Offset(x, y))
    }
}

/** The value under pointer position [x] of a fader [widthPx] wide whose knob is [knobPx] wide. */
fun faderValueAt(
    knobPx: Float,
    range: ClosedFloatingPointRange<Float>,
    span: Float,
    step: Float,
    widthPx: MutableFloatState,
    x: Float,
): Float {
    // The usable track leaves out half a knob on each side. The floor of 1 avoids dividing by zero
    // before the first measurement, while the width is still 0.
    val track = (widthPx.floatValue - knobPx).coerceAtLeast(1f)
    // For example, width 222 and knob 22 give a track of 200, so x 111 maps to (111 - 11) / 200 =
    // 0.5, the middle of the range.
    val fraction = ((x - knobPx / 2) / track).coerceIn(0f, 1f)
    return snapToStep(range.start + fraction * span, range, step)
}

/**
 * Rounds to the nearest whole number of steps from range.start, then clamps. With range 0..1 and
 * step 0.3, value 0.95 is 3.17 steps, which rounds to 3 and gives 0.9.
 */
private fun snapToStep(value: Float, range: ClosedFloatingPointRange<Float>, step: Float): Float =
    (range.start + ((value - range.start) / step).roundToInt() * step).coerceIn(range)
