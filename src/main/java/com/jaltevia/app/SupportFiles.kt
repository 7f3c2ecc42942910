/*
 * Turns a file the user picked into an attachment for a support request, or into a reason for
 * refusing it. prepare copies the content URI into the cache folder "upload", checks the first
 * bytes for a PDF signature, and passes PDFs through when they fit under PDF_MAX. Images are
 * either kept as they are or re-encoded to JPEG in steps until they fit under IMG_MAX. The result
 * is a map holding either "path", "mime" and "size" (plus "width" and "height" for images) or an
 * "error" key. openPdf is a separate path that writes PDF bytes to the cache and hands them to a
 * viewer.
 */
package com.jaltevia.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import kotlin.math.max
import kotlin.math.min

// Подготовка вложений для обращения в поддержку. Проверка «это PDF или фото»,
// фото подгоняется под лимит, PDF пропускается. Всё делается на телефоне.
object SupportFiles {

    const val IMG_MAX = 1_572_864  // 1,5 МБ
    const val PDF_MAX = 5_242_880  // 5 МБ
    /**
     * 60 × 1 048 576 = 62 914 560 bytes; IMG_MAX and PDF_MAX above are 1.5 and 5 times 1 048 576.
     */
    private const val SRC_MAX = 60L shl 20 // с файлом больше даже не пытаемся

    /**
     * Only these types can go out without re-encoding; any other image type, such as image/gif,
     * always becomes JPEG.
     */
    private val PASS = setOf("image/jpeg", "image/png", "image/webp")

