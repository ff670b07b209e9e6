package net.pelrelin.sprecord

import android.content.Context
import com.PelvoVia.General.Settings
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File

/**
 * The SpRecord service: its address and partner value come from the settings.
 */
object ApiHelper {

    fun api(context: Context): IApi {
        return Retrofit.Builder()
                .baseUrl(Settings(context).general.urlSpRecord)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(IApi::class.java)
    }

    /** Sends one record with its file, synchronously; network failures are thrown to the caller. */
    @Suppress("UNCHECKED_CAST")
    fun <T> sendRequest(context: Context, data: Data, flag: Boolean): Response<T> {
        val partner = Settings(context).general.partnerSpRecord
        val file = File(data.filePath)
        val filePart = MultipartBody.Part.createFormData("file", file.name,
                RequestBody.create(MediaType.parse("audio/*"), file))
        return api(context).sendRecord3(text(partner), text(data.userToken), text(data.source),
                text(data.channel), text(data.start), text(data.duration), text(data.call_dir),
                text(data.phonefrom), text(data.phoneto), text(data.namefrom), text(data.nameto),
                text(data.note), filePart).execute() as Response<T>
    }

    private fun text(value: String): RequestBody = RequestBody.create(MediaType.parse("text/plain"), value)
}
