package com.obvotec.mikrotikmanager.ui.screens.common

/**
 * Понятное пользователю представление ошибки: заголовок и сообщение.
 *
 * [suggestEditRouter] — предложить правку настроек роутера,
 * [severe] — пометить ошибку как серьёзную.
 */
data class FriendlyError(
    val title: String,
    val message: String,
    val suggestEditRouter: Boolean = false,
    val severe: Boolean = false,
)
