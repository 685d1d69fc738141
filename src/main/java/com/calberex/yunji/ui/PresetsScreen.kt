/*
 * Shows the preset list and lets the user save the current settings as a preset, apply one or
 * delete one, all through the view model. PresetsScreen reads the list and connection flags from
 * UiState and draws a header card with a save button, followed by one PresetRow per preset. Row
 * taps and delete icons pass the preset's list position back to the view model. The save button
 * opens a dialog whose text is held in local remembered state and is handed to vm.savePreset on
 * confirm.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calberex.yunji.MainViewModel
import com.calberex.yunji.Preset

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 预设：保存 / 应用 / 删除

@Composable
fun PresetsScreen(ui: MainViewModel.UiState, vm: MainViewModel) {
    // Both values live only in this composable and survive recomposition through remember. The
    // name is cleared each time the dialog opens and again after a save, so an old name never
    // shows up in a new dialog.
    var showDialog by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    val scheme = MaterialTheme.colorScheme

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SurfaceCard {
                CardTitle("当前设置", "保存音量、滤波、增益、平衡与开关状态")
                Spacer(Modifier.height(12.dp))
                // The button is enabled only while connected and while ui.state is non-null, so
                // nothing can be saved before a state has been read.
                Button(
                    onClick = { name = ""; showDialog = true },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = ui.connected && ui.state != null,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = YunjiAccent,
                    ),
                ) { Text("保存当前为预设", fontWeight = FontWeight.SemiBold) }
                // The empty-list hint sits inside the header card, so the list below adds no rows
                // and no empty-state item of its own.
                if (ui.presets.isEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Text("还没有预设。调好音之后存一份，之后可以一键切换；只存在本机，不会上传。",
                        color = scheme.onSurfaceVariant, fontSize = 12.sp)
                }
            }
        }
        if (ui.presets.isNotEmpty()) {
            // applyPreset and deletePreset receive the position i in ui.presets rather than the
            // Preset object, so that position must match the view model's own list.
            itemsIndexed(ui.presets) { i, p ->
                PresetRow(p, ui.connected, onClick = { vm.applyPreset(i) }, onDelete = { vm.deletePreset(i) })
            }
        }
    }

    // The dialog is declared outside the LazyColumn and appears over the whole screen. Confirm
    // passes the name exactly as typed, even when it is empty. Cancelling or dismissing only hides
    // the dialog and leaves the name as it was.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = { vm.savePreset(name); showDialog = false; name = "" }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("取消") } },
            title = { Text("保存预设") },
            text = {
                OutlinedTextField(value = name, onValueChange = { name = it },
                    label = { Text("预设名称（默认：时间）") }, singleLine = true)
            },
        )
    }
}

@Composable
private fun PresetRow(p: Preset, connected: Boolean, onClick: () -> Unit, onDelete: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // The clip comes before clickable so the ripple follows the rounded corners. Only the row tap
    // is disabled when offline; the delete IconButton stays active either way.
    SurfaceCard(
        modifier = Modifier.clip(RoundedCornerShape(24.dp)).clickable(enabled = connected, onClick = onClick),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(11.dp))
                    .background(YunjiAccent.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                BrandMark(22.dp)
            }
            Spacer(Modifier.width(12.dp))
            // The weight lets the text column take all width not used by the icon box and the
            // delete button, which keeps the button at the end of the row.
            Column(Modifier.weight(1f)) {
                Text(p.name, color = scheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1)
                Spacer(Modifier.height(3.dp))
                Text(p.summary, color = scheme.onSurfaceVariant, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                    maxLines = 2)
                Spacer(Modifier.height(3.dp))
                Text(timeLabel(p.created), color = scheme.onSurfaceVariant.copy(alpha = 0.6f),
                    fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            }
            Spacer(Modifier.width(8.dp))
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, "删除预设", Modifier.size(18.dp), scheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * created is read as epoch milliseconds. Zero or negative values give an empty label instead of a
 * 1970 date. The value is formatted in the default time zone with no leading zero on month or day,
 * so March 5 at 14:07 becomes "3月5日 14:07".
 */
private fun timeLabel(created: Long): String {
    if (created <= 0) return ""
    return SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(created))
}
