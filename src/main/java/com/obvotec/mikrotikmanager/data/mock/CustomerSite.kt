package com.obvotec.mikrotikmanager.data.mock

/** A customer site and whether it is up. */
data class CustomerSite(val name: String, val up: Boolean)
