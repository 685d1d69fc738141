/*
 * Builds the main control page for a USB DAC from a MainViewModel.UiState snapshot and sends user
 * input back through MainViewModel setters or the onRequestDevice callback. ControlScreen stacks
 * status notices, then the device header. It adds the volume, filter, gain/balance and toggle
 * cards only when the device is connected and a DeviceState is present; otherwise it shows
 * ConnectCard. Each card reads what it displays from the DeviceState passed to it, not from local
 * state, and calls a vm setter on input. A change appears on screen once a later UiState carrying
 * the new value recomposes the page.
 */
package com.calberex.yunji.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calberex.yunji.DeviceState
import com.calberex.yunji.MainViewModel
import kotlin.math.roundToInt

/**
 * 主控制页 —— 包含连接提示、设备头、音量、数字滤波器、增益、声道平衡、指示灯。
 */
@Composable
fun ControlScreen(
    ui: MainViewModel.UiState,
    vm: MainViewModel,
    onRequestDevice: () -> Unit,
) {
    // The scheme is read once here and captured by the item lambdas below, which use it for the
    // legend text colours.
    val scheme = MaterialTheme.colorScheme
    // Every block becomes its own lazy item, so the 14.dp spacing applies between notices and
    // cards alike. The 28.dp bottom padding keeps the last item clear of the list's end.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The notices run in a fixed order: demo, error, read warning, lost link. Several can show
        // at once, each as its own item. DemoModeNotice, ReadWarningItem and ReconnectNoticeItem
        // return values that are then invoked with this item's scope.
        if (ui.demo) item { DemoModeNotice(onRequestDevice)(this) }
        // Closing the banner calls vm.clearError. The banner disappears once a UiState with a null
        // error arrives.
        ui.error?.let { e -> item { ErrorBanner(message = e, onClose = vm::clearError) } }
        ui.readWarning?.let { item { ReadWarningItem(ui, vm)(this) } }
        if (ui.linkLost) item { ReconnectNoticeItem(vm)(this) }

        // The header is shown in every state, connected or not, so the page always names the
        // device or shows its placeholder.
        item { DeviceHeaderCard(ui) }
        if (ui.connected) item { InputFormatCard(ui.inputFormat) }

        val s = ui.state
        // Both conditions must hold. A UiState that is connected but has a null state still falls
        // through to ConnectCard rather than the control cards.
        if (ui.connected && s != null) {
            item { VolumeCard(s, vm) }
            item { FilterCard(s, vm) }
            item { GainBalanceCard(s, vm) }
            item { ToggleCard(s, vm) }
            // 音量提示色条
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The legend pairs a 6.dp dot in YunjiSignal, YunjiWarning and YunjiDanger
                    // with the low, mid and high volume labels, separated by dimmed dots.
                    Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(YunjiSignal.copy(alpha = 0.55f)))
                    Spacer(Modifier.width(6.dp))
                    Text("低音量 绿", color = scheme.onSurfaceVariant, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                    Text("  ·  ", color = scheme.onSurfaceVariant.copy(alpha = 0.6f), fontSize = 11.sp)
                    Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(YunjiWarning.copy(alpha = 0.85f)))
                    Spacer(Modifier.width(6.dp))
                    Text("中音量 黄", color = scheme.onSurfaceVariant, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                    Text("  ·  ", color = scheme.onSurfaceVariant.copy(alpha = 0.6f), fontSize = 11.sp)
                    Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(YunjiDanger.copy(alpha = 0.85f)))
                    Spacer(Modifier.width(6.dp))
                    Text("高音量 红", color = scheme.onSurfaceVariant, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                }
            }
        } else {
            // Reached whenever the control cards are not shown, including demo mode without a
            // state.
            item { ConnectCard(ui, vm, onRequestDevice) }
        }
    }
}

// ---- Cards ----

