package com.obvotec.mikrotikmanager.data.routeros

/** The ways a call to the router can fail. */
sealed interface RosError {
    /**
     * `userMessage` never shows `message` for this case.
     */
    data class Unreachable(
        val message: String?,
        /** `true` if the failure happened while connecting. */
        val connectPhase: Boolean = false,
    ) : RosError

    data object UntrustedCertificate : RosError
    data class CertificateChanged(val expectedSha256: String, val actualSha256: String) : RosError
    data object AuthFailed : RosError
    data object RestUnavailable : RosError
    /**
     * `userMessage` gives status 403 its own text and ignores `message` for it.
     */
    data class Api(val status: Int, val message: String?) : RosError
    data class Unknown(val message: String?) : RosError
}
