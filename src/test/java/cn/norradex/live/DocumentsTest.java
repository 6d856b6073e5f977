/*
 * Checks FaqDocument.read on in-memory bytes and ApkRelease.readHeader on zip archives built in
 * the test. The FAQ cases show which question-and-answer layouts become rows, that GB18030 text is
 * read, and which file types or Word contents are refused with an IOException carrying a fixed
 * message. The release cases show how entry order, storage method and header fields decide whether
 * readHeader returns a release, returns null, or throws.
 */
package cn.norradex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Documents and releases: FaqDocument and ApkRelease.readHeader. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    private static JSONArray read(byte[] data, String name) throws Exception {
        return FaqDocument.read(new ByteArrayInputStream(data), name);
    }

    /**
     * Passes only if read throws an IOException with exactly the given message; a normal return
     * reaches fail.
     */
    private static void refused(byte[] data, String name, String message) throws Exception {
        try {
            read(data, name);
            fail();
        } catch (java.io.IOException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test public void faqFormsAndRefusals() throws Exception {
        // Three forms in one text: a numbered line with inline question and answer markers, a
        // question line ending in a question mark followed by answer lines, and a marked pair
        // after the bracketed section heading that is not read, so only 2 rows result.
        JSONArray rows = read(("1. 问题：能泡几次 答：三到四次\n怎么保存？\n放在阴凉处，\n注意防潮。\n【宣传与回答限制】\n问：不读\n答：不读")
                .getBytes(StandardCharsets.UTF_8), "faq.md");
        assertEquals(2, rows.length());
        assertEquals("能泡几次", rows.getJSONObject(0).getString("q"));
        assertEquals("三到四次", rows.getJSONObject(0).getString("a"));
        // Answer lines that follow a bare question are joined with a newline.
        assertEquals("放在阴凉处，\n注意防潮。", rows.getJSONObject(1).getString("a"));
        // A .txt file encoded in GB18030 is decoded to the same characters.
        assertEquals("几点发货", read("问：几点发货\n答：下午四点".getBytes(Charset.forName("GB18030")), "faq.txt")
                .getJSONObject(0).getString("q"));
        refused(new byte[]{1, 2}, "faq.pdf", "请选择 Word（.docx）、TXT 或 Markdown 文档");
        // A DOCTYPE declaration inside the Word XML is refused.
        refused(ImportTest.docx("<!DOCTYPE x><w:p/>"), "faq.docx", "Word 文档含不支持的 XML 声明");
    }

    /**
     * Builds the archive readHeader inspects: an optional empty manifest entry first, then the
     * release JSON, which is either STORED or left at the default deflate method. STORED needs its
     * size and CRC set before putNextEntry, as ZipOutputStream requires.
     */
    private static byte[] release(String header, boolean stored, boolean manifestFirst) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (manifestFirst) zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            ZipEntry entry = new ZipEntry("assets/norradex-release.json");
            byte[] data = header.getBytes(StandardCharsets.UTF_8);
            if (stored) {
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
            }
            zip.putNextEntry(entry);
            zip.write(data);
        }
        return bytes.toByteArray();
    }

    @Test public void releaseHeaderMustOpenTheArchiveStoredAndValid() throws Exception {
        String good = "{\"package\":\"cn.norradex.live\",\"versionName\":\"1.2.3\",\"versionCode\":12}";
        ApkRelease release = ApkRelease.readHeader(new ByteArrayInputStream(release(good, true, false)));
        // Version code 12 is newer than 11 but not newer than itself.
        assertEquals(12, release.code);
        assertEquals(true, release.newerThan(11));
        assertEquals(false, release.newerThan(12));
        // With the manifest entry first, the header is no longer the opening entry and readHeader
        // returns null instead of throwing.
        assertNull(ApkRelease.readHeader(new ByteArrayInputStream(release(good, true, true))));
        // Each row holds a header, the stored flag and the expected message: a deflated header is
        // an invalid release header, while a foreign package or a version name like v1 is an
        // invalid app version.
        for (Object[] bad : new Object[][]{{good, false, "Invalid release header"},
                {good.replace("cn.norradex.live", "other.app"), true, "Invalid app version"},
                {good.replace("1.2.3", "v1"), true, "Invalid app version"}}) {
            try {
                ApkRelease.readHeader(new ByteArrayInputStream(release((String) bad[0], (Boolean) bad[1], false)));
                fail();
            } catch (java.io.IOException expected) {
                assertEquals(bad[2], expected.getMessage());
            }
        }
    }
}