    // Системное «выберите файл».
    fun pickIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT).apply {
        type = "*/*"
        addCategory(Intent.CATEGORY_OPENABLE)
        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "application/pdf"))
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
    }

    // Готовит выбранный файл и возвращает путь к готовому в кэше приложения
    // либо причину отказа.
    fun prepare(ctx: Context, uri: Uri): Map<String, Any?> {
        val cr = ctx.contentResolver
        // The folder is emptied on every call, so a path returned earlier stops existing after the
        // next prepare.
        val dir = File(ctx.cacheDir, "upload").apply {
            mkdirs()
            listFiles()?.forEach { it.delete() } // вкладываем по одному файлу
        }
        val src = File(dir, "src")
        // The limit is SRC_MAX + 1 so that an oversized source shows as size > SRC_MAX. An empty
        // file (0) and a read failure (-1) both end in "read".
        val size = copy(cr, uri, src, SRC_MAX + 1)
        if (size <= 0) return mapOf("error" to "read")

        // Узнаём настоящий тип не по имени, а по началу файла.
        val head = ByteArray(5)
        val got = src.inputStream().use { it.read(head) }
        // A PDF larger than SRC_MAX is cut off during the copy, but its size is still over
        // PDF_MAX, so it gets "pdf_big".
        if (got == 5 && String(head, Charsets.US_ASCII) == "%PDF-") {
            if (size > PDF_MAX) return mapOf("error" to "pdf_big", "size" to size)
            val pdf = File(dir, "file.pdf")
            src.renameTo(pdf)
            return mapOf("path" to pdf.absolutePath, "mime" to "application/pdf", "size" to size)
        }
        if (size > SRC_MAX) return mapOf("error" to "img_big", "size" to size)

        // Фото · проверяем, что это изображение, и ужимаем под лимит.
        val box = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // inJustDecodeBounds reads only the header. A non-positive size means the decoder cannot
        // read the file, which gives "type".
        BitmapFactory.decodeFile(src.absolutePath, box)
        if (box.outWidth <= 0 || box.outHeight <= 0) return mapOf("error" to "type")

        // The type is lowercased so that it matches the PASS entries.
        val mime = (box.outMimeType ?: cr.getType(uri) ?: "").lowercase()
        val rot = rotation(src)

        // Уже подходит — отправляем как есть; при повороте по EXIF на 90/270
        // ширина и высота меняются местами.
        if (size <= IMG_MAX && mime in PASS) {
            val out = File(dir, "image." + mime.substringAfter('/'))
            src.renameTo(out)
            // Example: a 4000×3000 frame with EXIF rotation 90 is reported as width 3000, height
            // 4000. The file bytes stay unchanged.
            val side = rot == 90 || rot == 270
            return mapOf(
                "path" to out.absolutePath, "mime" to mime, "size" to size,
                "width" to if (side) box.outHeight else box.outWidth,
                "height" to if (side) box.outWidth else box.outHeight,
            )
        }

        // Снижаем качество и размер по ступенькам, пока не впишемся.
        for ((side, quality) in listOf(2048 to 88, 2048 to 78, 1600 to 72, 1280 to 65)) {
            val bmp = decode(src, box.outWidth, box.outHeight, side, rot)
                ?: return mapOf("error" to "img_big", "size" to size)
            val out = File(dir, "image.jpg")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            val w = bmp.width
            val h = bmp.height
            bmp.recycle()
            if (out.length() <= IMG_MAX) {
                src.delete()
                return mapOf(
                    "path" to out.absolutePath, "mime" to "image/jpeg",
                    "size" to out.length(), "width" to w, "height" to h,
                )
            }
        }
        return mapOf("error" to "img_big", "size" to size)
    }

    /**
     * Returns the number of bytes copied. This can exceed limit by up to one 64 KiB buffer,
     * because the check runs after each write.
     */
    private fun copy(cr: ContentResolver, uri: Uri, to: File, limit: Long): Long = try {
        cr.openInputStream(uri)?.use { input ->
            to.outputStream().use { out ->
                val buf = ByteArray(1 shl 16)
                var total = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    total += n
                    if (total > limit) break // дальше читать бессмысленно
                }
                total
            }
        } ?: -1L
    } catch (e: Exception) {
        // Only the exception class name goes into the log.
        AltheaLog.add("файл для поддержки не прочитался: ${e.javaClass.simpleName}")
        -1L
    }

    private fun rotation(f: File): Int = try {
        // A missing tag reads as 1, and flip orientations map to 0.
        when (ExifInterface(f.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (e: Exception) { 0 }

    // Декодирует с прореживанием и сразу ужимает до side — иначе полотно
    // в несколько сотен мегапикселей.
    private fun decode(src: File, w: Int, h: Int, side: Int, rot: Int): Bitmap? {
        var sample = 1
        // Example: 4000×3000 with side 2048 gives a threshold of 1536. 4000/2 = 2000 passes, so
        // sample = 2; 4000/4 = 1000 fails, so the decode is about 2000×1500.
        while (max(w, h) / (sample * 2) >= side * 3 / 4) sample *= 2
        var bmp = try {
            BitmapFactory.decodeFile(src.absolutePath, BitmapFactory.Options().apply {
                inSampleSize = sample
            })
        } catch (e: OutOfMemoryError) { null } ?: return null
        // The scale never enlarges. For 2000×1500 with side 2048 it is 1, so without rotation the
        // decoded bitmap is returned directly.
        val scale = min(1f, side.toFloat() / max(bmp.width, bmp.height))
        if (scale >= 1f && rot == 0) return bmp
        val m = Matrix().apply {
            postScale(scale, scale)
            if (rot != 0) postRotate(rot.toFloat())
        }
        // Scaling is applied before rotation, so 90 or 270 swaps the output width and height.
        // createBitmap can return the same object, which is why the identity check comes before
        // recycling.
        val out = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        if (out !== bmp) bmp.recycle()
        return out
    }

    // Отдаём PDF системному просмотрщику через content-URI приложения.
    fun openPdf(act: Activity, data: ByteArray): Boolean {
        val dir = File(act.cacheDir, "support").apply {
            mkdirs()
            listFiles()?.forEach { it.delete() }
        }
        // Only the newest PDF stays, because the folder is cleared first.
        val f = File(dir, "althea-${System.currentTimeMillis()}.pdf")
        f.writeBytes(data)
        // The authority is the package name plus ".files", and the path is only the file name.
        // FLAG_GRANT_READ_URI_PERMISSION lets the viewer read it.
        val uri = Uri.parse("content://${act.packageName}.files/${f.name}")
        return try {
            act.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/pdf")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
            true
        } catch (e: ActivityNotFoundException) {
            AltheaLog.add("PDF: на телефоне нет приложения для PDF")
            false
        }
    }
}
