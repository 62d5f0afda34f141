package com.obvotec.mikrotikmanager.data.auth

/**
 * نرمال‌سازی و اعتبارسنجی **همگانی** شماره‌های تلفن.
 *
 * قالب نهایی: `+98` + ۱۰ رقم محلی (پس از حذف صفرِ پیشوند). اعداد فارسی/عربی و جداکننده‌های
 * متداول پذیرفته می‌شوند.
 */
object PhoneNumbers {

    /**
     * جداکننده‌های پذیرفته‌شده، شامل فاصلهٔ نشکن (`\u00A0`).
     */
    private val SEPARATORS = charArrayOf(' ', '-', '(', ')', '.', '\u00A0')

    /**
     * ورودی خام کاربر را به شکل استاندارد E.164 (`+98` + ۱۰ رقم، مثلاً `+989121234567`) برمی‌گرداند.
     * اگر ورودی یک شماره معتبر نباشد null برمی‌گرداند.
     */
    fun normalize(input: String): String? {
        var s = input.trim()
        if (s.isEmpty()) return null
        val hadPlus = s.startsWith("+")
        // Only one leading '+' is removed. Any further '+' is not a separator, so it rejects the
        // input.
        if (hadPlus) s = s.substring(1)
        // ارقام → ASCII؛ جداکننده‌ها نادیده گرفته می‌شوند؛ هر نویسهٔ دیگر شماره را نامعتبر می‌کند.
        val digits = StringBuilder()
        for (c in s) when {
            // isDigit also accepts Persian and Arabic digits, and digitToInt maps each to its
            // value, e.g. '۹' becomes 9.
            c.isDigit() -> digits.append(c.digitToInt())
            c in SEPARATORS -> { /* نادیده بگیر */ }
            else -> return null // حروف یا نویسهٔ ناشناخته
        }
        var n = digits.toString()
        if (hadPlus) {
            // پشت «+» باید کد کشور 98 بیاید؛ در غیر این صورت نامعتبر.
            if (!n.startsWith("98")) return null
            n = n.substring(2)
        } else {
            // بدون «+»: پیشوند کشور یا صفر محلی (۰۹۱۲…) را حذف کن
            n = when {
                n.startsWith("0098") -> n.substring(4)
                // The length check keeps a 10-digit local number starting with 98, such as
                // "9812345678", intact, while "989121234567" becomes "9121234567".
                n.startsWith("98") && n.length == 12 -> n.substring(2)
                // For example, "09121234567" becomes "9121234567".
                n.startsWith("0") && n.length == 11 -> n.substring(1)
                else -> n
            }
        }
        // جای یازده‌رقمیِ ۰۹… ← ده رقم محلی که با «۹» شروع می‌شود.
        if (n.length != 10 || n[0] != '9') return null
        return "+98$n"
    }

    /** آیا ورودی (هر قالبی که پذیرفته شود) یک شمارهٔ معتبر است؟ */
    fun isValid(input: String): Boolean = normalize(input) != null

    /** قالب خوانا برای نمایش: `+98 912 123 4567`. ورودی غیرمعتبر آمده همان را برمی‌گرداند. */
    fun format(e164: String): String {
        // 13 is "+98" plus ten digits.
        if (!e164.startsWith("+98") || e164.length != 13) return e164
        val d = e164.substring(3) // ده رقم: ۹۱۲۱۲۳۴۵۶۷
        return "+98 ${d.substring(0, 3)} ${d.substring(3, 6)} ${d.substring(6)}"
    }
}
