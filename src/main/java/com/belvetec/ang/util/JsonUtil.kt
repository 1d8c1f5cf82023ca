package com.belvetec.ang.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/** Gson helpers. */
object JsonUtil {
    private val gson = Gson()

    fun toJson(src: Any?): String = gson.toJson(src)

    fun toJsonPretty(src: Any?): String = GsonBuilder().setPrettyPrinting().create().toJson(src)

    /** Parses [json] into [clazz]; null for a JSON null. Throws on malformed input. */
    fun <T> fromJson(json: String, clazz: Class<T>): T? = gson.fromJson(json, clazz)
}
