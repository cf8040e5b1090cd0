/*
 * Extracts gzip-compressed tar archives and checks each entry's resolved path against the
 * destination folder.
 */
package com.torbedex.app.utils

import java.io.File
import java.io.IOException
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

object CompressUtils {
    /**
     * Unpacks a .tar.gz file into destDir; an entry that would land outside destDir fails it.
     */
    fun unzip(file: File, destDir: String) {
        // The canonical form resolves "." and ".." segments and symbolic links, so the prefix
        // check below compares real paths.
        val root = File(destDir).canonicalFile
        TarArchiveInputStream(GzipCompressorInputStream(file.inputStream().buffered())).use { tar ->
            while (true) {
                val entry = tar.nextEntry ?: break
                val target = File(root, entry.name).canonicalFile
                // The separator suffix matters: with root /data/out, a sibling /data/out2 fails
                // the check, and an entry named "../x" resolves to /data/x and fails too.
                if (target != root && !target.path.startsWith(root.path + File.separator)) {
                    throw IOException("Entry outside $destDir: ${entry.name}")
                }
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    target.outputStream().use { tar.copyTo(it) }
                }
            }
        }
    }
}
