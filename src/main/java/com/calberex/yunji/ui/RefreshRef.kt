/*
 * Wraps a MainViewModel as a no-argument function that calls its refresh.
 */
package com.calberex.yunji.ui

import com.calberex.yunji.MainViewModel

private class RefreshRef(
    private val vm: MainViewModel
) : () -> Unit {
    override fun invoke() {
        vm.refresh()
    }

}
