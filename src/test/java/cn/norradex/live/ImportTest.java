/*
 * Drives ImportActivity the way a user reaches it: a StudioActivity page opens, its import button
 * is clicked, and the intent that click starts builds the import screen. pickFile then answers the
 * screen's pending pick request with a content URI whose bytes the shadow resolver serves.
 * awaitShown pumps the looper until the screen's text shows the expected outcome. The tests cover
 * screenshot recognition that saves only on confirm, a recording becoming the cloned default
 * voice, and FAQ documents adding rows. png and docx build minimal files in memory, and docx is
 * also used by DocumentsTest.
 */
package cn.norradex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

public class ImportTest extends HostTest {
    /**
     * Set by openFrom and read by pickFile and shown, so each test calls openFrom before either of
     * them.
     */
    private ActivityController<ImportActivity> screen;

    /** Opens a studio page, presses its import button and starts ImportActivity with that intent. */
    private void openFrom(String page, String button) {
        StudioActivity studio = Robolectric.buildActivity(StudioActivity.class,
                new Intent(app, StudioActivity.class).putExtra("page", page)).setup().get();
        WorkstationTestViews.find(studio.getWindow().getDecorView(), Button.class, button).performClick();
        // The intent the button click started, carrying whatever the studio page passes to the
        // import screen.
        Intent started = shadowOf(studio).getNextStartedActivity();
        screen = Robolectric.buildActivity(ImportActivity.class, started).setup();
    }

    /** The host's picker returns a file whose content the host's resolver serves. */
    private void pickFile(String uri, byte[] content) throws Exception {
        Uri picked = Uri.parse(uri);
        // The stream is registered before the result is delivered, so the screen can read it as
        // soon as it receives the URI.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(content));
        Activity activity = screen.get();
        // The import screen must already have launched its picker for a result; the test answers
        // that same request intent with RESULT_OK and the picked URI.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private String shown() {
        return String.join("\n", StudioActivityTest.texts(screen.get().getWindow().getDecorView()));
    }

    private void awaitShown(String text) throws Exception {
        // On timeout, the rethrown error carries the screen's current text, showing what was
        // displayed instead.
        try { await(() -> shown().contains(text)); } catch (AssertionError e) { throw new AssertionError(shown(), e); }
    }

    @Test public void screenshotFieldsAreSavedOnlyAfterConfirm() throws Exception {
        // cloudAnswers is granted for the recognition step of the screenshot import.
        serve("cloudAnswers");
        signIn();
        openFrom("products", "截图让AI识别商品信息");
        pickFile("content://picked/shot.png", png("name", "高山绿茶礼盒", "price", "128", "details", "春茶嫩芽，二百五十克一盒。"));
        awaitShown("识别完成，请核对下方资料，确认后才会保存");
        assertTrue(shown().contains("高山绿茶礼盒"));
        // While the recognized fields only await review, nothing has been saved.
        assertEquals(0, StudioConfig.array("products").length());
        WorkstationTestViews.find(screen.get().getWindow().getDecorView(), Button.class, "确认保存商品").performClick();
        JSONArray products = StudioConfig.array("products");
        assertEquals("高山绿茶礼盒", products.getJSONObject(0).getString("name"));
        assertEquals("128", products.getJSONObject(0).getString("price"));
    }

    @Test public void recordingBecomesTheClonedDefaultVoice() throws Exception {
        serve();
        signIn();
        openFrom("voices", "选择录音创建克隆音色（可能计费）");
        // Only a RIFF header and four bytes; the file just has to begin like a wave for the clone
        // request.
        pickFile("content://picked/voice.wav", new byte[]{'R', 'I', 'F', 'F', 1, 2, 3, 4});
        awaitShown("已创建克隆音色");
        String voice = StudioConfig.str("clonedVoice", "");
        assertTrue(voice.startsWith("qwen-tts-vc-shop-voice-"));
        // A new clone becomes both clonedVoice and defaultVoice, and it switches ttsModel to
        // CLONE_MODEL.
        assertEquals(voice, StudioConfig.str("defaultVoice", ""));
        assertEquals(StudioConfig.CLONE_MODEL, StudioConfig.str("ttsModel", ""));
    }

    @Test public void faqDocumentsAddTheirRows() throws Exception {
        openFrom("shop", "导入常见问题文档（Word/TXT/Markdown）");
        // A two-column Word table whose first row is the 问题/答案 header; only the second row becomes
        // an entry, hence 1.
        pickFile("content://picked/faq.docx", docx("<w:tbl><w:tr><w:tc><w:p><w:r><w:t>问题</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>答案</w:t></w:r></w:p></w:tc></w:tr>"
                + "<w:tr><w:tc><w:p><w:r><w:t>几天发货</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>下单后两天内发货。</w:t></w:r></w:p></w:tc></w:tr></w:tbl>"));
        awaitShown("已导入 1 条常见问题");
        openFrom("shop", "导入常见问题文档（Word/TXT/Markdown）");
        pickFile("content://picked/faq.txt", "问：能泡几次\n答：可以冲泡三到四次。\n问：怎么保存\n答：放在阴凉干燥处。".getBytes(StandardCharsets.UTF_8));
        awaitShown("已导入 2 条常见问题");
        JSONArray faq = StudioConfig.array("faq");
        // Imports append in order: 1 row from the table plus 2 from the text gives 3, with the
        // table row first.
        assertEquals(3, faq.length());
        assertEquals("几天发货", faq.getJSONObject(0).getString("q"));
        assertEquals("放在阴凉干燥处。", faq.getJSONObject(2).getString("a"));
        openFrom("shop", "导入常见问题文档（Word/TXT/Markdown）");
        pickFile("content://picked/notes.md", "# 店铺说明\n只是一段介绍文字。".getBytes(StandardCharsets.UTF_8));
        // A document with no complete pair shows guidance on the expected markers and adds
        // nothing, so the count stays at 3.
        awaitShown("没有识别到完整问答。请用“问：”“答：”标注，或用 Word 两列表格。");
        assertEquals(3, StudioConfig.array("faq").length());
    }

    /** A PNG whose text chunks carry the fields a screenshot shows. */
    private static byte[] png(String... fields) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(1).putInt(1).put((byte) 8).put((byte) 2).array());
        for (int i = 0; i < fields.length; i += 2) {
            chunk(out, "tEXt", (fields[i] + "\0" + fields[i + 1]).getBytes(StandardCharsets.UTF_8));
        }
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Each chunk is written as length, type, data, then a CRC over type and data but not the
     * length, as PNG defines; the int cast keeps the CRC's low 32 bits.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /**
     * A zip holding only word/document.xml, whose body is wrapped in a w:document element in the
     * WordprocessingML namespace.
     */
    static byte[] docx(String body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>"
                    + body + "</w:body></w:document>").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
