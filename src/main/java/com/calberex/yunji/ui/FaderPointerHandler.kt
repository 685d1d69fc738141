package com.calberex.yunji.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.awaitFaderDrag(
    onChange: (Float) -> Unit,
    knobPx: Float,
    range: ClosedFloatingPointRange<Float>,
    span: Float,
    step: Float,
    widthPx: MutableFloatState,
) {
    val down = awaitFirstDown()
    // A plain tap already sets the value at the touch point.
    onChange(faderValueAt(knobPx, range, span, step, widthPx, down.position.x))
    down.consume()
    var event = awaitPointerEvent()
    while (true) {
        // Follows only the first pointer and ends when it lifts or drops out.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (!change.pressed) return
        onChange(faderValueAt(knobPx, range, span, step, widthPx, change.position.x))
        change.consume()
        event = awaitPointerEvent()
    }
}
