package com.altatix.document

import java.nio.file.Path

/** Name, media type and local location of a stored document file. */
data class StoredDocument(val name: String, val mediaType: String, val path: Path)
