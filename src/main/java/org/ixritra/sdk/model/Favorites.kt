/*
 * Wraps a list of FavoriteItem entries, and data-class equality compares the whole list.
 */
package org.ixritra.sdk.model

data class Favorites(
    val items: List<FavoriteItem>,
)
