/*
 * Parsed OkHttp media types for JSON, plain text, and any image or video; each is nullable because
 * toMediaTypeOrNull returns null for a string it cannot parse.
 */
package com.renneza.common.utils

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull

object MediaTypes {

    private const val TYPE_JSON = "application/json; charset=utf-8"
    private const val TYPE_TEXT = "text/plain"
    private const val TYPE_IMAGE = "image/*"
    private const val TYPE_VIDEO = "video/*"

    val JSON: MediaType? = TYPE_JSON.toMediaTypeOrNull()
    val TEXT: MediaType? = TYPE_TEXT.toMediaTypeOrNull()
    val IMAGE: MediaType? = TYPE_IMAGE.toMediaTypeOrNull()
    val VIDEO: MediaType? = TYPE_VIDEO.toMediaTypeOrNull()
}
