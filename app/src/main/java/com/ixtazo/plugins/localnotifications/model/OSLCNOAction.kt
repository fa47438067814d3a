package com.ixtazo.plugins.localnotifications.model

/**
 * An action with a text field gets an inline reply input.
 */
data class OSLCNOAction(
    val label: String,
    val textField: OSLCNOTextField?
)
