/*
 * Wraps MainViewModel.runDiagnostics as a function value of type () -> Unit.
 */
package com.calberex.yunji.ui

import com.calberex.yunji.MainViewModel

class RunDiagnosticsAction(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.runDiagnostics()
    }
}
