/*
 * Shows the packages title and a button that appends a package to the shared snapshot list, so
 * composables that read that list recompose.
 */
package com.obvotec.mikrotikmanager.ui.screens.hotspot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.obvotec.mikrotikmanager.data.mock.HotspotPackage
import com.obvotec.mikrotikmanager.ui.screens.templates.OutlineSmallButton
import com.obvotec.mikrotikmanager.ui.theme.MtType

@Composable
internal fun RowScope.PackagesHeader(packages: SnapshotStateList<HotspotPackage>) {
    Text("Packages", style = MtType.section)
    OutlineSmallButton("+ Package", {
        // The name counts from the current size, e.g. with two packages the new one is "Package
        // 3".
        packages.add(HotspotPackage("Package ${packages.size + 1}", "5 Mbps · 5 GB", "[PRICE]"))
    })
}
