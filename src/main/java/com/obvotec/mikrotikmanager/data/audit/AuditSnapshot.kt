package com.obvotec.mikrotikmanager.data.audit

/** Raw data an audit needs. */
data class AuditSnapshot(
    val identity: String?,
    val resource: Map<String, String>?,
    val services: List<Map<String, String>>,
    val inputFilter: List<Map<String, String>>,
    val dns: Map<String, String>? = null,
    val users: List<Map<String, String>>? = null,
    val socks: Map<String, String>? = null,
    val proxy: Map<String, String>? = null,
    val macServer: Map<String, String>? = null,
    val macWinbox: Map<String, String>? = null,
    val bandwidthServer: Map<String, String>? = null,
    val neighborDiscovery: Map<String, String>? = null,
    val upnp: Map<String, String>? = null,
    val snmp: Map<String, String>? = null,
    val snmpCommunities: List<Map<String, String>>? = null,
    val ssh: Map<String, String>? = null,
)
