package com.obvotec.mikrotikmanager.ui.screens.assistant
