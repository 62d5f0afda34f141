package com.obvotec.mikrotikmanager.data.routeros

import kotlinx.coroutines.flow.Flow

/** Stores the id of the selected router. */
interface SelectedRouterStore {
    val selectedRouterId: Flow<String?>
    suspend fun setSelectedRouterId(id: String?)
}
