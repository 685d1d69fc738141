/*
 * Wraps a MainViewModel as a no-argument function that calls refreshUsbInfo.
 */
package com.calberex.yunji.ui

import com.calberex.yunji.MainViewModel

private class RefreshUsbInfoRef(
    private val vm: MainViewModel
) : () -> Unit {
    override fun invoke() {
        vm.refreshUsbInfo()
    }

}
