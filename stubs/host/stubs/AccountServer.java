/*
 * Stand-in for the vendor's account server, which cannot be had: HTTPS on 127.0.0.1:443 for the
 * names in stubs/hosts, with the certificate the build makes. It keeps accounts (stored
 * passwords, tokens), the broadcast lease, the cloud proxy (a plain text-model stand-in that
 * answers in the JSON shape each of the app's prompts asks for, a speech stand-in that writes WAV
 * files and serves them under an aliyuncs.com name, and voice enrollment) and the release
 * download. As a billing and sign-in service it answers unpaid: every feature is false, live/start
 * answers 402 and redeem refuses. Only test code grants features, by overriding grants.
 */
package stubs;

import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountServer implements AutoCloseable {
    /** A refusal answered with its status and an "error" text. */
    public static final class Refusal extends RuntimeException {
        final int status;

        public Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final String[] OPENERS = {"说到", "咱们换个角度聊聊", "很多朋友关心", "再跟大家唠唠",
            "顺着刚才说说", "今天特别想聊", "不少人私信问过"};
    private static final String[] CLOSERS = {"欢迎留言聊聊", "喜欢就点关注", "有问题打公屏", "大家慢慢看", "随时问我"};
    private static final String[][] THEMES = {
            {"日常用起来的真实感受", "早上出门前和晚上回家后各是什么体验，我照实讲给大家听"},
            {"挑选时最容易忽略的地方", "很多人只看外观，其实做工和细节更值得多看两眼"},
            {"收到以后怎么检查", "拆开先看包装有没有破损，再对照页面核对一遍"},
            {"一家人分着用的办法", "老人孩子口味不同，分开放着各取所需最省心"},
            {"走亲访友时怎么挑", "看对方平时的习惯来挑，心意到了比什么都强"},
            {"保存和收纳的小习惯", "放在阴凉干燥的地方，用完记得把口封好"},
            {"新手第一次买的顾虑", "担心踩坑很正常，先把页面上的说明仔细看清楚"},
            {"售后有问题怎么联系", "遇到问题别着急，找店铺客服说明情况就能处理"}};

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> leases = new ConcurrentHashMap<>();
    private final Map<String, byte[]> audio = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    /** Feedback bodies received, in order. */
    public final List<JSONObject> feedback = Collections.synchronizedList(new ArrayList<>());
    /** The release that the download serves. */
    public volatile int releaseCode = 1;
    public volatile String releaseName = "1.0";
    private HttpsServer server;

    /** Unpaid: no feature is granted. Test code overrides this to grant features. */
    protected boolean grants(String feature) { return false; }

    /** The host that speech URLs name. */
    protected String audioHost() { return "speech.oss.aliyuncs.com"; }

    public AccountServer start() throws Exception {
        char[] password = System.getProperty("stubs.tls.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stubs.tls.store"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    @Override public void close() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            try {
                if (path.startsWith("/audio/")) {
                    byte[] wav = audio.get(path.substring(7));
                    if (wav == null) throw new Refusal(404, "音频不存在");
                    send(exchange, 200, "audio/wav", wav);
                } else if (path.equals("/download/app-latest.apk")) {
                    send(exchange, 200, "application/vnd.android.package-archive", release());
                } else if (path.startsWith("/api/account/")) {
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
                    JSONObject reply = account(path.substring(13),
                            new JSONObject(new String(body, StandardCharsets.UTF_8)), token);
                    send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    throw new Refusal(404, "接口不存在");
                }
            } catch (Refusal refusal) {
                send(exchange, refusal.status, "application/json", new JSONObject()
                        .put("error", refusal.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (java.io.IOException closed) {
            // The client went away or the server is stopping.
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(data); }
    }

    private JSONObject account(String action, JSONObject body, String token) throws Exception {
        String phone = body.optString("phone"), password = body.optString("password");
        if (action.equals("register")) {
            if (!phone.matches("1[0-9]{10}") || password.length() < 6) {
                throw new Refusal(400, "请输入11位手机号和至少6位密码");
            }
            if (passwords.putIfAbsent(phone, password) != null) throw new Refusal(409, "该手机号已注册，请直接登录");
            return signIn(phone);
        }
        if (action.equals("login")) {
            if (!password.equals(passwords.get(phone))) throw new Refusal(403, "手机号或密码错误");
            return signIn(phone);
        }
        String user = tokens.get(token);
        if (user == null) throw new Refusal(403, "登录已失效，请重新登录");
        switch (action) {
            case "me": return new JSONObject().put("account", record(user));
            case "logout": tokens.remove(token); return new JSONObject().put("ok", true);
            case "redeem": throw new Refusal(400, "兑换码无效或已被使用");
            case "feedback": feedback.add(body); return new JSONObject().put("ok", true).put("message", "反馈已收到");
            case "script/generate": return new JSONObject().put("script", script(body.optString("product")));
            case "live/start":
                if (!grants("live")) throw new Refusal(402, "账户直播时长不足，请先兑换时长卡");
                leases.put(body.getString("sessionId"), user);
                return new JSONObject().put("validForSeconds", 90);
            case "live/heartbeat":
                if (!user.equals(leases.get(body.getString("sessionId")))) throw new Refusal(409, "直播会话已结束，请重新开始");
                if (!grants("live")) throw new Refusal(402, "账户直播时长不足，请先兑换时长卡");
                return new JSONObject().put("validForSeconds", 90);
            case "live/stop": leases.remove(body.optString("sessionId")); return new JSONObject().put("ok", true);
            case "cloud": return new JSONObject().put("result", cloud(body.getString("provider"),
                    body.getString("path"), body.getJSONObject("body")));
            default: throw new Refusal(404, "接口不存在");
        }
    }

    private JSONObject signIn(String phone) throws Exception {
        String token = "t" + counter.incrementAndGet() + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
        tokens.put(token, phone);
        return new JSONObject().put("token", token).put("account", record(phone));
    }

    private JSONObject record(String phone) throws Exception {
        JSONObject features = new JSONObject();
        boolean paid = false;
        for (String name : new String[]{"live", "interactions", "cloudAnswers", "freeVoice"}) {
            features.put(name, grants(name));
            paid |= grants(name);
        }
        String masked = phone.substring(0, 3) + "****" + phone.substring(7);
        return new JSONObject().put("phone", phone).put("features", features)
                .put("freeVoicePolicy", grants("freeVoice") ? 1 : 0)
                .put("status", paid ? "已登录 " + masked + " · 已开通直播时长"
                        : "已登录 " + masked + " · 直播时长 0 分钟，请兑换时长卡");
    }

    /** A plain script written from the product text the launcher sends. */
    private static String script(String product) {
        List<String> lines = new ArrayList<>();
        for (String part : product.split("[。；;\\n]+")) if (!part.trim().isEmpty()) lines.add(part.trim() + "。");
        if (lines.isEmpty()) throw new Refusal(400, "请先填写商品或直播主题");
        lines.add(0, "欢迎来到直播间，今天给大家介绍" + lines.remove(0));
        lines.add("喜欢的朋友点点关注，有问题随时在公屏留言。");
        return String.join("\n", lines);
    }

    private JSONObject cloud(String provider, String path, JSONObject body) throws Exception {
        if (provider.equals("deepseek") && path.equals("/chat/completions")) {
            String content = textModel(body).toString();
            // prompt_tokens is half the request JSON's character count and completion_tokens the
            // reply's character count, whereas DeepSeek counts tokens with its tokenizer.
            int prompt = body.toString().length() / 2;
            // The reply holds only choices with a message, and usage, whereas DeepSeek's chat
            // completion replies also carry fields such as id, model, created and finish_reason.
            return new JSONObject().put("choices", new JSONArray().put(new JSONObject()
                            .put("message", new JSONObject().put("role", "assistant").put("content", content))))
                    .put("usage", new JSONObject().put("prompt_tokens", prompt)
                            .put("completion_tokens", content.length()));
        }
        if (provider.equals("aliyun") && path.endsWith("/multimodal-generation/generation")) {
            JSONObject input = body.getJSONObject("input");
            String text = input.optString("text").trim(), voice = input.optString("voice");
            if (text.isEmpty() || voice.isEmpty()) throw new Refusal(400, "文本或音色为空");
            File file = File.createTempFile("speech", ".wav");
            new OfflineTts(null, new OfflineTtsConfig()).generate(text, voice.hashCode() & 0xff, 1f).save(file.getPath());
            String id = counter.incrementAndGet() + ".wav";
            audio.put(id, Files.readAllBytes(file.toPath()));
            file.delete();
            return new JSONObject().put("output", new JSONObject().put("audio",
                    new JSONObject().put("url", "https://" + audioHost() + "/audio/" + id)));
        }
        if (provider.equals("aliyun") && path.endsWith("/tts/customization")) {
            JSONObject input = body.getJSONObject("input");
            String data = input.getJSONObject("audio").optString("data");
            byte[] recording = Base64.getDecoder().decode(data.replaceFirst("^data:[^,]*;base64,", ""));
            if (!"qwen-voice-enrollment".equals(body.optString("model")) || recording.length == 0) {
                throw new Refusal(400, "录音无效或模型不支持");
            }
            String name = input.optString("preferred_name").replaceAll("[^A-Za-z0-9]", "");
            return new JSONObject().put("output", new JSONObject()
                    .put("voice", "qwen-tts-vc-" + name + "-voice-" + counter.incrementAndGet()));
        }
        throw new Refusal(400, "不支持的云端接口");
    }

    /** The text-model stand-in: answers in the JSON shape that the request's prompt asks for. */
    protected JSONObject textModel(JSONObject body) throws Exception {
        JSONArray messages = body.getJSONArray("messages");
        String system = messages.getJSONObject(0).optString("content");
        Object user = messages.getJSONObject(messages.length() - 1).get("content");
        if (user instanceof JSONArray) return product((JSONArray) user);
        String request = (String) user;
        if (system.contains("{\"segments\":[{")) {
            JSONArray segments = new JSONArray();
            Matcher slot = Pattern.compile("第(\\d+)段：参考主题#(\\d+)｜切入视角：([^（]+)（([^）]+)）").matcher(request);
            while (slot.find()) {
                segments.put(new JSONObject().put("beat", Integer.parseInt(slot.group(2)))
                        .put("topic", slot.group(3)).put("text", spoken(slot.group(3), slot.group(4))));
            }
            return new JSONObject().put("segments", segments);
        }
        if (system.contains("{\"segments\":[\"")) {
            JSONArray segments = new JSONArray();
            for (String[] theme : THEMES) segments.put(spoken(theme[0], theme[1]));
            return new JSONObject().put("segments", segments);
        }
        if (system.contains("{\"beat\":1,\"topic\"")) {
            Matcher beat = Pattern.compile("参考段落#(\\d+)").matcher(request);
            return new JSONObject().put("beat", beat.find() ? Integer.parseInt(beat.group(1)) : 1)
                    .put("topic", "顺接主线").put("text", spoken("刚才那位朋友的问题", "我顺着这个话头再讲一个新的细节"));
        }
        if (system.contains("完整转述文字")) {
            String source = request.split("\n最近直播上下文：")[0];
            return new JSONObject().put("text", OPENERS[counter.incrementAndGet() % OPENERS.length] + "这一段，" + source);
        }
        Matcher question = Pattern.compile("观众问题：(.*)$", Pattern.DOTALL).matcher(request);
        Matcher name = Pattern.compile("\"name\":\"([^\"]*)\"").matcher(request);
        Matcher price = Pattern.compile("\"price\":\"([^\"]*)\"").matcher(request);
        String about = name.find() ? name.group(1) : "这款商品";
        String text = "关于" + (question.find() ? question.group(1).trim() : "这个问题") + "，" + about
                + (price.find() ? "资料里写的价格是" + price.group(1) : "的具体情况请以商品链接为准") + "。";
        return new JSONObject().put("text", text);
    }

    /** One spoken segment: a rotating opener and closer around the topic and its angle. */
    private String spoken(String topic, String angle) {
        int n = counter.incrementAndGet();
        return OPENERS[n % OPENERS.length] + topic + "，" + angle + "。"
                + CLOSERS[n % CLOSERS.length] + "。";
    }

    /** Reads a screenshot's PNG text chunks as the product fields it shows. */
    private static JSONObject product(JSONArray content) throws Exception {
        JSONObject fields = new JSONObject();
        for (int i = 0; i < content.length(); i++) {
            JSONObject part = content.getJSONObject(i);
            if (!"image_url".equals(part.optString("type"))) continue;
            String url = part.getJSONObject("image_url").getString("url");
            byte[] png = Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1));
            for (int at = 8; at + 12 <= png.length; ) {
                int length = ((png[at] & 255) << 24) | ((png[at + 1] & 255) << 16) | ((png[at + 2] & 255) << 8) | (png[at + 3] & 255);
                String type = new String(png, at + 4, 4, StandardCharsets.ISO_8859_1);
                if (type.equals("tEXt")) {
                    String text = new String(png, at + 8, length, StandardCharsets.UTF_8);
                    int zero = text.indexOf('\0');
                    if (zero > 0) fields.put(text.substring(0, zero), text.substring(zero + 1));
                }
                at += 12 + length;
            }
        }
        if (fields.length() == 0) throw new Refusal(400, "截图中没有可识别的商品文字");
        return fields;
    }

    /** The published archive: the release header first, stored, then the manifest. */
    private byte[] release() throws Exception {
        byte[] header = new JSONObject().put("package", "cn.norradex.live").put("versionName", releaseName)
                .put("versionCode", releaseCode).put("notes", "修复与改进").toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("assets/norradex-release.json");
            CRC32 crc = new CRC32();
            crc.update(header);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(header.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(header);
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[64]);
        }
        return bytes.toByteArray();
    }
}
