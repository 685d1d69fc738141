/*
 * Stands in for a DAC with no USB hardware by holding a DeviceState in memory; each setter swaps
 * in a copy with one clamped field, and readState returns the current snapshot, all under the same
 * @Synchronized monitor.
 */
package com.calberex.yunji

class DemoDevice : DacDevice {
    override val displayName = "YUNJI43198PRO"
    override val vidPid = "2FC6:F0FC"
    override val isDemo = true

    private var state = DeviceState(
        firmware = "3",
        volume = 42,
        balance = 18,
        filter = 1,
        gainHigh = true,
        ledOn = true,
        depopOn = true,
    )

    @Synchronized
    override fun readState(): DeviceState {
        // Blocks 35 ms on every read while holding the lock, so a setter called meanwhile waits
        // too.
        Thread.sleep(35)
        return state
    }

    @Synchronized
    override fun setVolume(index: Int) {
        // Volume clamps to 0..60, so 75 becomes 60 and -3 becomes 0.
        state = state.copy(volume = index.coerceIn(0, 60))
    }

    @Synchronized
    override fun setBalance(index: Int) {
        // Balance clamps to 0..36, matching the centre value 18 used by DeviceState.balanceText.
        state = state.copy(balance = index.coerceIn(0, 36))
    }

    @Synchronized
    override fun setFilter(mode: Int) {
        state = state.copy(filter = mode.coerceIn(0, 4))
    }

    @Synchronized
    override fun setGain(high: Boolean) {
        state = state.copy(gainHigh = high)
    }

    @Synchronized
    override fun setLed(on: Boolean) {
        state = state.copy(ledOn = on)
    }

    @Synchronized
    override fun setDepop(on: Boolean) {
        state = state.copy(depopOn = on)
    }

    override fun readSampleRate() = "48.0 kHz"

    override fun rawDiagnostics() = listOf("演示模式：没有 USB 报文")
    override fun scanReadCommands() = listOf("演示模式：没有 USB 报文")

    override fun close() = Unit
}
