/*
 * Runs the Tools screen for the selected router and publishes everything through one StateFlow of
 * ToolsUiState. The screen has three parts: a terminal, a list of backup files, and a reboot
 * action. poll() must be collected first, because it sets routerId, and every action returns early
 * while that is null. poll() also resets the state when the router changes and reloads backups
 * each time retry() bumps retryTick. Commands that match a danger fragment wait in confirmCommand
 * until confirmed; execute() then adds the echoed prompt and the output to a capped scrollback.
 * Backup creation and reboot run in viewModelScope and report failures through actionError.
 */
package com.obvotec.mikrotikmanager.ui.screens.tools

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvotec.mikrotikmanager.data.routeros.RosResult
import com.obvotec.mikrotikmanager.data.routeros.RouterConnections
import com.obvotec.mikrotikmanager.data.routeros.RouterFile
import com.obvotec.mikrotikmanager.data.routeros.formatBytes
import com.obvotec.mikrotikmanager.ui.screens.common.ScreenPhase
import com.obvotec.mikrotikmanager.ui.screens.common.call
import com.obvotec.mikrotikmanager.ui.screens.common.shortMessage
import java.time.Clock
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Has minute resolution, so backups made within the same minute get the same stamp.
 */
private val BACKUP_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmm", Locale.US)
/**
 * parseRosDate tries these patterns in order, and the first one that parses wins. The MMM pattern
 * is case-sensitive with Locale.US and expects text like "Jan", which is why parseRosDate
 * capitalises the first letter.
 */
private val ROS_DATE_FORMATS = listOf(
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US),
    DateTimeFormatter.ofPattern("MMM/dd/yyyy HH:mm:ss", Locale.US),
    DateTimeFormatter.ISO_LOCAL_DATE_TIME,
)

/**
 * Each run of characters outside letters, digits, dot, underscore and hyphen becomes one hyphen,
 * and hyphens at either end are trimmed. For example, " My Router #1 " becomes "My-Router-1"
 * followed by a hyphen and the stamp. A name with nothing left falls back to "router".
 */
fun backupName(routerName: String, now: LocalDateTime): String {
    val safe = routerName.trim()
        .replace(Regex("[^A-Za-z0-9._-]+"), "-")
        .trim('-')
        .ifEmpty { "router" }
    return "$safe-${now.format(BACKUP_STAMP)}"
}

/**
 * The checks are case-insensitive, and any one is enough, so files ending in .rsc are listed
 * alongside .backup files.
 */
fun isBackupFile(f: RouterFile): Boolean =
    f.type.equals("backup", ignoreCase = true) ||
        f.name.endsWith(".backup", ignoreCase = true) ||
        f.name.endsWith(".rsc", ignoreCase = true)

/**
 * Files are sorted newest first by parsed creation time, and files with no parsable date sort
 * last. The meta text joins the relative time and the formatted size with a middle dot and drops
 * whichever is missing; if both are missing it shows a dash.
 */
fun backupList(files: List<RouterFile>, now: LocalDateTime): List<BackupUi> =
    files.filter { isBackupFile(it) }
        .map { file -> file to parseRosDate(file.created) }
        .sortedByDescending { (_, created) -> created }
        .map { (file, created) ->
        val meta = listOfNotNull(
            created?.let { relativeTime(it, now) },
            file.size?.let { formatBytes(it) },
        ).joinToString(" \u00b7 ")
        // Only the part of the name after the last '/' is shown, while id still refers to the full
        // file.
        BackupUi(id = file.id, name = file.name.substringAfterLast('/'), meta = meta.ifEmpty { "—" })
    }

fun parseRosDate(s: String?): LocalDateTime? {
    // Returns null for null, blank or unrecognised input, which backupList treats as having no
    // date.
    if (s == null || s.isBlank()) return null
    // The check at index 3 only matches a three-letter month prefix, so "jan/..." becomes
    // "Jan/..." and other shapes pass through unchanged.
    val raw = s.trim().let {
        // Capitalise the month abbreviation of "MMM/dd/yyyy" dates
        if (it.length > 3 && it[3] == '/') it[0].uppercase() + it.substring(1) else it
    }
    ROS_DATE_FORMATS.forEach { formatter ->
        try {
            // This is a non-local return out of the inline forEach, so the first successful format
            // ends the function.
            return LocalDateTime.parse(raw, formatter)
        } catch (_: DateTimeParseException) {
            // try the next known RouterOS date shape
        }
    }
    return null
}

