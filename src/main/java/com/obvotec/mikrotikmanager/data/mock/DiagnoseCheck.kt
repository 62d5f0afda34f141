/*
 * One diagnostic result, with a preformatted timing string and a pass flag.
 */
package com.obvotec.mikrotikmanager.data.mock

data class DiagnoseCheck(val title: String, val detail: String, val ms: String, val ok: Boolean)
