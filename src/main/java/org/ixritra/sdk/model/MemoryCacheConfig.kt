/*
 * Groups a useFixed flag, Int minSize and maxSize, and Long totalMb and availMb values.
 */
package org.ixritra.sdk.model

data class MemoryCacheConfig(
    val useFixed: Boolean,
    val minSize: Int,
    val maxSize: Int,
    val totalMb: Long,
    val availMb: Long,
)
