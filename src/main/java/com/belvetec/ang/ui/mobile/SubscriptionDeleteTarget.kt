/*
 * Holds the guid and display name of a subscription awaiting confirmed removal.
 */
package com.belvetec.ang.ui.mobile

internal data class SubscriptionDeleteTarget(
    val guid: String,
    val name: String
)
