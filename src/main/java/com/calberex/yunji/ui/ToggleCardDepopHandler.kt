/*
 * Wraps MainViewModel.setDepop as a (Boolean) -> Unit callback object for toggle controls.
 */
package com.calberex.yunji.ui

import com.calberex.yunji.MainViewModel

internal class ToggleCardDepopHandler(
    private val receiver: MainViewModel,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        receiver.setDepop(p1)
    }
}
