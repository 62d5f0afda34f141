/*
 * Turns a Nav into a no-argument callback bound to its back method.
 */
package com.obvotec.mikrotikmanager.ui.screens.history

import com.obvotec.mikrotikmanager.ui.navigation.Nav

internal fun historyBackAction(nav: Nav): () -> Unit = nav::back
