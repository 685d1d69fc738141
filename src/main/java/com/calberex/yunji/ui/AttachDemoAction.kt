/*
 * Wraps the view model's attachDemo call as a plain no-argument callback.
 */
package com.calberex.yunji.ui

import com.calberex.yunji.MainViewModel

class AttachDemoAction(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() = receiver.attachDemo()
}
