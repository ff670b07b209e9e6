/*
 * Blank Profile whose id is always 0; name and mail start empty.
 */
package com.PelvoVia.model.view

import com.PelvoVia.model.Profile

class ProfileModel : Profile {
    override val id: Int = 0
    override var name: String = ""
    override var mail: String = ""
}
