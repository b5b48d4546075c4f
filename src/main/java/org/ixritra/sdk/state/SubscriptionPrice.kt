/*
 * Immutable price record in which the period, currency and formatted price are required strings,
 * while the offer id may be null.
 */
package org.ixritra.sdk.state

data class SubscriptionPrice(
    val offerId: String?,
    val periodId: String,
    val currency: String,
    val formattedPrice: String,
)
