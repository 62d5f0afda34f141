package com.obvotec.mikrotikmanager.data.mock

/** One plan / pricing tier (used in [PlansMock]). */
data class PlanOffer(
    val name: String,
    val price: String,
    val audience: String,
    val features: List<String>,
    val cta: String,
    val style: PlanStyle,
)
