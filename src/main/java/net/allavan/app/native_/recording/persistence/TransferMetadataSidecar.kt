/*
 * Saves TransferMetadata as one flat JSON object in a sidecar file and reads it back. write puts
 * every key, using JSON null for null fields, into a sibling ".tmp" file, then replaces the target
 * by deleting it and renaming the temp file. Any failure is only logged, so callers can confirm a
 * write only by reading the file back. read returns null when the file is absent, blank or
 * unparseable, and turns each missing or null key into Kotlin null. mergeSegmentState runs read,
 * write and read in that order so it can report whether the new state was stored.
 */
package net.allavan.app.native_.recording.persistence

import android.util.Log

import java.io.File
import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

private const val TAG = "TransferMetadataSidecar"

// ─── 写入器 ──────────────────────────────────────────────────────────────────

/**
 * 音频侧车文件读写器。
 *
 * **协议纪律**：
 * - 写时 null → JSONObject.NULL，不省略 key。
 * - 读时缺字段 → Kotlin null，不抛异常。
 * - 写入用 `.tmp` + rename。
 * - 写入失败不向调用方抛异常：log warning 后继续。
 */
object TransferMetadataSidecar {

    /**
     * 写入侧车文件。
     *
     * @param file  侧车文件
     * @param meta  要写入的元数据
     */
    fun write(file: File, meta: TransferMetadata) {
        // One catch covers I/O errors, JSON errors and the rename failure thrown below, so write
        // never throws to its caller.
        try {
            val root = JSONObject().apply {
                put("schema_version", meta.schemaVersion ?: JSONObject.NULL)
                put("tenant_id", meta.tenantId ?: JSONObject.NULL)
                put("vault_id", meta.vaultId ?: JSONObject.NULL)
                put("capture_timezone", meta.captureTimezone ?: JSONObject.NULL)
                put("source", meta.source ?: JSONObject.NULL)
                put("capture_mode", meta.captureMode ?: JSONObject.NULL)
                put("split_reason", meta.splitReason ?: JSONObject.NULL)
                put("silence_ms_before_cut", meta.silenceMsBeforeCut ?: JSONObject.NULL)
                put("session_started_at", meta.sessionStartedAt ?: JSONObject.NULL)
                put("user_id", meta.userId ?: JSONObject.NULL)
                put("live_session_id", meta.liveSessionId ?: JSONObject.NULL)
                put("segment_index", meta.segmentIndex ?: JSONObject.NULL)
                // The state is stored as its wire string, and read turns it back into the enum
                // with RecordingSegmentState.fromWire.
                put("segment_state", meta.segmentState?.wire ?: JSONObject.NULL)
                put("segment_started_at", meta.segmentStartedAt ?: JSONObject.NULL)
                put("segment_finalized_at", meta.segmentFinalizedAt ?: JSONObject.NULL)
                put("source_device_id", meta.sourceDeviceId ?: JSONObject.NULL)
                put("local_grant_revision", meta.localGrantRevision ?: JSONObject.NULL)
            }

            // The temp file sits in the same directory as the target, so the rename does not cross
            // directories.
            val tmp = File(file.parent, "${file.name}.tmp")

            // 先写 .tmp，再 rename
            tmp.writeText(root.toString())
            // The old target is deleted first so the rename does not meet an existing file. Until
            // the rename finishes, read finds no file and returns null.
            if (file.exists()) {
                file.delete()
            }

            // A false result from renameTo is turned into an exception so the catch logs it. The
            // temp file stays behind until the next write replaces it.
            if (!tmp.renameTo(file)) {
                throw IllegalStateException("TransferMetadataSidecar.write: renameTo 失败: ${tmp.path} -> ${file.path}")
            }
        } catch (e: Exception) {
            // 写入失败不向上抛
            Log.w(TAG, "write: 写入失败 [file=${file.name}]: ${e.message}")
        }
    }

    /**
     * 仅写入分割相关字段，其他字段为 null。
     */
    fun write(file: File, splitReason: String?, silenceMsBeforeCut: Long?) {
        // This replaces the whole file, not just two keys. For example, splitReason "X" and 1500
        // give split_reason "X" and silence_ms_before_cut 1500, and the other 15 keys become null.
        write(
            file,
            TransferMetadata(splitReason = splitReason, silenceMsBeforeCut = silenceMsBeforeCut),
        )
    }

    /**
     * 更新已有侧车的 segmentState；侧车不存在或写后读回不一致时返回 false。
     */
    fun mergeSegmentState(file: File, segmentState: RecordingSegmentState): Boolean {
        // If there is no sidecar, or it cannot be parsed, nothing is written and the method
        // returns false.
        val existing = read(file) ?: return false
        write(file, existing.copy(segmentState = segmentState))
        // The file is read back because write hides failures. For example, if the state is A, B is
        // requested and the write fails, this reads A and returns false.
        return read(file)?.segmentState == segmentState
    }

    // ─── 读取器 ──────────────────────────────────────────────────────────────

    /**
     * 读取侧车文件。
     *
     * @return null → 侧车文件不存在、为空或解析失败；非 null → 正常读取
     */
    fun read(file: File): TransferMetadata? {
        if (!file.exists()) return null

        return try {
            val raw = file.readText()
            // This return leaves read itself, so a blank file gives null just like a missing one.
            if (raw.isBlank()) return null
            val root = JSONObject(raw)
            // If any single key has a value of the wrong type, its getter throws JSONException and
            // the whole read returns null.
            TransferMetadata(
                schemaVersion = root.readInt("schema_version"),
                tenantId = root.readStr("tenant_id"),
                vaultId = root.readStr("vault_id"),
                captureTimezone = root.readStr("capture_timezone"),
                source = root.readStr("source"),
                captureMode = root.readStr("capture_mode"),
                splitReason = root.readStr("split_reason"),
                silenceMsBeforeCut = root.readLong("silence_ms_before_cut"),
                sessionStartedAt = root.readStr("session_started_at"),
                userId = root.readStr("user_id"),
                liveSessionId = root.readStr("live_session_id"),
                segmentIndex = root.readInt("segment_index"),
                segmentState = RecordingSegmentState.fromWire(root.readStr("segment_state")),
                segmentStartedAt = root.readStr("segment_started_at"),
                segmentFinalizedAt = root.readStr("segment_finalized_at"),
                sourceDeviceId = root.readStr("source_device_id"),
                localGrantRevision = root.readLong("local_grant_revision"),
            )
        } catch (_: JSONException) {
            // 侧车解析失败：返回 null
            null
        } catch (_: IOException) {
            null
        }
    }

    // ─── 私有读取辅助 ─────────────────────────────────────────────────────────

    private fun JSONObject.readStr(key: String): String? =
        if (has(key) && !isNull(key)) getString(key) else null

    /**
     * The has/isNull check makes both a missing key and an explicit JSON null come back as Kotlin
     * null. Only values getInt cannot convert reach the JSONException catch in read.
     */
    private fun JSONObject.readInt(key: String): Int? =
        if (has(key) && !isNull(key)) getInt(key) else null

    private fun JSONObject.readLong(key: String): Long? =
        if (has(key) && !isNull(key)) getLong(key) else null
}
