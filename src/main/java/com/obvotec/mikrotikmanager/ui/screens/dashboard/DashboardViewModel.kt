/*
 * Polls one RouterOS router for the dashboard and turns each reply into immutable
 * DashboardUiState. poll follows the selected router and a retry counter, resets cached data when
 * the router id changes, obtains a client and runs four loops through pollUntilError, then
 * publishes its returned error as the Error phase. The interface-list loop fills a local flow that
 * both traffic loops wait on before their first request. The loops share the mutable fields below,
 * and publishTraffic and publishInterfaces rebuild state slices from them.
 */
package com.obvotec.mikrotikmanager.ui.screens.dashboard

import androidx.lifecycle.ViewModel
import com.obvotec.mikrotikmanager.data.routeros.InterfaceTraffic
import com.obvotec.mikrotikmanager.data.routeros.NetInterface
import com.obvotec.mikrotikmanager.data.routeros.RosError
import com.obvotec.mikrotikmanager.data.routeros.RosResult
import com.obvotec.mikrotikmanager.data.routeros.RouterConnections
import com.obvotec.mikrotikmanager.data.routeros.RouterOsClient
import com.obvotec.mikrotikmanager.data.routeros.SystemResource
import com.obvotec.mikrotikmanager.data.routeros.formatBitsPerSecond
import com.obvotec.mikrotikmanager.data.routeros.formatUptimeLong
import com.obvotec.mikrotikmanager.ui.screens.common.ScreenPhase
import com.obvotec.mikrotikmanager.ui.screens.common.compactRate
import com.obvotec.mikrotikmanager.ui.screens.common.pollUntilError
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Среди работающих включённых ether-интерфейсов берёт тот, в имени которого есть «wan», иначе первый. */
fun pickWanInterface(interfaces: List<NetInterface>): NetInterface? {
    // Only running, enabled ether ports qualify; the name match ignores case, so "ether1-WAN" wins
    // over "ether2", and null comes back when no port qualifies.
    val ethernets = interfaces.filter { it.type == "ether" && it.running && !it.disabled }
    return ethernets.firstOrNull { it.name.contains("wan", ignoreCase = true) } ?: ethernets.firstOrNull()
}

/** Точки кривой спарклайна: отсчёты прижаты к правому краю ширины 320 с шагом 320/(capacity-1); y от 66 (ноль) до 8 (max). */
fun chartPoints(values: List<Long>, max: Long, capacity: Int = DashboardViewModel.MAX_SAMPLES): List<Pair<Float, Float>> {
    if (values.isEmpty()) return emptyList()
    val width = 320f
    // With capacity 30 the step is 320/29 ≈ 11.03, so the newest sample sits at x=320 and a full
    // buffer's oldest at x=0; shorter series stay right-aligned.
    val step = width / (capacity - 1)
    return values.mapIndexed { i, v ->
        val x = width - (values.size - 1 - i) * step
        // The value is scaled into 58 px and flipped: v=max gives 8, v=max/2 gives 37, v=0 gives
        // 66; with max ≤ 0 every point lies on the baseline.
        val y = if (max > 0) 66f - (v.toFloat() / max) * 58f else 66f
        x to y
    }
}

/**
 * The version loses its parentheses, so "7.14 (stable)" becomes "7.14 stable".
 */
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
    // 45.0 gives "45 °C" and 45.5 gives "45.5 °C"; Locale.US keeps a dot as the decimal mark on
    // any device locale.
    if (it % 1.0 == 0.0) "${it.toInt()} °C" else "%.1f °C".format(Locale.US, it)
} ?: "—"

/**
 * Drives the dashboard: four independent polling loops launched into the
 * coroutine scope supplied by [pollUntilError]; [poll] restarts them all
 * whenever the selected router changes or a retry is requested.
 *
 * @param connections Holds the per-router authenticated clients.
 */
