/*
 * Writes a QaScenarioMarker as JSON to `<runId>.json` by first writing `<runId>.json.tmp` and then
 * renaming it onto the target. Rename and delete go through the Renamer and Deleter interfaces;
 * the public write uses File.renameTo and File.delete. If the first rename fails, the old target
 * is deleted and the rename is tried once more. If that also fails, the target is deleted, so no
 * earlier content stays behind.
 */
package net.allavan.app.native_.recording.qa

import android.util.Log
import java.io.File

/**
 * marker 文件写入。写入走原子 tmp+rename。
 *
 * 位置:`{externalFilesDir}/qa/`。
 */
object QaMarkerFile {
    private const val TAG = "QaScenarioMarker"

    fun markerDir(externalFilesDir: File): File = File(externalFilesDir, "qa").apply { mkdirs() }

    /** 写 marker:先写临时文件,再原子 rename。 */
    fun write(
        marker: QaScenarioMarker,
        dir: File,
    ) = write(marker, dir, defaultRenamer, defaultDeleter)

    /**
     * 测试接缝:可注入 rename 与删除实现。默认 [defaultRenamer]/[defaultDeleter]=
     * [File.renameTo]/[File.delete]。
     *
     * rename 失败 → 删除旧目标后重试 rename 一次;重试仍失败则删除目标并记录日志,
     * 不循环重试。rename 失败时,无论结果如何都会清理临时文件。
     */
    internal fun write(
        marker: QaScenarioMarker,
        dir: File,
        renamer: Renamer,
        deleter: Deleter,
    ) {
        dir.mkdirs()
        // The name comes only from runId, so writing another marker with the same runId replaces
        // the earlier file.
        val target = File(dir, "${marker.runId}.json")
        val tmp = File(dir, "${marker.runId}.json.tmp")
        tmp.writeText(marker.toJson())
        // 优先原子 rename:tmp → 目标。
        var renamed = renamer.rename(tmp, target)
        // The retry and cleanup run only after a failed first rename. A successful rename has
        // already moved the tmp file away.
        if (!renamed) {
            try {
                // 先删旧目标再 rename(只重试一次)。
                if (target.exists() && !deleter.delete(target)) {
                    Log.w(TAG, "无法删除旧 marker 文件,原子写重试前置清理失败: ${target.name}")
                }
                renamed = renamer.rename(tmp, target)
                if (!renamed) {
                    Log.w(TAG, "marker 原子写重试后仍失败,删除目标以避免旧终态被误判为产品缺陷: ${target.name}")
                    // 重试 rename 也失败 → 删除目标以避免旧内容残留。若删除本身失败,目标可能仍是旧内容;
                    // 只删一次,不循环。
                    if (target.exists() && !deleter.delete(target)) {
                        Log.w(TAG, "双重失败后删除旧 marker 也失败,marker 可能停留旧内容: ${target.name}")
                    }
                }
            } finally {
                // This runs whether the retry worked or not. It uses tmp.delete() directly, not
                // the injected deleter, so a leftover `.json.tmp` is not kept beside the target.
                if (tmp.exists()) tmp.delete()
            }
        }
    }

    private val defaultRenamer = Renamer { from, to -> from.renameTo(to) }
    private val defaultDeleter = Deleter { it.delete() }

    /** rename 接缝:默认 [File.renameTo]。 */
    internal fun interface Renamer {
        fun rename(
            from: File,
            to: File,
        ): Boolean
    }

    /** 删除接缝:默认 [File.delete]。 */
    internal fun interface Deleter {
        fun delete(file: File): Boolean
    }
}
