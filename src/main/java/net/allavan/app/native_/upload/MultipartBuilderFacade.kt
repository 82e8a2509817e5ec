package net.allavan.app.native_.upload

import okhttp3.RequestBody

/** Builds the multipart body of one upload; a throw fails the entry as `multipart_build_error`. */
interface MultipartBuilderFacade {
    fun build(entry: UploadQueueEntry): RequestBody
}
