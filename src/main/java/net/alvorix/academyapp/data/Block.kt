/*
 * Defines a closed set of content block variants, so a when over Block can be exhaustive without
 * an else branch.
 */
package net.alvorix.academyapp.data

sealed class Block {
    data class Paragraph(val x: String) : Block()
    data class Heading(val x: String) : Block()
    data class BulletList(val items: List<String>) : Block()
    data class Steps(val items: List<String>) : Block()
    data class Callout(val kind: String, val x: String) : Block()
    data class Exercise(val x: String, val items: List<String>) : Block()
    data class Unknown(val t: String) : Block()
}
