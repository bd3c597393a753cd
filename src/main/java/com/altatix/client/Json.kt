/*
 * Turns any value into a JSON string with one shared Jackson mapper.
 */
package com.altatix.client

import com.fasterxml.jackson.databind.ObjectMapper

object Json {
    private val mapper = ObjectMapper()

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
