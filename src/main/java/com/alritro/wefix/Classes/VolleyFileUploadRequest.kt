/*
 * Sends a multipart/form-data body and hands the raw NetworkResponse to the listener. Subclasses
 * supply text fields through getParams and files through getByteData. getBody writes each text
 * part, then each file part, then the closing boundary, all sharing the boundary fixed when the
 * request is made.
 */
package com.alritro.wefix.Classes

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.Request
import com.android.volley.toolbox.HttpHeaderParser

import java.io.ByteArrayOutputStream

open class VolleyFileUploadRequest(
    method: Int,
    url: String,
    private val listener: Response.Listener<NetworkResponse>,
    errorListener: Response.ErrorListener
) : Request<NetworkResponse>(method, url, errorListener) {

    /**
     * There is one boundary per request, taken from the creation time in milliseconds; it must not
     * appear inside any part.
     */
    private val boundary = "volley-" + System.currentTimeMillis()

    open fun getByteData(): Map<String, FileDataPart>? = null

    override fun getBodyContentType(): String {
        return "multipart/form-data; boundary=$boundary"
    }

    override fun getBody(): ByteArray {
        val stream = ByteArrayOutputStream()
        // Volley's getParams returns null unless overridden, and then no text parts are written.
        params?.forEach { (name, value) ->
            stream.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n" +
                    "Content-Type: text/plain; charset=UTF-8\r\n\r\n$value\r\n").toByteArray(Charsets.UTF_8))
        }
        getByteData()?.forEach { (name, part) ->
            stream.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"${part.fileName}\"\r\n" +
                    "Content-Type: image/${part.type}\r\n\r\n").toByteArray(Charsets.UTF_8))
            stream.write(part.data)
            stream.write("\r\n".toByteArray(Charsets.UTF_8))
        }
        stream.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        return stream.toByteArray()
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> {
        // The response passes through unparsed, with cache headers read from it.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: NetworkResponse) {
        listener.onResponse(response)
    }
}
