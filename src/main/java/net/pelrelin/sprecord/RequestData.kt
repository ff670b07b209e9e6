package net.pelrelin.sprecord

/**
 * The "data" object of a SpRecord answer: the id the service gave an upload (or a token).
 */
class RequestData {
    var id: String? = null

    override fun toString(): String {
        return "" + id
    }
}
