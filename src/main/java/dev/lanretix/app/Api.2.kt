package dev.lanretix.app

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

const val API_URL = "https://api.appservice.example"
const val AUTH_RETURN = "lanretix://auth"

/**
 * Unknown keys are dropped and lenient parsing is on, so server fields this model lacks don't fail
 * decoding.
 */
val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

fun encodeJson(value: SessionView): String = json.encodeToString(value)
