/*
 * Declares an empty public class in the search package, with no fields or methods.
 */
package org.ixritra.tvapp.search;

public class ProgramDbItem {
}
