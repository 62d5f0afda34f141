/*
 * Classifies a diff line as added, removed or unchanged context.
 */
package com.obvotec.mikrotikmanager.data.mock

enum class DiffKind { Added, Removed, Context }
