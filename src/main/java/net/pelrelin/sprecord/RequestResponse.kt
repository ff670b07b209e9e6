/*
 * Response body of every IApi call: nullable success flag plus a payload.
 */
package net.pelrelin.sprecord

class RequestResponse {
    var success: Boolean? = null
    var data: RequestData = RequestData()

    /**
     * Prints "null" for an unset success.
     */
    override fun toString(): String {
        return "" + success + ";" + data.toString()
    }
}
