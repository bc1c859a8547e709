/*
 * Holds a list of tracks together with a hasOverlay flag.
 */
package net.alvorix.academyapp.data

data class Catalog(val tracks: List<Track>, val hasOverlay: Boolean)
