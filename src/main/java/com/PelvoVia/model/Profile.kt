/*
 * Contract for a user profile: a read-only id with editable name and mail.
 */
package com.PelvoVia.model

interface Profile {
    val id: Int

    var name: String
    var mail: String
}
