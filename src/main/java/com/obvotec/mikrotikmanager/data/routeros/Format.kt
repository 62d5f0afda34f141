package com.obvotec.mikrotikmanager.data.routeros

// ---------------------------------------------------------------------------
// RouterOS duration strings → seconds, and compact display formatting.
// ---------------------------------------------------------------------------

/** Parses a RouterOS duration ("3w1d4h12m35s", "23h59m", "9s") into seconds, or null if unparseable. */
fun parseRosDurationSeconds(ros: String): Long? {
    val s = ros.trim()
    if (s.isEmpty()) return null
    // Clock-style "hh:mm:ss".
    if (':' in s) {
        // The return inside map leaves the whole function, so any non-numeric part fails.
        // "01:02:03" gives 3723.
        val parts = s.split(':').map { it.toLongOrNull() ?: return null }
        if (parts.size != 3) return null
        return parts[0] * 3_600 + parts[1] * 60 + parts[2]
    }
    var total = 0L
    var num = StringBuilder()
    var any = false
    var i = 0
    while (i < s.length) {
        val c = s[i]
        when {
            c.isDigit() -> num.append(c)
            // Sub-second units carry no whole seconds.
            c == 'm' && i + 1 < s.length && s[i + 1] == 's' -> { num = StringBuilder(); i++; any = true }
            c == 'u' && i + 1 < s.length && s[i + 1] == 's' -> { num = StringBuilder(); i++; any = true }
            else -> {
                // A unit letter with no digits before it, as in "h" or "5hh", fails.
                val n = num.toString().toLongOrNull() ?: return null
                total += n * when (c) {
                    'w' -> 604_800L; 'd' -> 86_400L; 'h' -> 3_600L; 'm' -> 60L; 's' -> 1L
                    else -> return null
                }
                num = StringBuilder(); any = true
            }
        }
        i++
    }
    if (num.isNotEmpty()) return null       // trailing digits with no unit → garbage
    return if (any) total else null
}

/** Compact uptime: "3d 14h", "6h 34m", "12m", "35s". Unparseable input passes through unchanged. */
fun formatUptimeShort(ros: String): String {
    val secs = parseRosDurationSeconds(ros) ?: return ros
    // 309155 seconds is 3d 14h 12m 35s and shows as "3d 14h". Smaller units are dropped.
    val d = secs / 86_400; val h = (secs % 86_400) / 3_600
    val m = (secs % 3_600) / 60; val s = secs % 60
    return when {
        d > 0 -> "${d}d ${h}h"
        h > 0 -> "${h}h ${m}m"
        m > 0 -> "${m}m"
        else -> "${s}s"
    }
}

/** Long uptime: "14:23:05" with a day prefix when needed ("3d 14:23:05"). */
fun formatUptimeLong(ros: String): String {
    val secs = parseRosDurationSeconds(ros) ?: return ros
    val d = secs / 86_400; val h = (secs % 86_400) / 3_600
    val m = (secs % 3_600) / 60; val s = secs % 60
    // Locale.US keeps ASCII digits whatever the device locale.
    val hms = "%02d:%02d:%02d".format(java.util.Locale.US, h, m, s)
    return if (d > 0) "${d}d $hms" else hms
}

/** Bits/sec → "812 bps" / "4.2 kbps" / "12.0 Mbps" / "1.8 Gbps" (SI units). */
fun formatBitsPerSecond(bps: Long): String {
    val b = bps.coerceAtLeast(0)
    return when {
        b < 1_000 -> "$b bps"
        b < 1_000_000 -> "%.1f kbps".format(java.util.Locale.US, b / 1e3)
        b < 1_000_000_000 -> "%.1f Mbps".format(java.util.Locale.US, b / 1e6)
        else -> "%.1f Gbps".format(java.util.Locale.US, b / 1e9)
    }
}

/** Bytes → "812 B" / "4.2 KB" / "12.0 MB" / "1.8 GB" (binary units). */
fun formatBytes(b: Long): String {
    val bytes = b.coerceAtLeast(0)
    if (bytes < 1024) return "$bytes B"
    val units = arrayOf("KB", "MB", "GB", "TB", "PB")
    var v = bytes / 1024.0
    var i = 0
    // Stops at PB, so larger sizes show as PB values above 1024. 1536 bytes gives "1.5 KB".
    while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
    return "%.1f %s".format(java.util.Locale.US, v, units[i])
}

/** Board name for display, falling back to the model when the board is blank. */
fun RouterIdentity.displayModel(): String = board.ifBlank { model }
