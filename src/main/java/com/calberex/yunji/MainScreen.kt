/*
 * Hosts the app's three pages under one bottom navigation bar and turns toast text in the view
 * model's state into Android toasts. MainScreen gets the activity-scoped MainViewModel and keeps
 * the chosen page index in saveable state. It passes the same UiState, view model and
 * device-request callback down to whichever page is current. A toast in UiState is shown by a
 * LaunchedEffect keyed on it, which then asks the view model to clear it.
 */
package com.calberex.yunji

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calberex.yunji.ui.AboutScreen
import com.calberex.yunji.ui.ControlScreen
import com.calberex.yunji.ui.PresetsScreen
import com.calberex.yunji.ui.YunjiBackground

/**
 * Order matters: each entry's index is the page number that the when below maps to a screen, so
 * reordering this list changes which screen each tab opens.
 */
private val Pages = listOf(
    "控制" to Icons.Filled.Tune,
    "预设" to Icons.Filled.Bookmarks,
    "关于" to Icons.Filled.Info,
)

/**
 * The app's frame: three pages switched by a bottom bar, over YunjiBackground. The view model is
 * the activity's own (the one its USB receiver calls); a toast is shown once, then cleared.
 */
@Composable
fun MainScreen(activity: MainActivity, ui: MainViewModel.UiState) {
    // Passing the activity as the ViewModelStoreOwner makes this the activity's instance, so
    // switching pages or recomposing keeps the same view model and its state.
    val vm: MainViewModel = viewModel(activity)
    // rememberSaveable keeps the selected tab across configuration changes; 0 opens the control
    // page.
    var page by rememberSaveable { mutableIntStateOf(0) }
    // The control and about pages share this one callback to ask the activity to search for a
    // device.
    val onRequestDevice = { activity.findAndAttach(showErrors = true) }
    // Keyed on the toast text, so the effect reruns only when the text changes; clearing it to
    // null afterwards lets the same text trigger again later.
    LaunchedEffect(ui.toast) {
        ui.toast?.let {
            Toast.makeText(activity, it, Toast.LENGTH_SHORT).show()
            vm.clearToast()
        }
    }
    YunjiBackground {
        Scaffold(
            containerColor = Color.Transparent,
            bottomBar = {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                    // Each Pair is destructured into label and icon; the label is also the text
                    // that the tests select to switch pages.
                    Pages.forEachIndexed { index, (title, icon) ->
                        NavigationBarItem(
                            selected = page == index,
                            onClick = { page = index },
                            icon = { Icon(icon, contentDescription = null) },
                            label = { Text(title) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.padding(padding)) {
                // Any index past 1 falls through to the about page.
                when (page) {
                    0 -> ControlScreen(ui, vm, onRequestDevice)
                    1 -> PresetsScreen(ui, vm)
                    else -> AboutScreen(ui, vm, onRequestDevice)
                }
            }
        }
    }
}
