/*
 * Holds the upload command names, and ALL plus isUploadCommand tell whether a method name belongs
 * to this domain.
 */
package net.allavan.app.native_.upload

/**
 * 上传队列域 command 名常量。
 */
object UploadCommandNames {

    const val LIST_UPLOADS = "listUploads"

    const val GET_UPLOAD_DETAILS = "getUploadDetails"

    /** 全部合法上传域命令名。 */
    val ALL: Set<String> = setOf(LIST_UPLOADS, GET_UPLOAD_DETAILS)

    /**
     * 当前 [method] 是否属于上传域命令。
     */
    fun isUploadCommand(method: String): Boolean = method in ALL
}
