/*
 * Renders the hotspot page entirely from HotspotMock: a package list the screen can add to, and
 * one sample voucher card with a QR tile and its code. No view model is involved. The package list
 * lives in remember, so added packages last only while this screen stays in composition. Back
 * navigation comes from hotspotBackAction(nav).
 */
package com.obvotec.mikrotikmanager.ui.screens.hotspot

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp
import com.obvotec.mikrotikmanager.data.mock.HotspotMock
import com.obvotec.mikrotikmanager.data.mock.HotspotPackage
import com.obvotec.mikrotikmanager.ui.components.BackHeader
import com.obvotec.mikrotikmanager.ui.components.MtCard
import com.obvotec.mikrotikmanager.ui.components.MtListCard
import com.obvotec.mikrotikmanager.ui.components.MtPage
import com.obvotec.mikrotikmanager.ui.components.SpaceBetweenRow
import com.obvotec.mikrotikmanager.ui.navigation.Nav
import com.obvotec.mikrotikmanager.ui.theme.MtColors
import com.obvotec.mikrotikmanager.ui.theme.MtType

/** Hotspot packages and vouchers (mock data); "+ Package" adds a package to this screen's list. */
@Composable
fun HotspotScreen(nav: Nav) {
    // The mock packages are copied into a snapshot list, so additions from PackagesHeader
    // recompose the list card while HotspotMock.packages stays as it was.
    val packages = remember { HotspotMock.packages.toMutableStateList() }
    // The header and the code column read this same one-element list, so they always agree on
    // which codes exist.
    val codes = listOf(HotspotMock.voucherCode)
    MtPage(
        header = { BackHeader(title = "Hotspot", onBack = hotspotBackAction(nav), subtitle = "Packages and vouchers") },
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 20.dp),
        spacing = 12.dp,
    ) {
        // The header receives the mutable list itself, which is how a new package reaches the list
        // card below.
        SpaceBetweenRow { PackagesHeader(packages) }
        MtListCard(packages) { PackageRow(it) }
        MtCard(Modifier.fillMaxWidth(), padding = PaddingValues(14.dp), spacing = 10.dp) {
            SpaceBetweenRow { GeneratedCardHeader(codes) }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                VoucherQr()
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(HotspotMock.voucherTitle, style = MtType.bodyMuted)
                    codes.forEach { Text(it, style = MtType.monoBig) }
                }
            }
        }
    }
}

@Composable
private fun PackageRow(p: HotspotPackage) {
    // Name and limits sit at the left and the price at the right, inside the padded row.
    SpaceBetweenRow(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(p.name, style = MtType.body)
            Text(p.limits, style = MtType.small, color = MtColors.textMuted)
        }
        Text(p.price, style = MtType.mono, color = MtColors.text)
    }
}

/** The voucher's QR tile: HotspotMock's path on its 21-unit grid, scaled to the tile. */
@Composable
private fun VoucherQr() {
    // The path string is parsed once when VoucherQr enters composition and then reused on every
    // redraw.
    val path = remember { PathParser().parsePathString(HotspotMock.voucherQrPath).toPath() }
    Canvas(Modifier.size(84.dp).background(Color.White).padding(6.dp)) {
        // The 6dp padding leaves a 72dp square to draw in, so each grid unit becomes 72 / 21,
        // about 3.43dp. One factor serves both axes because the tile is square.
        scale(size.width / 21f, pivot = Offset.Zero) { drawPath(path, Color.Black) }
    }
}
