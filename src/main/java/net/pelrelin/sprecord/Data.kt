/*
 * Immutable record of one call's details plus a file path; fields mirror sendRecord3's parts.
 */
package net.pelrelin.sprecord

data class Data(
    val userToken: String,
    val source: String,
    val channel: String,
    val start: String,
    val duration: String,
    val call_dir: String,
    val phonefrom: String,
    val phoneto: String,
    val namefrom: String,
    val nameto: String,
    val note: String,
    val filePath: String
)
