package com.obvotec.mikrotikmanager.data.mock

/** One customer account with its sites (used in [SitesMock]). */
data class SiteCustomer(
    val name: String,
    val health: String,
    val healthy: Boolean,
    val routers: Int,
    val users: Int,
    val plan: String,
    val sites: List<CustomerSite>,
)
