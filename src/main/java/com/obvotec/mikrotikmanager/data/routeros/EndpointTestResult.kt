package com.obvotec.mikrotikmanager.data.routeros

/**
 * Result of testing reachability of both a public and a local endpoint.
 *
 * @property [public] The result of testing the public endpoint.
 * @property [local] The result of testing the local endpoint, or null if not configured.
 */
data class EndpointTestResult(
    val public: RosResult<RouterIdentity>,
    val local: RosResult<RouterIdentity>? = null
)