private val HHMM = DateTimeFormatter.ofPattern("HH:mm", Locale.US)

fun relativeTime(t: LocalDateTime, now: LocalDateTime): String {
    // Counts calendar days rather than 24-hour spans. For example, 23:50 on the previous day
    // against 00:10 now gives 1, which shows "Yesterday 23:50". Future times give zero or less and
    // show as "Today".
    val days = ChronoUnit.DAYS.between(t.toLocalDate(), now.toLocalDate())
    return when {
        days <= 0 -> "Today ${t.format(HHMM)}"
        days == 1L -> "Yesterday ${t.format(HHMM)}"
        days < 30 -> "$days days ago"
        else -> t.toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE)
    }
}

// ---- Terminal safety ---------------------------------------------------

private val DANGEROUS_FRAGMENTS = listOf(
    "reset-configuration",
    "reboot",
    "shutdown",
    "/system/package",
    "system package",
    "remove",
)

/** True when the command should require confirmation before running. */
fun isDangerousCommand(cmd: String): Boolean {
    // Matching is a plain substring test on the lowercased command, so a fragment anywhere
    // triggers confirmation. For example, "/ip/address/remove numbers=0" matches "remove".
    val lowered = cmd.lowercase(Locale.US)
    return DANGEROUS_FRAGMENTS.any { lowered.contains(it) }
}

