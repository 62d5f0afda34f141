/*
 * Supplies fixed hotspot sale data: three packages and one sample voucher with its code, title and
 * QR drawing. All values are constants, so the voucher shown never changes with the chosen
 * package.
 */
package com.obvotec.mikrotikmanager.data.mock

object HotspotMock {
    val packages: List<HotspotPackage> = listOf(
        HotspotPackage("1 hour", "2 Mbps · 500 MB", "[PRICE]"),
        HotspotPackage("1 day", "5 Mbps · 5 GB", "[PRICE]"),
        HotspotPackage("1 week", "10 Mbps · 30 GB", "[PRICE]"),
    )

    const val voucherCode = "7K4M-2XQ9"
    const val voucherTitle = "Voucher · 1 day · 5 GB"
    /**
     * Vector path data drawn as the voucher's QR image; it is a constant and is not derived from
     * voucherCode.
     */
    const val voucherQrPath =
        "M0 0h7v7H0zM1 1v5h5V1zM2 2h3v3H2zM14 0h7v7h-7zM15 1v5h5V1zM16 2h3v3h-3zM0 14h7v7H0zM1 15v5h5v-5zM2 16h3v3H2zM8 0h1v2H8zM10 0h2v1h-2zM9 2h2v1H9zM8 3h1v3H8zM10 4h2v2h-2zM12 3h1v2h-1zM0 8h2v1H0zM3 8h1v2H3zM5 8h3v1H5zM9 8h1v1H9zM11 8h2v2h-2zM14 8h1v2h-1zM16 8h1v1h-1zM18 8h3v1h-3zM1 10h2v1H1zM4 11h2v1H4zM7 10h2v2H7zM10 11h1v2h-1zM12 11h2v1h-2zM15 10h2v1h-2zM18 10h1v2h-1zM20 10h1v1h-1zM0 12h1v1H0zM2 12h2v1H2zM5 13h2v1H5zM8 12h1v1H8zM11 13h2v1h-2zM14 12h1v2h-1zM16 12h2v1h-2zM19 13h2v1h-2zM8 14h1v2H8zM10 15h2v1h-2zM12 14h1v1h-1zM13 16h2v1h-2zM16 14h1v2h-1zM18 15h1v1h-1zM20 15h1v2h-1zM8 17h2v1H8zM11 17h1v2h-1zM13 18h1v1h-1zM15 17h2v2h-2zM18 17h1v1h-1zM19 18h2v1h-2zM8 19h1v2H8zM10 20h2v1h-2zM13 20h1v1h-1zM15 20h1v1h-1zM17 19h1v2h-1zM19 20h2v1h-2z"
}
