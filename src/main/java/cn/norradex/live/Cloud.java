/*
 * The cloud text model and speech service, both reached through the account server's proxy.
 * textRequest counts every text-model call of this process against the maxCalls setting and
 * reports it to ModelUsage. speech asks for audio, checks the returned address and downloads it.
 */
package cn.norradex.live;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class Cloud {
    /** Text-model calls made in this process; the run-record page shows it. */
    static volatile int calls;
    /** Default voice shown on the voice page. */
    static String voice = StudioConfig.LECTURE_VOICE;

    static int maximum() { return StudioConfig.num("maxCalls", 50); }

    /** Reads the whole stream, failing once it passes limit bytes. */
    static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] block = new byte[8192];
        for (int read; (read = input.read(block)) != -1; ) {
            if (read > limit - output.size()) throw new IOException("云端返回内容过大");
            output.write(block, 0, read);
        }
        return output.toByteArray();
    }

    static JSONObject textRequest(JSONObject body, int timeoutMs) throws Exception {
        synchronized (Cloud.class) {
            int maximum = maximum();
            if (calls >= maximum) {
                throw new IOException("本进程云端调用已达上限（" + calls + "/" + maximum + "），可在互动设置中调整");
            }
            calls++;
        }
        ModelUsage.Session session = ModelUsage.requested();
        JSONObject response = null;
        try {
            response = AccountLink.cloud("deepseek", "/chat/completions",
                    body.put("model", "deepseek-chat"), timeoutMs);
            return response;
        } finally {
            ModelUsage.completed(session, response);
        }
    }

    static void speech(String text, String voice, String model, File target) throws Exception {
        JSONObject result = AccountLink.cloud("aliyun",
                "/api/v1/services/aigc/multimodal-generation/generation",
                new JSONObject().put("model", model).put("input",
                        new JSONObject().put("text", text).put("voice", voice)));
        String url = Logic.audioUrl(result.getJSONObject("output").getJSONObject("audio")
                .getString("url"));
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(false);
            int status = conn.getResponseCode();
            if (status != 200) throw new IOException("云端语音下载失败（" + status + "）");
            byte[] audio;
            try (InputStream input = conn.getInputStream()) { audio = read(input, 20_000_000); }
            if (audio.length == 0) throw new IOException("云端语音为空");
            try (OutputStream output = new FileOutputStream(target)) { output.write(audio); }
        } finally {
            conn.disconnect();
        }
    }
}
