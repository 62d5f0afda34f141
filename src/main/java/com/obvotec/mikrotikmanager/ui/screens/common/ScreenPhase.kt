package com.obvotec.mikrotikmanager.ui.screens.common

import com.obvotec.mikrotikmanager.data.routeros.RosError

/** Фаза жизни экрана. */
sealed interface ScreenPhase {
    /** Идёт загрузка. */
    data object Loading : ScreenPhase

    /** Есть данные, можно показывать. */
    data object Ready : ScreenPhase

    /** Сбой с ошибкой роутера. */
    data class Error(val error: RosError) : ScreenPhase

    /** Активный роутер не задан. */
    data object NoRouter : ScreenPhase
}
