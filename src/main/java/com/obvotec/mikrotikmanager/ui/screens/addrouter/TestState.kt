/*
 * Progress and result of the router connection test.
 */
package com.obvotec.mikrotikmanager.ui.screens.addrouter

enum class TestState { Idle, Testing, Connected, Failed }
