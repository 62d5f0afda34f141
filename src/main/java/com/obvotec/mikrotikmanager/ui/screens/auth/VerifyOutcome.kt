package com.obvotec.mikrotikmanager.ui.screens.auth

/** What a verified OTP resolves to. */
enum class VerifyOutcome { NewUser, ExistingUser }
