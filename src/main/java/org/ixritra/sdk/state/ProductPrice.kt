/*
 * Price data: currency code, display string and amount in micros as a Long.
 */
package org.ixritra.sdk.state

data class ProductPrice(
    val currency: String,
    val formattedPrice: String,
    val priceAmountMicros: Long,
)
