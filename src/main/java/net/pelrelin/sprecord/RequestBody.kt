/*
 * Nullable partner/user pair; shadows okhttp3.RequestBody, so IApi writes that name fully
 * qualified.
 */
package net.pelrelin.sprecord

class RequestBody {
    var partner: String? = null
    var user: String? = null

}
