/*
 * Who or what produced an AuditEntry, stored in its kind field.
 */
package com.obvotec.mikrotikmanager.data.mock

enum class AuditKind { Assistant, Human, External }
