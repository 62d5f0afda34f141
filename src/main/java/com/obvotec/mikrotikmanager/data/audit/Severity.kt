/*
 * Levels are declared most severe first, so natural enum ordering puts Critical ahead of Low.
 */
package com.obvotec.mikrotikmanager.data.audit

enum class Severity { Critical, High, Medium, Low }
