/*
 * Pairs an Int maxSize limit with a useDisk flag.
 */
package org.ixritra.sdk.model

data class DiskCacheConfig(
    val maxSize: Int,
    val useDisk: Boolean,
)
