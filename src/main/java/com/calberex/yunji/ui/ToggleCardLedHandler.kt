/*
 * Wraps MainViewModel.setLed as a (Boolean) -> Unit callback object for toggle controls.
 */
package com.calberex.yunji.ui

import com.calberex.yunji.MainViewModel

internal class ToggleCardLedHandler(
    private val receiver: MainViewModel,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        receiver.setLed(p1)
    }
}
