/*
 * Wraps MainViewModel.scanReadCommands as a function value of type () -> Unit.
 */
package com.calberex.yunji.ui

import com.calberex.yunji.MainViewModel

class ScanReadCommandsAction(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.scanReadCommands()
    }
}
