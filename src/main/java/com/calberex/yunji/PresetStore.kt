/*
 * Saves and restores a list of Preset objects as one JSON array string under a single
 * SharedPreferences key. save writes each preset as a flat object that merges its name and
 * timestamp with its DeviceState fields, and load reads the same keys back. Missing or unparsable
 * data gives an empty list instead of an error, and missing fields fall back to defaults.
 */
package com.calberex.yunji

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Persists presets as one JSON array in SharedPreferences. */
object PresetStore {
    private const val PREFS = "yunji_presets"
    private const val KEY = "items"

    fun load(context: Context): List<Preset> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        // Any malformed entry throws inside this block, so the whole list is dropped, not just
        // that entry.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                // Absent keys take defaults, such as volume 20, balance 18, and LED and depop on.
                Preset(
                    name = obj.optString("name", "预设"),
                    created = obj.optLong("created"),
                    state = DeviceState(
                        firmware = obj.optString("firmware"),
                        volume = obj.optInt("volume", 20),
                        balance = obj.optInt("balance", 18),
                        filter = obj.optInt("filter", 0),
                        gainHigh = obj.optBoolean("gainHigh", false),
                        ledOn = obj.optBoolean("ledOn", true),
                        depopOn = obj.optBoolean("depopOn", true),
                    ),
                )
            }
        }.getOrDefault(emptyList())
    }

    fun save(context: Context, presets: List<Preset>) {
        val array = JSONArray()
        for (preset in presets) {
            array.put(JSONObject().apply {
                put("name", preset.name)
                put("created", preset.created)
                put("firmware", preset.state.firmware)
                put("volume", preset.state.volume)
                put("balance", preset.state.balance)
                put("filter", preset.state.filter)
                put("gainHigh", preset.state.gainHigh)
                put("ledOn", preset.state.ledOn)
                put("depopOn", preset.state.depopOn)
            })
        }
        // apply() writes asynchronously and replaces the entire stored list with this one.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, array.toString()).apply()
    }
}
