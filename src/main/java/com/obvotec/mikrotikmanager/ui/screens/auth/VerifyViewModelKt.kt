package com.obvotec.mikrotikmanager.ui.screens.auth

/** Number of digits an OTP code must contain before verification is attempted. */
const val OTP_LENGTH = 5
