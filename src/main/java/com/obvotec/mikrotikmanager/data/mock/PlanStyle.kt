/*
 * Marks each tier's kind: current plan, recommended upgrade, or contact-only.
 */
package com.obvotec.mikrotikmanager.data.mock

enum class PlanStyle {
    Current, Recommended, Contact,
}
