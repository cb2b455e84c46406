package com.alritro.wefix.Classes

/**
 * Holds a file's raw bytes and its type string. fileName may be null.
 */
class FileDataPart(var fileName: String?, data: ByteArray, type: String) {
    var type: String
    var data: ByteArray

    init {
        this.data = data
        this.type = type
    }
}
