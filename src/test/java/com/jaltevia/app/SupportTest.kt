/*
 * Exercises the file picker, the PDF viewer and the log through MainActivity's channel, with
 * Picked acting as the document provider. pick sends pickFile, checks the intent the screen
 * starts, returns a result carrying a content URI under the picked authority, and idles the looper
 * until the background preparation answers. The tests cover the answer map for PDFs and images,
 * the error codes for cancelled, oversized, wrong-type and unreadable files, the read-only
 * provider behind openPdf, and how the log is masked and trimmed.
 */
package com.jaltevia.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.media.ExifInterface
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileNotFoundException
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowVpnService

// The document picker's provider: serves the files that a test picks, with their types.
class Picked : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first
    /**
     * A name that no test registered throws FileNotFoundException, so picking missing.png cannot
     * be opened and the test expects the read error.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[uri.lastPathSegment]?.second ?: throw FileNotFoundException(), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0

    /**
     * Shared by every test and never cleared; each file name maps to its MIME type and its file on
     * disk.
     */
    companion object { val files = mutableMapOf<String, Pair<String, File>>() }
}

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var act: MainActivity
    private lateinit var dart: Dart

    @Before fun setUp() {
        Robolectric.setupContentProvider(Picked::class.java, "picked")
        ShadowBitmapFactory.setAllowInvalidImageData(false) // a real decoder refuses what is not an image
        Dart.launch().let { act = it.first; dart = it.second }
    }

    /**
     * Writes the file under filesDir with the given writer, registers it with Picked, and returns
     * the name that becomes the URI's last segment.
     */
    private fun file(name: String, mime: String, write: (File) -> Unit): String {
        val f = File(app.filesDir, name).also(write)
        Picked.files[name] = mime to f
        return name
    }

    /**
     * With noise, every pixel gets a random colour, so PNG compression cannot shrink the file
     * much; the large-image case depends on the file exceeding IMG_MAX.
     */
    private fun image(name: String, w: Int, h: Int, format: String, noise: Boolean = false) = file(name, "image/$format") { f ->
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        if (noise) for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, (Math.random() * 0xFFFFFF).toInt())
        ImageIO.write(img, format, f)
    }

    private fun pick(name: String?): Any? {
        val answer = dart.send("pickFile")
        val asked = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, asked.action)
        assertArrayEquals(arrayOf("image/*", "application/pdf"), asked.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // With a null name the result carries no data and RESULT_CANCELED, as when the user backs
        // out of the picker.
        val data = name?.let { Intent().setData(Uri.parse("content://picked/$it")) }
        shadowOf(act).receiveResult(asked, if (name == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        // The screen prepares the file on another thread and answers through the main handler, so
        // the looper has to be idled until the answer lands.
        waitFor { answer.given }
        return answer.value
    }

    @Test fun pickedPdfIsPreparedForUpload() {
        val pdf = "%PDF-1.4 support".toByteArray()
        val r = pick(file("doc.pdf", "application/pdf") { it.writeBytes(pdf) }) as Map<*, *>
        // A PDF is expected to be copied unchanged to upload/file.pdf in the cache, together with
        // its MIME type and byte count.
        assertEquals(File(app.cacheDir, "upload/file.pdf").absolutePath, r["path"])
        assertEquals("application/pdf", r["mime"]); assertEquals(pdf.size.toLong(), r["size"])
        assertArrayEquals(pdf, File(r["path"] as String).readBytes())
    }

    @Test fun pickedFilesPassAreShrunkOrRefused() {
        assertNull(pick(null))
        // The five-byte header plus PDF_MAX bytes puts the file five bytes over the limit.
        val big = file("big.pdf", "application/pdf") { it.writeBytes("%PDF-".toByteArray() + ByteArray(SupportFiles.PDF_MAX)) }
        assertEquals("pdf_big", (pick(big) as Map<*, *>)["error"])
        assertEquals(mapOf("error" to "type"), pick(file("a.txt", "text/plain") { it.writeText("hello") }))
        assertEquals(mapOf("error" to "read"), pick(file("empty.png", "image/png") { it.writeBytes(ByteArray(0)) }))
        assertEquals(mapOf("error" to "read"), pick("missing.png"))

        val png = pick(image("p.png", 40, 30, "png")) as Map<*, *>
        assertEquals(listOf("image/png", 40, 30), listOf(png["mime"], png["width"], png["height"]))
        assertTrue((png["path"] as String).endsWith("upload/image.png"))
        val turned = image("t.jpg", 40, 30, "jpeg")
        // EXIF orientation 6 is a quarter turn, so the 40 by 30 JPEG should come back 30 wide and
        // 40 high.
        ExifInterface(File(app.filesDir, turned).path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val jpg = pick(turned) as Map<*, *>
        assertEquals(listOf("image/jpeg", 30, 40), listOf(jpg["mime"], jpg["width"], jpg["height"]))

        val large = image("large.png", 900, 900, "png", noise = true)
        assertTrue(File(app.filesDir, large).length() > SupportFiles.IMG_MAX)
        val shrunk = pick(large) as Map<*, *>
        // The oversized PNG is expected to be re-encoded as a JPEG within IMG_MAX while keeping
        // its 900 by 900 size.
        assertEquals("image/jpeg", shrunk["mime"])
        assertTrue(File(shrunk["path"] as String).length() in 1..SupportFiles.IMG_MAX.toLong())
        assertEquals(listOf(900, 900), listOf(shrunk["width"], shrunk["height"]))
    }

    @Test fun openPdfShowsItThroughTheProviderReadOnly() {
        val pdf = "%PDF-1.4 invoice".toByteArray()
        // After two calls only one file should remain in cache/support, and it should hold the
        // second PDF.
        assertEquals(true, dart.call("openPdf", "data" to "%PDF-old".toByteArray()))
        assertEquals(true, dart.call("openPdf", "data" to pdf))
        val shown = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, shown.action)
        assertTrue(shown.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = shown.data!!
        val name = File(app.cacheDir, "support").list()!!.single()
        assertEquals("content://com.jaltevia.app.files/$name", uri.toString())
        assertTrue(name.matches(Regex("althea-\\d+\\.pdf")))

        val cr = app.contentResolver
        assertEquals("application/pdf", cr.getType(uri))
        assertArrayEquals(pdf, cr.openInputStream(uri)!!.use { it.readBytes() })
        cr.query(uri, null, null, null, null)!!.use { c ->
            c.moveToFirst()
            assertEquals(name, c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(pdf.size.toLong(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)))
        }
        // Write mode, a well-formed but absent name, a wrong extension, an encoded slash and a
        // path that climbs out of the folder must each fail with FileNotFoundException.
        val refused = listOf(uri to "rw") + listOf("althea-1.pdf", "$name.txt", "..%2F$name", "../../shared_prefs/althea_vpn.xml")
            .map { Uri.parse("content://com.jaltevia.app.files/$it") to "r" }
        for ((u, mode) in refused) try { cr.openFileDescriptor(u, mode)!!.close(); fail("$u $mode") } catch (_: FileNotFoundException) {}
    }

    @Test fun logMasksWhatTheJobsWriteAndKeepsTheLast400Lines() {
        Services.reset()
        // A null prepare result means consent is already given, so start goes straight to the
        // service without the consent screen.
        ShadowVpnService.setPrepareResult(null)
        // The refusal mixes a server address, an id, an email, a subscription link and a key link;
        // the log should keep the fixed words and the link prefixes and mask each value.
        ShadowCore.refuse = "dial tcp:srv.example.com:443 id 1b4e28ba-2d1f-4c3d-9e8f-0a1b2c3d4e5f email=me@example.com " +
            "from https://example.com/sub/AbC123 vless://key@srv.example.com:443"
        dart.call("start", "config" to "{}", "name" to "Home"); Services.deliver()
        waitFor { JalteViaService.state == "error" }
        assertTrue((dart.call("log") as String).endsWith("VPN не включился: dial tcp:••• id ••• email=••• from https://example.com/sub/••• vless://•••"))
        // After 450 more lines the log should come back with exactly 400, ending with the last
        // line added.
        repeat(450) { AltheaLog.add("строка $it") }
        val lines = (dart.call("log") as String).lines()
        assertEquals(400, lines.size); assertTrue(lines.last().endsWith("строка 449"))

        assertEquals("", dart.call("xrayLog"))
        JalteViaService.xrayLog(app).writeText("core error")
        assertEquals("core error", dart.call("xrayLog"))
    }
}
