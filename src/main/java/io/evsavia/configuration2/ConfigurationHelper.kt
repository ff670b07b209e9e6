/*
 * Converts lists of configuration2 Device records to and from JSON with Gson, reading from app
 * assets, a file path or a string, and writing to a file path. Every call builds a fresh default
 * Gson. The kotson fromJson extension passes the full List<Device> type, so elements are parsed as
 * Device objects.
 */
package io.evsavia.configuration2

import android.content.Context
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.evsavia.ASSET_JSON_FILE_NAME
import io.evsavia.configuration2.model.Device
import java.io.File

object ConfigurationHelper {

    fun gsonBuilder() : Gson {
        return GsonBuilder()
            .create()
    }

    //Helper
    private fun assetJSONFile(context: Context, filename:String): String {
        val inputStream = context.assets.open(filename)

        // Sizes the buffer from available() and fills it with a single read() call before decoding
        // as UTF-8.
        val size = inputStream.available()
        val buffer = ByteArray(size)
        inputStream.read(buffer)
        inputStream.close()
        return String(buffer, charset = Charsets.UTF_8)
    }

    //API
    fun toJsonFile(data: List<Device>, pathFile: String) {
        val json = gsonBuilder().toJson(data)
        saveToFile(json, pathFile)
    }

    /**
     * readText reads the whole file as UTF-8 and throws if the path does not exist.
     */
    fun fromJsonFile(pathFile: String) : List<Device> = gsonBuilder().fromJson<List<Device>>(downloadFromFile(pathFile))

    fun fromAssetJSONFile(context: Context, filename: String): List<Device> {
        val jsonString = assetJSONFile(context, filename)
        return fromJson(jsonString)
    }

    fun fromAssetJSONFileDef(context: Context): List<Device> = fromAssetJSONFile(context, ASSET_JSON_FILE_NAME)

    fun fromJson(jsonText: String) = gsonBuilder().fromJson<List<Device>>(jsonText)

    //Helper
    private fun downloadFromFile(pathName: String) = File(pathName).readText()

    private fun saveToFile(json: String, pathFile: String) {
        val file = File(pathFile)
        // Deletes any existing file first, so appending writes the JSON into an empty file and not
        // after old content.
        file.takeIf { it.exists() }?.delete()

        file.createNewFile()

        file.appendText(json)
    }
}