/** ViewModel for the Tools tab: terminal, backups and reboot. */
class ToolsViewModel(
    private val connections: RouterConnections,
    private val clock: Clock = Clock.systemDefaultZone(),
) : ViewModel() {

    private val _state = MutableStateFlow(ToolsUiState())
    val state: StateFlow<ToolsUiState> = _state.asStateFlow()

    /**
     * Set only by poll(). It is null when no router is selected, and actions check it before doing
     * anything.
     */
    private var routerId: String? = null
    /**
     * Each increment makes combine re-emit the current router, so backups reload even when the
     * selection has not changed.
     */
    private val retryTick = MutableStateFlow(0)

    private fun prompt(): String = "[admin@${_state.value.routerName ?: "router"}] > "

    // --- Terminal ---------------------------------------------------------------------

    fun onCommandChange(value: String) = _state.update { it.copy(command = value) }

    fun runCommand() {
        val current = _state.value
        val cmd = current.command.trim()
        // Ignore empty input, a command already running, or no selected router.
        if (cmd.isEmpty() || current.running || routerId == null) return
        // A dangerous command is parked instead of run, and its text stays in the input until
        // execute() clears it.
        if (isDangerousCommand(cmd)) {
            _state.update { it.copy(confirmCommand = cmd) }
        } else {
            execute(cmd)
        }
    }

    fun confirmDangerous() {
        // Clears the pending command before running it, so a second confirm does nothing.
        val cmd = _state.value.confirmCommand ?: return
        _state.update { it.copy(confirmCommand = null) }
        execute(cmd)
    }

    fun cancelDangerous() = _state.update { it.copy(confirmCommand = null) }

    private fun execute(cmd: String) {
        val id = routerId ?: return
        appendLines(listOf(prompt() + cmd))
        // Setting running makes runCommand ignore input until the launched call finishes.
        _state.update { it.copy(command = "", running = true) }
        viewModelScope.launch {
            // A blank result adds no lines. Otherwise trailing whitespace is trimmed and the text
            // is split into one terminal line per line.
            val out = when (val r = connections.call<String>(id) { it.execute(cmd) }) {
                is RosResult.Ok -> if (r.value.isBlank()) emptyList() else r.value.trimEnd().lines()
                // Errors show inside the terminal, not as a banner.
                is RosResult.Err -> listOf("error: ${r.error.shortMessage()}")
            }
            appendLines(out)
            _state.update { it.copy(running = false) }
        }
    }

    private fun appendLines(newLines: List<String>) = _state.update { s ->
        val merged = s.lines + newLines
        // For example, adding 3 lines to 499 keeps the newest 500 and drops the 2 oldest.
        s.copy(lines = if (merged.size > MAX_LINES) merged.takeLast(MAX_LINES) else merged)
    }

    // --- Loading ----------------------------------------------------------------------

    /** Reload the backups section, resetting a failed one to loading first. */
    fun retry() {
        _state.update {
            // A Ready list stays on screen while it reloads; only a failed section goes back to
            // Loading.
            if (it.backupsPhase is ScreenPhase.Error) it.copy(backupsPhase = ScreenPhase.Loading) else it
        }
        retryTick.update { it + 1 }
    }

    fun dismissError() = _state.update { it.copy(actionError = null) }

    /**
     * Suspends until cancelled. distinctUntilChangedBy ignores updates to the same router id, and
     * collectLatest cancels a load still in flight when a new emission arrives.
     */
    suspend fun poll() {
        connections.selected
            .distinctUntilChangedBy { it?.id }
            .combine(retryTick) { router, _ -> router }
            .collectLatest { router ->
                if (router == null) {
                    routerId = null
                    // Replaces the whole state, which drops the terminal history and any pending
                    // confirmations.
                    _state.value = ToolsUiState(phase = ScreenPhase.NoRouter)
                    return@collectLatest
                }
                // A retry on the same router keeps the terminal history and only refreshes
                // backups.
                if (router.id != routerId) {
                    // A different router — start the whole screen fresh.
                    routerId = router.id
                    // The fresh state's backupsPhase defaults to Loading until loadBackups
                    // finishes.
                    _state.value = ToolsUiState(routerName = router.name, online = router.online)
                }
                loadBackups(router.id)
            }
    }

    private suspend fun loadBackups(id: String) {
        when (val r = connections.call<List<RouterFile>>(id) { it.files() }) {
            is RosResult.Ok -> _state.update {
                it.copy(
                    backupsPhase = ScreenPhase.Ready,
                    backups = backupList(r.value, LocalDateTime.now(clock)),
                )
            }
            is RosResult.Err -> _state.update { it.copy(backupsPhase = ScreenPhase.Error(r.error)) }
        }
    }

    // --- Backups ----------------------------------------------------------------------

    fun createBackup() {
        val id = routerId ?: return
        // Prevents a second create while one is in flight.
        if (_state.value.creatingBackup) return
        val name = backupName(_state.value.routerName ?: "router", LocalDateTime.now(clock))
        _state.update { it.copy(creatingBackup = true, actionError = null) }
        viewModelScope.launch {
            when (val r = connections.call<Unit>(id) { it.createBackup(name) }) {
                // The new backup joins the list once the refetch arrives.
                is RosResult.Ok -> loadBackups(id)
                is RosResult.Err -> _state.update {
                    it.copy(actionError = "Couldn't create the backup. ${r.error.shortMessage()}")
                }
            }
            // Runs after the refetch or the error, so the flag stays set until the list has been
            // reloaded.
            _state.update { it.copy(creatingBackup = false) }
        }
    }

    // --- Reboot -------------------------------------------------------------------------

    fun requestReboot() = _state.update { it.copy(confirmReboot = true) }

    fun cancelReboot() = _state.update { it.copy(confirmReboot = false) }

    fun confirmReboot() {
        val id = routerId ?: return
        _state.update { it.copy(confirmReboot = false, rebooting = true, actionError = null) }
        viewModelScope.launch {
            // On success, online is set to false and rebooted to true; failure only records
            // actionError.
            when (val r = connections.call<Unit>(id) { it.reboot() }) {
                is RosResult.Ok -> _state.update { it.copy(rebooting = false, rebooted = true, online = false) }
                is RosResult.Err -> _state.update {
                    it.copy(
                        rebooting = false,
                        actionError = "Couldn't reboot the router. ${r.error.shortMessage()}",
                    )
                }
            }
        }
    }

    /**
     * HINT is the first terminal line in a fresh ToolsUiState, and MAX_LINES caps appendLines.
     */
    companion object {
        /** Keep the terminal scrollback bounded. */
        const val MAX_LINES = 500

        /** Example command hint for the terminal. */
        const val HINT = "# e.g. /ip/address/print"

        /** Message for a reboot that was accepted. */
        const val REBOOT_MESSAGE = "Rebooting… the router will be back in about a minute"
    }
}
