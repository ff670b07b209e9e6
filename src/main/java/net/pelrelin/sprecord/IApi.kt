/*
 * Declares the Retrofit endpoints: looking up an account token by e-mail, checking a user's token,
 * and three encodings of a POST to /records. Every method returns an unexecuted
 * Call<RequestResponse>, so callers must execute or enqueue it.
 */
package net.pelrelin.sprecord

import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface IApi {
    @GET("/accounts/token")
    //Accounts
    fun getTokenByEMail(
        @Query("partner")  partner: String,
        @Query("email")  email: String
    ): Call<RequestResponse>

    /**
     * Sends the given body unchanged; its content type comes from the okhttp3 body itself.
     */
    @POST("/records")
    fun sendRecord(@Body registrationBody: okhttp3.RequestBody): Call<RequestResponse>

    /**
     * This form-encoded variant carries only the seven base fields, without phones, names, note or
     * file.
     */
    @FormUrlEncoded
    @POST("/records")
    fun sendRecord2(
        @Field("partner") partner: String,
        @Field("user") user: String,
        @Field("source") source: String,
        @Field("channel")  channel: String,
        @Field("start")  start: String,
        @Field("duration")  duration: String,
        @Field("call_dir") call_dir: String
    ): Call<RequestResponse>

    /**
     * Each text field is a separate part; the unnamed file part must be a MultipartBody.Part that
     * carries its own name and filename.
     */
    @Multipart
    @POST("/records")
    fun sendRecord3(
        @Part("partner") partner: okhttp3.RequestBody,
        @Part("user") user: okhttp3.RequestBody,
        @Part("source") source: okhttp3.RequestBody,
        @Part("channel")  channel: okhttp3.RequestBody,
        @Part("start")  start: okhttp3.RequestBody,
        @Part("duration")  duration: okhttp3.RequestBody,
        @Part("call_dir") call_dir: okhttp3.RequestBody,
        @Part("phonefrom") phonefrom: okhttp3.RequestBody,
        @Part("phoneto")  phoneto: okhttp3.RequestBody,
        @Part("namefrom")  namefrom: okhttp3.RequestBody,
        @Part("nameto")  nameto: okhttp3.RequestBody,
        @Part("note")  note: okhttp3.RequestBody,
        @Part  file: MultipartBody.Part
    ): Call<RequestResponse>

    @GET("/accounts/isset")
    //Accounts
    fun validityOfToken(
        @Query("partner")  partner: String,
        @Query("user")  user: String
    ): Call<RequestResponse>
}