class DashboardViewModel(
    private val connections: RouterConnections,
) : ViewModel() {

    /**
     * Every writer goes through update or a whole-value assignment, so the loops' copy calls
     * replace only their own fields of the latest state.
     */
    private val _state = MutableStateFlow(DashboardUiState())
    val state: StateFlow<DashboardUiState> = _state.asStateFlow()

    /**
     * Its value is ignored; each increment is a new emission that makes combine re-emit and
     * collectLatest restart, even for the same router.
     */
    private val retryTick = MutableStateFlow(0)
    /** Retry from a fatal error: force a fresh attach. */
    fun retry() {
        // Only an Error phase is switched to Loading, so a retry while data is shown leaves the
        // phase untouched.
        _state.update { if (it.phase is ScreenPhase.Error) it.copy(phase = ScreenPhase.Loading) else it }
        retryTick.update { it + 1 }
    }

    // derived (not observable) state
    private var routerId: String? = null
    /**
     * Valid only for the current attach; the collectLatest block resets the WAN name and samples
     * on every restart.
     */
    private var wanName: String? = null
    private val rxSamples = ArrayDeque<Long>() // bits/second
    private val txSamples = ArrayDeque<Long>()
    private var ifaceList: List<NetInterface> = emptyList()
    private var rates: Map<String, InterfaceTraffic> = emptyMap()

    /** Runs while the dashboard is on screen; re-attaches on every router switch or retry. */
    suspend fun poll() {
        // Keying on id means updates to other fields of the selected router do not restart
        // polling; collectLatest cancels the previous block when a new value arrives.
        connections.selected
            .distinctUntilChangedBy { it?.id }
            .combine(retryTick) { selected, _ -> selected }
            .collectLatest { selected ->
                if (selected == null) {
                    routerId = null
                    _state.value = DashboardUiState(phase = ScreenPhase.NoRouter)
                    return@collectLatest
                }
                // Only a new router id wipes the screen; a retry on the same router keeps the name
                // and last data visible.
                if (selected.id != routerId) {
                    routerId = selected.id
                    ifaceList = emptyList()
                    rates = emptyMap()
                    _state.value = DashboardUiState(
                        routerName = selected.name,
                        online = selected.online,
                        phase = ScreenPhase.Loading,
                    )
                }
                // Reset on every restart, including retries, so the chart always begins a fresh
                // series.
                clearSamples()
                wanName = null

                val client = try {
                    connections.client(selected.id)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // No loops start here; the screen stays in Error until a retry or a router
                    // switch.
                    _state.update { it.copy(online = false, phase = ScreenPhase.Error(RosError.Unknown(e.message))) }
                    return@collectLatest
                }

                // Each loop calls fail and returns on its first Err; the value pollUntilError
                // returns becomes the Error phase.
                val fatal = pollUntilError { fail -> runLoops(this, client, fail) }
                _state.update { it.copy(online = false, phase = ScreenPhase.Error(fatal)) }
            }
    }

    /** The four loops, launched once the router is attached. */
    private fun runLoops(scope: CoroutineScope, client: RouterOsClient, fail: (RosError) -> Unit) {
        // Null until the first interface list arrives; the two traffic loops suspend on it.
        val interfaces = MutableStateFlow<List<NetInterface>?>(null)

        scope.launch {
            while (true) {
                // This is the only place the phase becomes Ready and online true.
                when (val result = client.resource()) {
                    is RosResult.Ok -> {
                        val ui = result.value.toUi()
                        _state.update { it.copy(online = true, phase = ScreenPhase.Ready, resource = ui) }
                    }
                    is RosResult.Err -> { fail(result.error); return@launch }
                }
                delay(RESOURCE_INTERVAL_MS)
            }
        }

        scope.launch {
            while (true) {
                when (val result = client.interfaces()) {
                    is RosResult.Ok -> {
                        // ifaceList feeds publishInterfaces; the flow feeds the two traffic loops.
                        ifaceList = result.value
                        interfaces.value = result.value
                        publishInterfaces()
                    }
                    is RosResult.Err -> { fail(result.error); return@launch }
                }
                delay(INTERFACES_INTERVAL_MS)
            }
        }

        scope.launch {
            // Waits once; later iterations read whatever list is current.
            interfaces.filterNotNull().first() // interface list known first
            while (true) {
                val chosen = pickWanInterface(interfaces.value.orEmpty())?.name
                // A changed choice, including a change to or from null, restarts the series so
                // samples of two interfaces never mix.
                if (chosen != wanName) {
                    wanName = chosen
                    clearSamples() // different interface, fresh series
                }
                if (chosen != null) {
                    when (val result = client.traffic(listOf(chosen))) {
                        is RosResult.Ok -> result.value.firstOrNull { it.name == chosen }
                            ?.let { addSample(it.rxBitsPerSecond, it.txBitsPerSecond) }
                        is RosResult.Err -> { fail(result.error); return@launch }
                    }
                }
                // Published even without a WAN port, giving placeholder labels and empty charts.
                publishTraffic()
                delay(WAN_INTERVAL_MS)
            }
        }

        scope.launch {
            interfaces.filterNotNull().first()
            while (true) {
                val active = interfaces.value.orEmpty()
                    .filter { it.running && !it.disabled }
                    .map { it.name }
                // With no active interfaces no request is made; leftover rates stay but are
                // ignored, as no row can be live.
                if (active.isNotEmpty()) {
                    when (val result = client.traffic(active)) {
                        is RosResult.Ok -> { rates = result.value.associateBy { it.name }; publishInterfaces() }
                        is RosResult.Err -> { fail(result.error); return@launch }
                    }
                }
                delay(RATES_INTERVAL_MS)
            }
        }
    }

    // chart buffer and projections

    private fun clearSamples() {
        rxSamples.clear()
        txSamples.clear()
    }

    private fun addSample(rx: Long, tx: Long) {
        rxSamples.addLast(rx)
        txSamples.addLast(tx)
        // Oldest samples are dropped beyond 30, which at the 2 s WAN interval is about one minute
        // of history.
        while (rxSamples.size > MAX_SAMPLES) rxSamples.removeFirst()
        while (txSamples.size > MAX_SAMPLES) txSamples.removeFirst()
    }

    private fun publishTraffic() {
        // A peak of 800_000 gives a ceiling of 1_000_000; a peak of 40_000 gives 50_000, which the
        // 64_000 floor overrides so a quiet link does not fill the chart height.
        val ceiling = maxOf(
            CHART_FLOOR_BPS,
            // keep 25% headroom above the largest sample
            maxOf(rxSamples.maxOrNull() ?: 0L, txSamples.maxOrNull() ?: 0L)
                .let { it + it / 4 },
        )
        val ui = TrafficUi(
            iface = wanName ?: "\u2014",
            rxRate = rxSamples.lastOrNull()?.let { formatBitsPerSecond(it) } ?: "\u2014",
            txRate = txSamples.lastOrNull()?.let { formatBitsPerSecond(it) } ?: "\u2014",
            rxPoints = chartPoints(rxSamples.toList(), ceiling),
            txPoints = chartPoints(txSamples.toList(), ceiling),
        )
        _state.update { it.copy(traffic = ui) }
    }

    private fun publishInterfaces() {
        val rows = ifaceList.map { iface ->
            val rate = rates[iface.name]
            // A live row needs a rate entry, so interfaces listed before the first rates reply
            // show "0".
            val live = iface.running && !iface.disabled && rate != null
            IfaceUi(
                name = iface.name,
                rx = if (live) compactRate(rate!!.rxBitsPerSecond) else "0",
                tx = if (live) compactRate(rate!!.txBitsPerSecond) else "0",
                status = when {
                    // Disabled is checked first, so a disabled interface never shows as Up even
                    // when running.
                    iface.disabled -> IfaceStatus.Disabled
                    iface.running -> IfaceStatus.Up
                    else -> IfaceStatus.Down
                },
            )
        }
        _state.update { it.copy(interfaces = rows) }
    }

    /**
     * WAN traffic is sampled every 2 s, rates and resources every 5 s, the interface list every 10
     * s; MAX_SAMPLES is also chartPoints' default capacity.
     */
    companion object {
        const val CHART_FLOOR_BPS = 64_000L
        const val INTERFACES_INTERVAL_MS = 10_000L
        const val MAX_SAMPLES = 30
        const val RATES_INTERVAL_MS = 5_000L
        const val RESOURCE_INTERVAL_MS = 5_000L
        const val WAN_INTERVAL_MS = 2_000L
    }
}
