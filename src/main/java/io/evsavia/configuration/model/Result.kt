/*
 * Pairs a chosen device record with the combinations-settings id picked for it.
 */
package io.evsavia.configuration.model

data class Result (
    var device: Device,
    var gIdCombinationsSettings: String
)
