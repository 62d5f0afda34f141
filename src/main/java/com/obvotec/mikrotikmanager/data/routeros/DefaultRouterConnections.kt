package com.obvotec.mikrotikmanager.data.routeros

import com.obvotec.mikrotikmanager.data.RouterConnectionInfo

/**
 * Maps a saved router's connection info onto [ConnectionParams]; the TLS hostname and connect
 * timeout keep their defaults.
 */
fun RouterConnectionInfo.toParams(): ConnectionParams = ConnectionParams(
    host = host,
    port = port,
    username = username,
    password = password,
    useHttps = useHttps,
    trustSelfSigned = trustSelfSigned,
    pinnedCertSha256 = pinnedCertSha256,
    localHost = localHost,
)
