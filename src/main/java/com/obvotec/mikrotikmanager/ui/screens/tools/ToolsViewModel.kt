package com.obvotec.mikrotikmanager.ui.screens.tools

import com.obvotec.mikrotikmanager.data.routeros.RouterFile
import com.obvotec.mikrotikmanager.data.routeros.formatBytes
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.Locale

private val BACKUP_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmm", Locale.US)
private val ROS_DATE_FORMATS = listOf(
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US),
    DateTimeFormatter.ofPattern("MMM/dd/yyyy HH:mm:ss", Locale.US),
    DateTimeFormatter.ISO_LOCAL_DATE_TIME,
)

fun backupName(routerName: String, now: LocalDateTime): String {
    // "My Router!" becomes "My-Router", and an all-symbol or blank name becomes "router".
    val safe = routerName.trim()
        .replace(Regex("[^A-Za-z0-9._-]+"), "-")
        .trim('-')
        .ifEmpty { "router" }
    return "$safe-${now.format(BACKUP_STAMP)}"
}

fun isBackupFile(f: RouterFile): Boolean =
    f.type.equals("backup", ignoreCase = true) ||
        f.name.endsWith(".backup", ignoreCase = true) ||
        f.name.endsWith(".rsc", ignoreCase = true)

/**
 * Kotlin orders null below any date, so files whose date could not be parsed sort last.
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
        BackupUi(id = file.id, name = file.name.substringAfterLast('/'), meta = meta.ifEmpty { "—" })
    }

fun parseRosDate(s: String?): LocalDateTime? {
    if (s == null || s.isBlank()) return null
    // Parsing with Locale.US only accepts "Jan", not "jan", so a lower-case month like
    // "jan/05/2024 10:00:00" is capitalised first.
    val raw = s.trim().let {
        // Capitalise the month abbreviation of "MMM/dd/yyyy" dates
        if (it.length > 3 && it[3] == '/') it[0].uppercase() + it.substring(1) else it
    }
    ROS_DATE_FORMATS.forEach { formatter ->
        try {
            return LocalDateTime.parse(raw, formatter)
        } catch (_: DateTimeParseException) {
            // try the next known RouterOS date shape
        }
    }
    return null
}

private val HHMM = DateTimeFormatter.ofPattern("HH:mm", Locale.US)

fun relativeTime(t: LocalDateTime, now: LocalDateTime): String {
    // Counts calendar days, not elapsed hours: 23:59 to 00:01 the next day is 1 day.
    val days = ChronoUnit.DAYS.between(t.toLocalDate(), now.toLocalDate())
    return when {
        // Future times from clock skew also show as today.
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
    val lowered = cmd.lowercase(Locale.US)
    // Matching is a case-insensitive substring test anywhere in the command, so
    // "/ip/address/remove" also needs confirmation.
    return DANGEROUS_FRAGMENTS.any { lowered.contains(it) }
}
