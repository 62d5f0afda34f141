package com.obvotec.mikrotikmanager.ui.screens.assistant

/** Conversation bubble. */
data class ChatItem(val fromUser: Boolean, val text: String)
