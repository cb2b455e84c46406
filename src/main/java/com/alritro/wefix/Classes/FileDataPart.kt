/*
 * Bundles an optional file name with its raw bytes and a type string.
 */
package com.alritro.wefix.Classes

class FileDataPart(var fileName: String?, var data: ByteArray, var type: String)
