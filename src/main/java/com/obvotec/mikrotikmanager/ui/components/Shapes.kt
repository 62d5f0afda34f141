package com.obvotec.mikrotikmanager.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** Shape of input fields and buttons. */
val fieldShape: Shape = RoundedCornerShape(12.dp)

/** Shape of cards. */
val cardShape: Shape = RoundedCornerShape(14.dp)
