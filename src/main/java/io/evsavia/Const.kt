/*
 * Holds the file name of the JSON configurations asset.
 */
package io.evsavia

const val ASSET_JSON_FILE_NAME: String = "ConfigurationsManual.json"
