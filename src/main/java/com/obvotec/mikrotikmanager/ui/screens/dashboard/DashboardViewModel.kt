package com.obvotec.mikrotikmanager.ui.screens.dashboard

import com.obvotec.mikrotikmanager.data.routeros.NetInterface
import com.obvotec.mikrotikmanager.data.routeros.SystemResource
import com.obvotec.mikrotikmanager.data.routeros.formatUptimeLong
import java.util.Locale

/** Среди работающих включённых ether-интерфейсов берёт тот, в имени которого есть «wan», иначе первый. */
fun pickWanInterface(interfaces: List<NetInterface>): NetInterface? {
    val ethernets = interfaces.filter { it.type == "ether" && it.running && !it.disabled }
    return ethernets.firstOrNull { it.name.contains("wan", ignoreCase = true) } ?: ethernets.firstOrNull()
}

/** Точки кривой спарклайна: отсчёты прижаты к правому краю ширины 320 с шагом 320/(capacity-1); y от 66 (ноль) до 8 (max). */
fun chartPoints(values: List<Long>, max: Long, capacity: Int = 30): List<Pair<Float, Float>> {
    if (values.isEmpty()) return emptyList()
    val width = 320f
    val step = width / (capacity - 1)
    // The newest value sits at x = 320 and older ones step left. With capacity 30 the step is
    // about 11.03, so three values land near 297.9, 309.0 and 320.
    val offset = values.size
    return values.mapIndexed { i, v ->
        val x = width - (offset - 1 - i) * step
        // A max of zero or less would break the scaling, so every point stays on the baseline at
        // 66.
        val y = if (max > 0) 66f - (v.toFloat() / max) * 58f else 66f
        x to y
    }
}

fun SystemResource.toUi() = ResourceUi(
    cpu = cpuLoadPercent,
    memory = memoryUsedPercent,
    uptime = formatUptimeLong(uptime),
    routerOs = version.replace("(", "").replace(")", "").trim(),
    board = board,
    temperature = formatTemperature(temperatureC),
)

/** Формат температуры для UI: 45 (без дробной части) или 45.5; без значения — «—». */
fun formatTemperature(c: Double?): String = c?.let {
    // Locale.US keeps a dot as the decimal separator whatever the device locale.
    if (it % 1.0 == 0.0) "${it.toInt()} °C" else "%.1f °C".format(Locale.US, it)
} ?: "—"
