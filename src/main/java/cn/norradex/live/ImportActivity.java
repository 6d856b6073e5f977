/*
 * Imports one picked file, by the "kind" extra that StudioActivity sends: "image", a product
 * screenshot that the text model reads into product fields, which are saved only after the user
 * confirms or edits them; "voice", a recording enrolled as a cloned voice that becomes the default
 * voice; "faq", a .docx, .txt or .md document whose Q/A rows are appended to the shop FAQ. Views
 * are built in code like StudioActivity's; cloud calls run off the main thread and every failure
 * is shown as its message.
 */
package cn.norradex.live;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportActivity extends Activity {
    /**
     * Request code for the picker; onActivityResult ignores any result that carries another code.
     */
    private static final int PICK = 1;
    private ScreenParts page;
    private TextView message;
    /**
     * Set once in onCreate from the intent extra; String.valueOf turns a missing extra into the
     * text "null", which matches neither "image" nor "voice", so such a start gets the FAQ title,
     * the document picker and importFaq.
     */
    private String kind;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Both stores are set up before anything reads them, since recognise checks ControlLink
        // and confirm and the importers read and write StudioConfig.
        StudioConfig.init(this);
        ControlLink.init(this);
        kind = String.valueOf(getIntent().getStringExtra("kind"));
        page = new ScreenParts(this);
        TextView title = page.text(kind.equals("image") ? "‹  商品截图识别" : kind.equals("voice") ? "‹  声音克隆" : "‹  导入常见问题", 23);
        title.setOnClickListener(v -> finish());
        message = page.text("", 15);
        page.button("选择文件", this::pick);
        // The picker opens straight away; the button reopens it after a cancel or to import
        // another file.
        pick();
    }

    private void pick() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
        // Each kind narrows the picker: images, audio, or for FAQ a catch-all type that
        // EXTRA_MIME_TYPES limits to .docx, plain text and markdown together.
        if (kind.equals("image")) intent.setType("image/*");
        else if (kind.equals("voice")) intent.setType("audio/*");
        else intent.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "text/plain", "text/markdown"});
        startActivityForResult(intent, PICK);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled pick, or one without an address, leaves the screen as it was.
        if (request != PICK || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        message.setText("正在处理…");
        // File reading and cloud calls run on a separate thread; whatever text results, success or
        // failure, comes back through runOnUiThread into message.
        new Thread(() -> {
            String shown;
            try {
                shown = kind.equals("image") ? recognise(uri) : kind.equals("voice") ? enrol(uri) : importFaq(uri);
            } catch (Exception e) {
                // An exception without a message shows its simple class name, for example
                // "NullPointerException", so the status line never goes blank.
                shown = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            String text = shown;
            runOnUiThread(() -> message.setText(text));
        }, "import").start();
    }

    /**
     * Bounded by Cloud.read, which throws once the content passes limit bytes; a null stream from
     * the resolver becomes a readable message.
     */
    private byte[] read(Uri uri, int limit) throws Exception {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IllegalArgumentException("无法打开所选文件");
            return Cloud.read(input, limit);
        }
    }

    private String mime(Uri uri, String fallback) {
        String type = getContentResolver().getType(uri);
        return type == null ? fallback : type;
    }

    /** The picked file's display name, or the last part of its address. */
    private String name(Uri uri) {
        // A query that returns no row, returns a null name or throws falls back to the address's
        // last segment, and to "" when there is none; the result goes to FaqDocument.read along
        // with the stream.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (RuntimeException ignored) {
        }
        String last = uri.getLastPathSegment();
        return last == null ? "" : last;
    }

    private String recognise(Uri uri) throws Exception {
        // The permission check comes first, so a refused account fails before the image is read or
        // sent.
        ControlLink.require("cloudAnswers");
        // Sent as a data URL; the 8 MiB cap applies to the raw bytes, so the base64 text can be
        // about a third larger, near 11 MB. A resolver without a type yields image/png.
        String image = "data:" + mime(uri, "image/png") + ";base64,"
                + Base64.encodeToString(read(uri, 8 * 1024 * 1024), Base64.NO_WRAP);
        // The four JSON keys asked for are the keys confirm reads back; the json_object format and
        // a low temperature keep the reply parseable and close to the screenshot.
        JSONObject body = new JSONObject()
                .put("messages", new JSONArray()
                        .put(new JSONObject().put("role", "system").put("content",
                                "你是商品资料整理助手。只抄录截图里看得清的商品信息，看不清或没有的留空，不要推测。"
                                        + "只输出 JSON：{\"name\":\"商品名称\",\"price\":\"售价\",\"linkNumber\":\"链接序号\",\"details\":\"卖点、规格和售后说明\"}。"))
                        .put(new JSONObject().put("role", "user").put("content", new JSONArray()
                                .put(new JSONObject().put("type", "text").put("text", "请识别这张商品截图"))
                                .put(new JSONObject().put("type", "image_url")
                                        .put("image_url", new JSONObject().put("url", image))))))
                .put("max_tokens", 800).put("temperature", 0.2)
                .put("response_format", new JSONObject().put("type", "json_object"));
        // Counted against maxCalls by Cloud.textRequest; the message content is itself JSON text,
        // so a reply that isn't JSON throws at the next line and its message is shown.
        String content = Cloud.textRequest(body, 60_000).getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").getString("content");
        JSONObject found = new JSONObject(content);
        // confirm adds views and must run on the UI thread; it is queued before the returned
        // status text, so the form appears first.
        runOnUiThread(() -> confirm(found));
        return "识别完成，请核对下方资料，确认后才会保存";
    }

    /** Shows the recognised fields for editing; the product is saved only by the confirm button. */
    private void confirm(JSONObject found) {
        // Insertion order keeps the fields in label order, and the keys are the product keys
        // written on save.
        Map<String, EditText> fields = new LinkedHashMap<>();
        String[][] labels = {{"name", "商品名称"}, {"price", "实际售价/优惠"}, {"linkNumber", "链接序号"},
                {"details", "卖点、规格、库存和售后说明"}};
        for (String[] label : labels) {
            page.text(label[1], 14);
            EditText field = page.field(label[1], 1);
            // optString yields "" for keys the model left out, so those fields start empty.
            field.setText(found.optString(label[0]));
            fields.put(label[0], field);
        }
        // Created with an empty action because the real listener, set below, needs the button
        // itself in order to disable it.
        Button save = page.button("确认保存商品", () -> {});
        save.setBackgroundTintList(ColorStateList.valueOf(ScreenParts.RED));
        save.setOnClickListener(v -> {
            try {
                if (PlaybackService.running) throw new IllegalStateException("请停止播报后再修改商品");
                if (fields.get("name").getText().toString().trim().isEmpty()) {
                    throw new IllegalArgumentException("商品名称不能为空");
                }
                // Every save gets a fresh random id and starts on sale with nothing blocked; the
                // four edited fields are then added, trimmed.
                JSONObject product = new JSONObject().put("id", UUID.randomUUID().toString())
                        .put("blocked", "").put("onSale", true);
                for (Map.Entry<String, EditText> field : fields.entrySet()) {
                    product.put(field.getKey(), field.getValue().getText().toString().trim());
                }
                // The whole products array is read, appended to and written back; nothing checks
                // for an existing product with the same name.
                JSONArray products = StudioConfig.array("products");
                products.put(product);
                StudioConfig.put("products", products);
                message.setText("已保存商品：" + product.getString("name"));
                // Disabled after a successful save so a second tap can't append the same product
                // again; after an error the button stays usable.
                save.setEnabled(false);
            } catch (Exception e) {
                message.setText(e.getMessage());
            }
        });
    }

    private String enrol(Uri uri) throws Exception {
        // Same data URL form as images, with a 10 MiB cap and audio/wav when the resolver has no
        // type.
        String audio = "data:" + mime(uri, "audio/wav") + ";base64,"
                + Base64.encodeToString(read(uri, 10 * 1024 * 1024), Base64.NO_WRAP);
        JSONObject result = AccountLink.cloud("aliyun", "/api/v1/services/audio/tts/customization",
                new JSONObject().put("model", "qwen-voice-enrollment").put("input", new JSONObject()
                        .put("action", "create").put("target_model", StudioConfig.CLONE_MODEL)
                        .put("preferred_name", "shop").put("audio", new JSONObject().put("data", audio))));
        JSONObject output = result.optJSONObject("output");
        // A missing output object or voice leaves an empty string, which is reported as a failed
        // clone.
        String voice = output == null ? "" : output.optString("voice").trim();
        if (voice.isEmpty()) throw new IllegalStateException("云端没有返回音色，克隆未成功");
        JSONObject config = StudioConfig.read();
        // Setting defaultVoice and ttsModel together makes PlaybackService's Voice use the clone
        // for any actor that names no voice or model of its own.
        config.put("clonedVoice", voice).put("defaultVoice", voice).put("ttsModel", StudioConfig.CLONE_MODEL);
        StudioConfig.save(config);
        return "已创建克隆音色：" + voice + "，已设为默认试听音色";
    }

    private String importFaq(Uri uri) throws Exception {
        JSONArray rows;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            rows = FaqDocument.read(input, name(uri));
        }
        JSONArray faq = StudioConfig.array("faq");
        // Rows are appended to the existing FAQ without checking for repeats; an empty document
        // reports 0 imported.
        for (int i = 0; i < rows.length(); i++) faq.put(rows.getJSONObject(i));
        StudioConfig.put("faq", faq);
        return "已导入 " + rows.length() + " 条常见问题";
    }
}
