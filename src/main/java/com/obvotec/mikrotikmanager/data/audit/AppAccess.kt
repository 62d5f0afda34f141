package com.obvotec.mikrotikmanager.data.audit

/** An exposed service and its port. */
data class AppAccess(val service: String, val port: Int)
