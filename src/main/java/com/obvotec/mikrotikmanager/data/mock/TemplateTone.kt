/*
 * Colour choices a RouterTemplate takes through its tone field.
 */
package com.obvotec.mikrotikmanager.data.mock

enum class TemplateTone { Green, Blue, Purple }
