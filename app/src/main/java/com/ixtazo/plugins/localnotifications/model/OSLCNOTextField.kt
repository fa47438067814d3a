/*
 * Holds one text field's placeholder string, which may be null.
 */
package com.ixtazo.plugins.localnotifications.model

data class OSLCNOTextField(
    val placeholder: String?
)