@Composable
internal fun DeviceHeaderCard(ui: MainViewModel.UiState) {
    // The card shows the live name and firmware when connected, and fixed product text otherwise.
    val scheme = MaterialTheme.colorScheme
    SurfaceCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This is a 58.dp rounded tile holding a 34.dp BrandMark, which leaves 12.dp of margin
            // on each side.
            Box(
                modifier = Modifier
                    .size(58.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(scheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) { BrandMark(size = 34.dp) }
            Spacer(modifier = Modifier.width(14.dp))
            // The weight makes the text column take the remaining width, so long names ellipsize
            // instead of pushing the status pill off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (ui.connected) ui.deviceName else "未连接设备",
                    color = scheme.onSurface,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.height(4.dp))
                // While connected but before a state arrives, the firmware shows as "—", for
                // example "Rev. — · " followed by vidPid.
                Text(
                    text = if (ui.connected)
                        "旋润 · 固件 Rev. ${ui.state?.firmware ?: "—"} · ${ui.vidPid}"
                    else "旋润 YUNJI43198PRO / ULTRA",
                    color = scheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The branches are checked top-down. Connecting outranks demo, and demo outranks
            // connected, so a connecting session never shows "已连接".
            when {
                ui.connecting -> StatusPill(text = "连接中", color = YunjiWarning)
                ui.demo -> StatusPill(text = "演示", color = YunjiAccent)
                ui.connected -> StatusPill(text = "已连接", color = YunjiSignal)
                else -> StatusPill(text = "未连接", color = scheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
internal fun InputFormatCard(format: String?) {
    // The card displays the input format string and shows "—" when it is null.
    val scheme = MaterialTheme.colorScheme
    SurfaceCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("当前输入", color = scheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Spacer(modifier = Modifier.height(2.dp))
                Text("0xA1 实时读取", color = scheme.onSurfaceVariant, fontSize = 11.sp)
            }
            // The format is drawn monospace so the value keeps a steady width as it changes.
            Text(
                text = format ?: "—",
                color = YunjiAccent,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

@Composable
internal fun VolumeCard(s: DeviceState, vm: MainViewModel) {
    // The card shows the volume as a number out of 60, with step buttons and a slider that both
    // set it.
    val scheme = MaterialTheme.colorScheme
    SurfaceCard {
        CardTitle("音量", "DAC 硬件音量", "0–60")
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.Bottom) {
                NumberText(value = s.volume.toString())
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "/ 60",
                    modifier = Modifier.padding(bottom = 10.dp),
                    color = scheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
            Spacer(modifier = Modifier.weight(1f))
            // Each button sends the current volume ±1 straight to setVolume, and the card applies
            // no clamp. At volume 0 the minus button passes -1, and at 60 the plus button passes
            // 61.
            StepButton(label = "−", onClickLabel = "音量减") { vm.setVolume(s.volume - 1) }
            Spacer(modifier = Modifier.width(8.dp))
            StepButton(label = "+", onClickLabel = "音量加") { vm.setVolume(s.volume + 1) }
        }
        Spacer(Modifier.height(4.dp))
        // The slider spans 0..60 in steps of 1. Its float is rounded before it is sent, so for
        // example 37.6 becomes setVolume(38).
        Fader(
            s.volume.toFloat(),
            0f..60f,
            1f,
            "音量",
            onValueChange = { vm.setVolume(it.roundToInt()) },
        )
        // The end labels 0 and 60 match the slider's range bounds; they must change together with
        // it.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("0", color = scheme.onSurfaceVariant.copy(alpha = 0.8f), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            Text("60", color = scheme.onSurfaceVariant.copy(alpha = 0.8f), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
    }
}

/** 音量 ± 按钮 */
@Composable
private fun StepButton(label: String, onClickLabel: String, onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // The clickable sits after clip, so the touch ripple stays inside the 44.dp circle.
    // onClickLabel gives accessibility services the action name, such as "音量加".
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(scheme.surfaceVariant)
            .clickable(onClickLabel = onClickLabel, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = label, color = scheme.onSurface, fontSize = 20.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
internal fun FilterCard(s: DeviceState, vm: MainViewModel) {
    val scheme = MaterialTheme.colorScheme
    SurfaceCard {
        CardTitle("数字滤波器", "DAC 插值滤波器档位")
        Spacer(Modifier.height(6.dp))
        // Each FILTER_NAMES entry becomes one selectable row. The list index is the value passed
        // to setFilter and compared with s.filter.
        DeviceState.FILTER_NAMES.forEachIndexed { index, name ->
            val selected = s.filter == index
            // The whole row and its RadioButton both call setFilter(index), so tapping anywhere on
            // the row selects that filter.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (selected) YunjiAccent.copy(alpha = 0.08f) else Color.Transparent)
                    .clickable { vm.setFilter(index) }
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The zero-based index is shown one-based and padded to two digits: index 0 reads
                // "01" and index 9 reads "10".
                Text(
                    text = (index + 1).toString().padStart(2, '0'),
                    modifier = Modifier.width(24.dp),
                    color = scheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
                Text(
                    text = name,
                    modifier = Modifier.weight(1f),
                    color = scheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
                RadioButton(selected = selected, onClick = { vm.setFilter(index) })
            }
            // Dividers go only between rows, not after the last one. The 24.dp start inset lines
            // them up with the number column.
            if (index < DeviceState.FILTER_NAMES.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 24.dp),
                    color = scheme.outline,
                )
            }
        }
    }
}

/** The gain segments' labels; the position is the gain: 0 low, 1 high. */
internal val GainOptions = listOf("低增益", "高增益")

@Composable
internal fun GainBalanceCard(s: DeviceState, vm: MainViewModel) {
    val scheme = MaterialTheme.colorScheme
    SurfaceCard {
        CardTitle("耳放增益", "高增益适合高阻抗耳机")
        Spacer(Modifier.height(10.dp))
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // The option index is the gain: 1 is high. It is both sent to setGain and matched against
            // s.gainHigh.
            GainOptions.forEachIndexed { option, label ->
                val shape = SegmentedButtonDefaults.itemShape(option, GainOptions.size)
                SegmentedButton(
                    selected = s.gainHigh == (option == 1),
                    onClick = { vm.setGain(option == 1) },
                    shape = shape,
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = YunjiAccent.copy(alpha = 0.14f),
                        activeContentColor = scheme.onSurface,
                        inactiveContainerColor = Color.Transparent,
                        inactiveContentColor = scheme.onSurfaceVariant,
                        activeBorderColor = YunjiAccent.copy(alpha = 0.65f),
                        inactiveBorderColor = scheme.outline,
                    ),
                ) { Text(label, maxLines = 2) }
            }
        }
        // The divider separates the gain control from the balance control inside the same card.
        HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp), color = scheme.outline)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("声道平衡", color = scheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.height(2.dp))
                Text("向左或向右衰减对侧声道", color = scheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // The readout comes from DeviceState.balanceText, not from this card, so its format
            // follows the state.
            Text(
                text = s.balanceText, color = scheme.onSurfaceVariant, fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
        Spacer(Modifier.height(4.dp))
        // The balance slider spans 0..36 in steps of 1 with centered set. Its value is rounded
        // before setBalance, so for example 17.5 becomes 18.
        Fader(
            s.balance.toFloat(),
            0f..36f,
            1f,
            "声道平衡",
            centered = true,
            onValueChange = { vm.setBalance(it.roundToInt()) },
        )
        // SpaceBetween spreads the three labels to the left end, middle and right end under the
        // track.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("左", color = scheme.onSurfaceVariant.copy(alpha = 0.8f), fontSize = 11.sp)
            Text("居中", color = scheme.onSurfaceVariant.copy(alpha = 0.8f), fontSize = 11.sp)
            Text("右", color = scheme.onSurfaceVariant.copy(alpha = 0.8f), fontSize = 11.sp)
        }
    }
}

@Composable
internal fun ToggleCard(s: DeviceState, vm: MainViewModel) {
    val scheme = MaterialTheme.colorScheme
    SurfaceCard {
        // The method references pass the toggle's new Boolean directly to setLed and setDepop.
        ToggleRow(
            title = "指示灯",
            subtitle = "机身 LED 状态",
            value = s.ledOn,
            onChange = vm::setLed,
        )
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = scheme.outline)
        ToggleRow(
            title = "防爆音",
            subtitle = "插拔与切歌时抑制冲击声",
            value = s.depopOn,
            onChange = vm::setDepop,
        )
    }
}

@Composable
internal fun ConnectCard(
    ui: MainViewModel.UiState,
    vm: MainViewModel,
    onRequestDevice: () -> Unit,
) {
    // This card is shown when no controllable device is attached. It offers a USB permission
    // request or demo mode.
    val scheme = MaterialTheme.colorScheme
    SurfaceCard {
        Text("连接设备", color = scheme.onSurface, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(
            text = "把 YUNJI43198PRO 插到手机或平板，系统会弹出 USB 授权。允许后会自动读取设备状态。",
            color = scheme.onSurfaceVariant, fontSize = 13.sp,
        )
        Spacer(Modifier.height(12.dp))
        // Each tip renders as a row with a bullet. The Top alignment keeps the bullet on the first
        // line when a tip wraps.
        listOf(
            "USB 设备同一时刻只能由一个 App 独占；如果官方 App 还开着，请先在最近任务里划掉。",
            "插拔后如果没反应，点下面的按钮重新授权。",
            "车机/扩展坞可能限制 USB Host 供电，优先直连手机。",
        ).forEach { t ->
            Row(modifier = Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                Text("·", color = scheme.onSurfaceVariant, fontSize = 13.sp)
                Spacer(modifier = Modifier.width(8.dp))
                Text(t, color = scheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
        // This message appears only while UiState reports that USB permission was denied, and it
        // points the user back to the connect button.
        if (ui.permissionDenied) {
            Spacer(Modifier.height(8.dp))
            Text("USB 授权被拒绝，点「连接设备」重试。", color = YunjiDanger, fontSize = 12.sp)
        }
        Spacer(Modifier.height(16.dp))
        // The button runs the caller's onRequestDevice, so how the USB device is requested is
        // decided by the caller.
        Button(
            onClick = onRequestDevice,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = YunjiAccent),
        ) {
            // The icon has a null contentDescription because the text beside it already labels the
            // button.
            Icon(Icons.Filled.Bolt, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimary)
            Spacer(Modifier.width(8.dp))
            Text("连接设备", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
        }
        Spacer(Modifier.height(8.dp))
        // The outlined button calls vm.attachDemo, which leads to the demo branches elsewhere on
        // this page.
        OutlinedButton(
            onClick = vm::attachDemo,
            modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(14.dp),
        ) {
            Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = YunjiAccent)
            Spacer(Modifier.width(8.dp))
            Text("进入演示", color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Medium, fontSize = 14.sp)
        }
    }
}
