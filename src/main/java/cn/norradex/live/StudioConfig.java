/*
 * Keeps the studio's whole configuration as one JSON object string in a private SharedPreferences
 * file, and builds greetings, actor picks and answer material from it. Every read parses the
 * stored string afresh and every save rewrites it, both passing through a provider policy that
 * overwrites the text and speech provider keys. init must run before anything saves, because it
 * sets the preferences handle. The migrate methods are one-shot upgrades, each gated by a flag or
 * revision number kept in the same object. The answer helpers rank saved FAQ rows and reply rules
 * against a viewer message and trim them to size budgets.
 */
package cn.norradex.live;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StudioConfig {
    static final String QWEN3_MODEL = "qwen3-tts-flash";
    static final String CLONE_MODEL = "qwen3-tts-vc-2026-01-22";
    static final String BUILTIN_MODEL = "cosyvoice-v2";
    static final String LEGACY_BUILTIN_MODEL = "qwen-audio-3.1-tts-flash";
    static final String LECTURE_VOICE = "longxiaochun_v2";
    static final String INTERACTION_VOICE = "longxiaoxia_v2";
    /**
     * Written by migrateCostDefaults in place of an absent showRewriteMinutes or a stored value of
     * 3.
     */
    static final int DEFAULT_REWRITE_MINUTES = 8;

    /**
     * Null until init runs. read catches the resulting exception and yields a policy-only object,
     * but save, put and every migration dereference it directly and would throw before init.
     */
    private static SharedPreferences prefs;

    static synchronized void init(Context context) {
        // Repeat calls return here, so the cleanup and actor seeding below happen at most once per
        // process. The application context is used so no activity is held by the static field.
        if (prefs != null) return;
        prefs = context.getApplicationContext().getSharedPreferences("studio-config", Context.MODE_PRIVATE);
        JSONObject root = read();
        boolean changed = false;
        // Old "leads" data is dropped here; save also strips it on every write, so it cannot come
        // back.
        if (root.has("leads")) { root.remove("leads"); changed = true; }
        String industry = root.optString("industry");
        // Only the four listed values are kept. Six listed legacy values become "local" and any
        // other non-empty value becomes "ecom", e.g. "tea" → "local", "books" → "ecom". An empty
        // industry is left alone.
        if (!industry.isEmpty()
                && !Arrays.asList("ecom", "local", "lead", "entertainment")
                .contains(industry)) {
            try {
                root.put("industry", Arrays.asList(
                                "food", "tea", "beauty", "hotel", "fitness", "travel")
                        .contains(industry) ? "local" : "ecom");
                changed = true;
            } catch (JSONException ignored) {}
        }
        // Written only when something changed, so a clean config is not rewritten on every start.
        if (changed) save(root);
        // Re-read after the possible save so the check sees the stored state. The default three
        // actors are seeded only when no "actors" key exists, with only the main actor enabled.
        if (!read().has("actors")) {
            try {
                JSONArray actors = new JSONArray()
                        .put(new JSONObject()
                                .put("id", "main")
                                .put("name", "讲解主播")
                                .put("role", "专业讲解")
                                .put("voice", LECTURE_VOICE)
                                .put("enabled", true))
                        .put(new JSONObject()
                                .put("id", "assistant")
                                .put("name", "互动助播")
                                .put("role", "亲和互动")
                                .put("voice", INTERACTION_VOICE)
                                .put("enabled", false))
                        .put(new JSONObject()
                                .put("id", "support")
                                .put("name", "客服主播")
                                .put("role", "售后客服")
                                .put("voice", "longshu_v2")
                                .put("enabled", false));
                // put does its own read-modify-save, and any failure is swallowed so init never
                // fails because of seeding.
                put("actors", actors);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Runs once per install. Only an absent value or the value 3 becomes DEFAULT_REWRITE_MINUTES,
     * and any other user value survives. Setting the flag in the same save means a JSON failure
     * leaves nothing half-written and the migration is retried on the next call.
     */
    static synchronized void migrateCostDefaults() {
        JSONObject root = read();
        if (root.optBoolean("costDefaultsMigrated")) return;
        try {
            if (!root.has("showRewriteMinutes") || root.optInt("showRewriteMinutes") == 3) {
                root.put("showRewriteMinutes", DEFAULT_REWRITE_MINUTES);
            }
            root.put("costDefaultsMigrated", true);
            save(root);
        } catch (JSONException exception) {
            throw new IllegalStateException("播报配置升级失败", exception);
        }
    }

    /**
     * Resets every actor to a built-in voice except actors on CLONE_MODEL or whose voice equals
     * the stored clonedVoice. The actor with id "assistant" gets INTERACTION_VOICE and all others
     * get LECTURE_VOICE. The root default model and voice are reset unless the root model is
     * CLONE_MODEL.
     */
    static synchronized void migrateCloudVoices() {
        JSONObject root = read();
        if (root.optBoolean("cloudVoicesMigrated")) return;
        JSONArray actors = root.optJSONArray("actors");
        try {
            if (actors != null) {
                for (int index = 0; index < actors.length(); index++) {
                    JSONObject actor = actors.optJSONObject(index);
                    // The isEmpty guard stops an empty clonedVoice from matching, and so
                    // protecting, actors that also have no voice.
                    if (actor == null
                            || CLONE_MODEL.equals(actor.optString("model"))
                            || (!root.optString("clonedVoice").isEmpty()
                            && root.optString("clonedVoice").equals(actor.optString("voice")))) {
                        continue;
                    }
                    actor.put("voice", "assistant".equals(actor.optString("id"))
                            ? INTERACTION_VOICE : LECTURE_VOICE);
                    actor.put("model", BUILTIN_MODEL);
                }
            }
            if (!CLONE_MODEL.equals(root.optString("ttsModel"))) {
                root.put("ttsModel", BUILTIN_MODEL).put("defaultVoice", LECTURE_VOICE);
            }
            root.put("cloudVoicesMigrated", true);
            save(root);
        } catch (JSONException exception) {
            throw new IllegalStateException("普通话音色配置升级失败", exception);
        }
    }

    /**
     * Narrower than migrateCloudVoices: an actor is reset only when its voice is empty, ends with
     * "_v3.1", or its model is LEGACY_BUILTIN_MODEL. Clone actors are still skipped. The "support"
     * actor now gets its own voice instead of the lecture voice.
     */
    static synchronized void migrateCloudVoicesV2() {
        JSONObject root = read();
        if (root.optBoolean("cloudVoicesV2Migrated")) return;
        JSONArray actors = root.optJSONArray("actors");
        String clonedVoice = root.optString("clonedVoice", "");
        try {
            if (actors != null) {
                for (int index = 0; index < actors.length(); index++) {
                    JSONObject actor = actors.optJSONObject(index);
                    if (actor == null) continue;
                    String model = actor.optString("model");
                    String voice = actor.optString("voice");
                    String id = actor.optString("id");
                    // Skips clone actors, the cloned voice, and any actor matching none of the
                    // three legacy conditions. Example: voice "longxiaochun_v2" on BUILTIN_MODEL
                    // is skipped, while voice "x_v3.1" on any non-clone model is reset.
                    if (CLONE_MODEL.equals(model)
                            || (!clonedVoice.isEmpty() && clonedVoice.equals(voice))
                            || !(voice.isEmpty() || voice.endsWith("_v3.1")
                            || LEGACY_BUILTIN_MODEL.equals(model))) continue;
                    actor.put("voice", "assistant".equals(id) ? INTERACTION_VOICE
                            : "support".equals(id) ? "longshu_v2" : LECTURE_VOICE);
                    actor.put("model", BUILTIN_MODEL);
                }
            }
            String voice = root.optString("defaultVoice");
            String model = root.optString("ttsModel");
            // The same legacy test as the per-actor loop, applied to the root default model and
            // voice.
            if (!CLONE_MODEL.equals(model)
                    && (voice.isEmpty() || voice.endsWith("_v3.1")
                    || LEGACY_BUILTIN_MODEL.equals(model))) {
                root.put("ttsModel", BUILTIN_MODEL).put("defaultVoice", LECTURE_VOICE);
            }
            root.put("cloudVoicesV2Migrated", true);
            save(root);
        } catch (JSONException exception) {
            throw new IllegalStateException("自然音色配置升级失败", exception);
        }
    }

    /**
     * A one-shot reset to the revision-119 layout. It forces several switches on, zeroes the time
     * limits, and rebuilds "actors" as exactly two entries with ids "main" and "assistant".
     * Everything is saved in a single call at the end, so a JSONException leaves the stored config
     * untouched.
     */
    static synchronized void migrate119() {
        JSONObject root = read();
        if (root.optInt("uiRevision") >= 119) return;
        try {
            root.put("mode", "auto")
                    .put("autoLecture", true)
                    .put("cloudAnswers", true)
                    .put("readName", true);
            root.put("autoStopMinutes", 0)
                    .put("maxMinutes", 0)
                    .put("showVoiceMinutes", 0)
                    .put("showQuickFaq", true);
            String oldMode = root.optString("showMode");
            // Old "script", "solo" and "duet" modes map to "script". Anything else, including an
            // empty value, maps to "agent".
            root.put("showMode", oldMode.equals("script") || oldMode.equals("solo")
                    || oldMode.equals("duet") ? "script" : "agent");
            JSONArray oldActors = root.optJSONArray("actors");
            JSONArray actors = new JSONArray();
            // Ids already copied into a role, so one old actor cannot fill both main and
            // assistant.
            Set<String> used = new HashSet<>();
            String[] roles = {"main", "assistant"};
            for (String role : roles) {
                // With no mainActor/assistantActor stored, the stored id defaults to the role
                // name, so both passes then look for the same id.
                String storedId = root.optString(role.equals("main") ? "mainActor" : "assistantActor", role);
                JSONObject actor = null;
                if (oldActors != null) {
                    // First look for the stored actor id, then fall back to the role id.
                    for (int pass = 0; pass < 2 && actor == null; pass++) {
                        for (int index = 0; index < oldActors.length(); index++) {
                            JSONObject candidate = oldActors.optJSONObject(index);
                            if (candidate == null || used.contains(candidate.optString("id"))) continue;
                            String candidateId = candidate.optString("id");
                            boolean matches = pass == 0 ? candidateId.equals(storedId) : candidateId.equals(role);
                            if (matches) {
                                // Copied through a string round trip so later edits and removals
                                // don't touch the old array's entry.
                                actor = new JSONObject(candidate.toString());
                                used.add(candidateId);
                                break;
                            }
                        }
                    }
                }
                // When neither pass finds an actor, a fresh one is built with the role's default
                // name and voice.
                if (actor == null) actor = new JSONObject()
                        .put("name", role.equals("main") ? "讲解主播" : "互动主播")
                        .put("voice", role.equals("main") ? LECTURE_VOICE : INTERACTION_VOICE);
                // The id is forced to the role name whatever the old id was, so the
                // mainActor/assistantActor values written below always resolve to these two
                // entries. Both are enabled.
                actor.put("id", role)
                        .put("enabled", true)
                        .put("role", role.equals("main") ? "专业讲解" : "亲和互动");
                actor.remove("topics");
                actors.put(actor);
            }
            root.put("actors", actors)
                    .put("mainActor", "main")
                    .put("assistantActor", "assistant")
                    .put("soloHost", false)
                    .put("replyEnabled", true);
            // oldMode was captured before showMode was overwritten, so the pre-migration mode
            // decides this.
            if (oldMode.equals("natural") || oldMode.equals("duet")) {
                root.put("assistantEnabled", true);
            }
            String[] removedTemplates = {
                    "likeTemplate", "giftTemplate", "followTemplate",
                    "showOpening", "showTransition", "promotionScript"
            };
            for (String key : removedTemplates) root.remove(key);
            root.put("showProgram", true)
                    .put("programLecture", true);
            String[] optionalBlocks = {
                    "Opening", "Promotion", "Price", "OrderNudge", "Purchase",
                    "Shop", "Shipping", "Follow", "Transition"
            };
            // Writes keys such as "programOpening" and "programShipping", all false, leaving only
            // the program lecture on.
            for (String suffix : optionalBlocks) root.put("program" + suffix, false);
            root.put("uiRevision", 119);
            save(root);
        } catch (JSONException exception) {
            throw new IllegalStateException("配置升级失败", exception);
        }
    }

    /**
     * Sets the reply gap to 3 only when it is absent or still 8. Any other user value is kept.
     */
    static synchronized void migrate1112() {
        JSONObject root = read();
        if (root.optInt("runtimeRevision") >= 1112) return;
        try {
            root.put("textProvider", "aliyun")
                    .put("cloudAnswers", true)
                    .put("interrupt", true);
            if (!root.has("replyGap") || root.optInt("replyGap") == 8) root.put("replyGap", 3);
            root.put("runtimeRevision", 1112);
            save(root);
        } catch (JSONException exception) {
            throw new IllegalStateException("互动配置升级失败", exception);
        }
    }

    /**
     * Turns replies back on once, even if they were disabled after migrate119 ran.
     */
    static synchronized void migrate1113() {
        JSONObject root = read();
        if (root.optInt("interactionRevision") >= 1113) return;
        try {
            root.put("replyEnabled", true).put("interactionRevision", 1113);
            save(root);
        } catch (JSONException exception) {
            throw new IllegalStateException("公屏回答配置升级失败", exception);
        }
    }

    /**
     * A shared picker that welcome and template hand a newline-joined list of templates to.
     */
    private static final WelcomeLines welcomeLines = new WelcomeLines();
    /**
     * The name returned by the previous audienceName call. The class lock guards it.
     */
    private static String lastAudience = "";

    /**
     * Splits the configured names on line breaks, "|", "、" and ASCII or full-width commas, then
     * trims and dedupes them. With more than one name, the previous pick is removed before
     * choosing at random, so the same name never comes twice in a row. Example: "A|B|A" after
     * returning "A" returns "B". Blank input returns the default.
     */
    static synchronized String audienceName() {
        String[] parts = str("audienceName", "朋友们").split("[\\r\\n|、,，]+");
        ArrayList<String> names = new ArrayList<>();
        for (String part : parts) {
            String name = part.trim();
            if (!name.isEmpty() && !names.contains(name)) names.add(name);
        }
        if (names.isEmpty()) return "朋友们";
        ArrayList<String> choices = new ArrayList<>(names);
        if (choices.size() > 1) choices.remove(lastAudience);
        lastAudience = choices.get(ThreadLocalRandom.current().nextInt(choices.size()));
        return lastAudience;
    }

    /**
     * Mutates and returns the same object. It runs on every read and save, so these four keys
     * always have these values whatever was stored or passed to put.
     */
    private static JSONObject applyProviderPolicy(JSONObject root) {
        try {
            return root.put("textProvider", "deepseek")
                    .put("speechProvider", "aliyun")
                    .put("localSpeechAllowed", false)
                    .put("speechFailure", "skip");
        } catch (JSONException exception) {
            throw new IllegalStateException("无法设置模型与语音服务", exception);
        }
    }

    /**
     * Each call returns a new object, so callers may edit it freely, and changes persist only
     * through save. A missing or unparsable string yields an empty object.
     */
    static synchronized JSONObject read() {
        JSONObject root;
        try { root = new JSONObject(prefs.getString("config", "{}")); }
        catch (Exception ignored) { root = new JSONObject(); }
        return applyProviderPolicy(root);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following read already sees the change.
     */
    static synchronized void save(JSONObject root) {
        root.remove("leads");
        prefs.edit().putString("config", applyProviderPolicy(root).toString()).apply();
    }

    /**
     * str, num and yes each parse the full config, so callers reading many keys pay one parse per
     * key.
     */
    static String str(String key, String fallback) { return read().optString(key, fallback); }

    static int num(String key, int fallback) { return read().optInt(key, fallback); }

    static boolean yes(String key, boolean fallback) { return read().optBoolean(key, fallback); }

    /**
     * The whole read-modify-save runs under the class lock, so concurrent puts cannot lose each
     * other's keys. A JSONException, e.g. from a non-finite double, becomes an
     * IllegalArgumentException without a cause.
     */
    static synchronized void put(String key, Object value) {
        try {
            JSONObject root = read();
            root.put(key, value);
            save(root);
        } catch (JSONException exception) {
            throw new IllegalArgumentException("配置保存失败");
        }
    }

    /**
     * Never null. A missing or non-array value gives a new empty array that is not stored.
     */
    static JSONArray array(String key) {
        JSONArray array = read().optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    /**
     * Renders each template from welcomeTemplate (split on line breaks or "|") and keeps those
     * whose rendered text survives allowed, i.e. comes back non-empty. The kept raw templates are
     * joined with newlines for welcomeLines to choose one. If none survive, the filtered default
     * greeting is returned, which may itself be empty.
     */
    static String welcome(String nick, UnaryOperator<String> allowed) {
        JSONObject root = read();
        String fallback = allowed.apply(RulesEngine.render(
                "欢迎{昵称}来到直播间，有问题可以在公屏留言。", nick, "", root));
        StringBuilder usable = new StringBuilder();
        for (String template : root.optString("welcomeTemplate").split("[\\r\\n|]+")) {
            if (template.trim().isEmpty()) continue;
            if (!allowed.apply(RulesEngine.render(template, nick, "", root)).isEmpty()) {
                if (usable.length() > 0) usable.append('\n');
                usable.append(template.trim());
            }
        }
        if (usable.length() == 0) return fallback;
        String template = welcomeLines.choose(usable.toString(), "");
        // The chosen template is rendered afresh and passed through allowed again before
        // returning.
        return allowed.apply(RulesEngine.render(template, nick, "", root));
    }

    /**
     * Reads "<name>Template", e.g. "giftTemplate", falling back to a built-in line for the four
     * known names and to an empty string for any other name. Welcome text goes through
     * welcomeLines, and a blank result falls back to the default before rendering with the
     * nickname and detail.
     */
    static String template(String name, String nick, String detail) {
        String defaultValue;
        if (name.equals("welcome")) defaultValue = "欢迎{昵称}来到直播间，有问题可以在公屏留言。";
        else if (name.equals("gift")) defaultValue = "谢谢{昵称}送来的{礼物}，感谢支持。";
        else if (name.equals("like")) defaultValue = "谢谢{昵称}的点赞支持。";
        else if (name.equals("follow")) defaultValue= "谢谢{昵称}的关注，欢迎常来。";
        else defaultValue = "";
        String value = str(name + "Template", defaultValue);
        if (name.equals("welcome")) value = welcomeLines.choose(value, defaultValue);
        if (value.trim().isEmpty()) value = defaultValue;
        return RulesEngine.render(value, nick, detail, read());
    }

    static boolean localSpeech() { return str("speechProvider", "aliyun").equals("system"); }

    static boolean offlineSpeech() { return str("speechProvider", "aliyun").equals("offline"); }

    /**
     * An explicit "mix" value in the given preferences always wins. Without it, mixing defaults to
     * on only outside a show session while showMode is "agent".
     */
    static boolean mixPlayback(SharedPreferences stored, boolean showSession) {
        return stored.getBoolean("mix", !showSession
                && str("showMode", "agent").equals("agent"));
    }

    static boolean localSpeechAllowed() { return false; }

    static boolean cloudAnswers() { return yes("cloudAnswers", true); }

    static void requireLocalSpeech() {
        throw new IllegalArgumentException("本版本统一使用阿里云语音");
    }

    /**
     * The trailing "|" lets blocked() append the user's list without adding a separator.
     */
    static final String BASE_BLOCKED = "加微信|加我微信|私下转账|刷单返现|保证赚钱|稳赚不赔|百分百有效|"
            + "包治百病|保证治愈|全网最低价|国家级最高级|色情交易|代开发票|辱骂主播|傻逼|操你妈|滚你妈|身份证号|";

    static String blocked() { return BASE_BLOCKED + str("blocked", ""); }

    /**
     * Filters twice: first against the platform's word list with the extra flag set, then after
     * PlatformSpeech.replace against the caller's list plus the replaced platform list.
     */
    static String speechFilter(String text, String otherBlocked) {
        String platformBlocked = PlatformSpeech.otherBlockedWords(otherBlocked);
        String filtered = RulesEngine.filter(text, platformBlocked, true);
        return RulesEngine.filter(PlatformSpeech.replace(filtered),
                otherBlocked + "|" + PlatformSpeech.replace(platformBlocked));
    }

    static String filter(String text) { return RulesEngine.filter(text, blocked()); }

    /**
     * Returns the selected product's JSON when it is on sale, or a fixed withdrawal notice when it
     * is off sale. The workstation facts text is returned only when no product has the selected
     * id.
     */
    static String facts(Context context) {
        String facts = context.getSharedPreferences("workstation", Context.MODE_PRIVATE)
                .getString("facts", "");
        String selected = str("selectedProduct", "");
        JSONArray products = array("products");
        for (int index = 0; index < products.length(); index++) {
            JSONObject product = products.optJSONObject(index);
            if (product == null || !selected.equals(product.optString("id"))) continue;
            return product.optBoolean("onSale", true) ? product.toString()
                    : "当前商品已下架，不可推荐、报价或促销。";
        }
        return facts;
    }

    /**
     * Disabled actors are skipped even when selected. The main lookup returns the selected actor,
     * else the one with id "main", else the first enabled actor, else an empty object. An
     * assistant lookup with no enabled selected assistant falls back to the main lookup.
     */
    static JSONObject actor(boolean assistant, int seq) {
        JSONArray actors = array("actors");
        ArrayList<JSONObject> usable = new ArrayList<>();
        String selected = str(assistant ? "assistantActor" : "mainActor", "");
        for (int index = 0; index < actors.length(); index++) {
            JSONObject actor = actors.optJSONObject(index);
            if (actor == null || !actor.optBoolean("enabled", true)) continue;
            if (selected.equals(actor.optString("id"))) return actor;
            usable.add(actor);
        }
        // The recursion is only one level deep because the recursive call passes false.
        if (assistant) return actor(false, seq);
        if (usable.isEmpty()) return new JSONObject();
        for (JSONObject actor : usable) {
            if ("main".equals(actor.optString("id"))) return actor;
        }
        return usable.get(0);
    }

    /**
     * Unlike replyProduct, this also returns off-sale products, which answerFacts relies on to
     * tell a withdrawn product from a missing one.
     */
    static JSONObject productById(String id) {
        if (id == null || id.isEmpty()) return null;
        JSONArray products = array("products");
        for (int index = 0; index < products.length(); index++) {
            JSONObject product = products.optJSONObject(index);
            if (product != null && id.equals(product.optString("id"))) return product;
        }
        return null;
    }

    /**
     * Considers only on-sale products. With a selection, it returns that product or null when it
     * is off sale or missing. With no selection, it returns the one on-sale product only when it
     * is the only one: one on-sale product gives it, two give null.
     */
    static JSONObject replyProduct(JSONObject root) {
        JSONArray products = root.optJSONArray("products");
        String selected = root.optString("selectedProduct");
        JSONObject onlyOnSale = null;
        for (int index = 0; products != null && index < products.length(); index++) {
            JSONObject product = products.optJSONObject(index);
            if (product == null || !product.optBoolean("onSale", true)) continue;
            if (!selected.isEmpty()) {
                if (selected.equals(product.optString("id"))) return product;
            } else if (onlyOnSale != null) {
                return null;
            } else {
                onlyOnSale = product;
            }
        }
        return onlyOnSale;
    }

    static String answerFacts(Context context) {
        return answerFacts(context, "");
    }

    /**
     * Adds the longest prefix of the trimmed text whose addition keeps target's serialized length
     * within budget, so budget caps the whole object, not this field. If even an empty prefix does
     * not fit, nothing is added.
     */
    private static void answerText(JSONObject target, String name, String raw, int budget)
            throws JSONException {
        if (raw == null || raw.trim().isEmpty()) return;
        String text = raw.trim();
        // The predicted size after adding: the current text, the quoted key, a colon, and a comma
        // when target already has keys. Example: empty {} is 2, plus "q" quoted (3) and a colon =
        // 6, plus "abc" quoted (5) = 11, which matches {"q":"abc"}.
        int base = target.toString().length() + JSONObject.quote(name).length() + 1
                + (target.length() == 0 ? 0 : 1);
        int low = 0;
        int high = text.length();
        // Binary search for the longest prefix that keeps the object within budget.
        while (low < high) {
            // Rounding up ensures progress when high = low + 1, so the loop always ends.
            int candidate = (low + high + 1) / 2;
            String value = RulesEngine.limit(text, candidate);
            int size = base + JSONObject.quote(value).length();
            if (size <= budget) low = candidate; else high = candidate - 1;
        }
        String value = RulesEngine.limit(text, low);
        if (!value.isEmpty()) target.put(name, value);
    }

    /**
     * Keeps enabled rows of type "reply". When a message is given, they are ranked by relevance,
     * counting question matches three times as much as answer matches. List.sort is stable, so
     * ties keep saved order. Rows whose compacted form would push the array past budget are
     * skipped, but later smaller rows may still fit.
     */
    private static JSONArray answerRows(JSONArray source, String question, String answer,
                                        JSONObject root, String namedBlocked, int budget,
                                        String message) throws JSONException {
        JSONArray rows = new JSONArray();
        ArrayList<JSONObject> candidates = new ArrayList<>();
        for (int index = 0; source != null && index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item != null && item.optBoolean("enabled", true)
                    && item.optString("type", "reply").equals("reply")) candidates.add(item);
        }
        if (message != null && !message.trim().isEmpty()) {
            String viewerMessage = answerNormalize(message);
            Map<JSONObject, Integer> scores = new HashMap<>();
            for (JSONObject item : candidates) {
                scores.put(item, answerRelevance(viewerMessage, item.optString(question))
                        * 3 + answerRelevance(viewerMessage, item.optString(answer)));
            }
            candidates.sort((first, second) ->
                    Integer.compare(scores.get(second), scores.get(first)));
        }
        for (JSONObject item : candidates) {
            String questionText = item.optString(question).trim();
            String value = speechFilter(RulesEngine.render(item.optString(answer), "", "", root),
                    namedBlocked);
            if (questionText.isEmpty() || value.isEmpty()) continue;
            JSONObject compact = new JSONObject();
            // Each row's question is capped at 250 and its answer at 1200 serialized characters,
            // measured on the compact object as it grows.
            answerText(compact, "q", questionText, 250);
            answerText(compact, "a", value, 1200);
            // The array's current text plus the new row plus a comma when the array is not empty.
            int projected = rows.toString().length() + compact.toString().length()
                    + (rows.length() == 0 ? 0 : 1);
            if (!compact.has("q") || !compact.has("a") || projected > budget) continue;
            rows.put(compact);
        }
        return rows;
    }

    private static final Pattern ANSWER_PUNCTUATION =
            Pattern.compile("[\\p{P}\\p{Z}\\s]+");

    /**
     * Lowercases and strips punctuation, separator and whitespace characters so matching ignores
     * formatting.
     */
    private static String answerNormalize(String value) {
        return ANSWER_PUNCTUATION.matcher(value.toLowerCase(Locale.ROOT)).replaceAll("");
    }

    /**
     * Scores 1000 for an exact match or 100 when the saved text contains the whole message, plus 1
     * for each distinct two-character pair of the message found in the saved text. Example: "多少钱"
     * against "这个多少钱" gives 100 + 2 = 102. A one-character message can only score the exact or
     * substring points.
     */
    private static int answerRelevance(String message, String saved) {
        String question = answerNormalize(saved);
        if (message.isEmpty() || question.isEmpty()) return 0;
        int score = message.equals(question) ? 1000 : question.contains(message) ? 100 : 0;
        Set<String> pairs = new HashSet<>();
        for (int index = 0; index + 1 < message.length(); index++) {
            String pair = message.substring(index, index + 2);
            if (pairs.add(pair) && question.contains(pair)) score++;
        }
        return score;
    }

    /**
     * Builds the JSON context for cloud answers: the reply product's fields and FAQ, or a status
     * line when the selection is unusable; then industry-specific shop fields, shared FAQ and
     * reply rules. When nothing is selected and no single product qualifies, it adds the
     * workstation facts and script. Returns an empty string when nothing was added.
     */
    static String answerFacts(Context context, String message) {
        JSONObject root = read();
        JSONObject product = replyProduct(root);
        String selectedId = root.optString("selectedProduct");
        boolean legacyFacts = selectedId.isEmpty() && product == null;
        try {
            JSONObject facts = new JSONObject();
            String productBlocked = blocked() + "|"
                    + (product == null ? "" : product.optString("blocked"));
            if (product != null) {
                JSONObject productFacts = new JSONObject()
                        .put("onSale", true)
                        .put("exactStock", product.optBoolean("exactStock", false));
                for (String name : new String[]{"id", "name", "price", "originalPrice",
                        "linkNumber", "category", "blocked", "stock", "promotion",
                        "sellingPoints", "specifications", "material", "appearance",
                        "audience", "colors", "sizes", "details"}) {
                    // The 4500 cap applies to productFacts as a whole, so fields listed later get
                    // whatever room earlier fields left.
                    answerText(productFacts, name, product.optString(name), 4500);
                }
                if (root.optBoolean("showQuickFaq", true)) {
                    JSONArray faq = answerRows(product.optJSONArray("faq"), "q", "a", root,
                            productBlocked, 1000, message);
                    if (faq.length() > 0) productFacts.put("faq", faq);
                }
                facts.put("product", productFacts);
            } else if (!selectedId.isEmpty()) {
                JSONObject missing = productById(selectedId);
                facts.put("productStatus", missing != null
                        && !missing.optBoolean("onSale", true)
                        ? "当前商品已下架，不可推荐、报价或促销。"
                        : "当前商品资料不可用，不可推荐、报价或促销。");
            }

            JSONObject shop = new JSONObject();
            // A missing industry counts as "ecom". The lists below add the fields that apply to
            // each industry.
            String industry = root.optString("industry", "ecom");
            ArrayList<String> shopNames = new ArrayList<>();
            if (industry.equals("entertainment")) {
                shopNames.addAll(Arrays.asList("liveTheme", "liveIntro"));
            } else {
                shopNames.addAll(Arrays.asList(
                        "shopName", "shopInfo", "purchase_guide", "payment_methods", "promotion"));
            }
            if (industry.equals("ecom")) {
                shopNames.addAll(Arrays.asList("shipFrom", "deliveryArea", "delivery_time",
                        "after_sales", "returnPolicy"));
            }
            if (industry.equals("local")) {
                shopNames.addAll(Arrays.asList("serviceCity", "storeAddress", "businessHours",
                        "reservationRule", "redemptionRule", "after_sales"));
            }
            if (industry.equals("lead")) shopNames.addAll(Arrays.asList("serviceCity", "leadFollowup"));
            if (industry.equals("lead") && root.optBoolean("windmillMounted", false)) {
                shopNames.add("windmillPurpose");
            }
            // All shop fields share one 1800-character cap for the shop object.
            for (String name : shopNames) answerText(shop, name, root.optString(name), 1800);
            if (shop.length() > 0) facts.put("shop", shop);

            if (root.optBoolean("showQuickFaq", true)) {
                JSONArray faq = answerRows(root.optJSONArray("faq"), "q", "a", root,
                        productBlocked, 2100, message);
                if (faq.length() > 0) facts.put("faq", faq);
            }
            JSONArray rules = answerRows(root.optJSONArray("rules"), "keywords", "answer",
                    root, productBlocked, 2100, message);
            if (rules.length() > 0) facts.put("replyRules", rules);
            if (legacyFacts) {
                JSONArray products = root.optJSONArray("products");
                if (products == null || products.length() == 0) {
                    // Added only when no products exist. The budget lets it add at most about 4000
                    // characters beyond the current facts and never lets the object pass 10000.
                    answerText(facts, "legacyFacts", context.getSharedPreferences("workstation",
                            Context.MODE_PRIVATE).getString("facts", ""),
                            Math.min(10_000, facts.toString().length() + 4000));
                }
                // The script may fill the facts object up to 12000 characters in total.
                answerText(facts, "script", context.getSharedPreferences("workstation",
                        Context.MODE_PRIVATE).getString("script", ""), 12_000);
            }
            return facts.length() == 0 ? "" : facts.toString();
        } catch (JSONException exception) {
            throw new IllegalStateException("回答资料读取失败", exception);
        }
    }

    /**
     * Returns an empty string when an enabled non-reply rule matches, which suppresses the answer.
     * Otherwise it tries reply rules, then the product FAQ (or the workstation facts FAQ when no
     * product qualifies), then the shared FAQ, then a price answer, and filters the first hit. If
     * that yields nothing, it tries a platform reply. The result may be null.
     */
    static String answerLocally(Context context, String message) {
        JSONObject root = read();
        JSONArray rules = root.optJSONArray("rules");
        if (rules != null) {
            for (int index = 0; index < rules.length(); index++) {
                JSONObject rule = rules.optJSONObject(index);
                if (rule != null && rule.optBoolean("enabled", true)
                        && !rule.optString("type", "reply").equals("reply")
                        && RulesEngine.matches(message, rule.optString("keywords", ""))) return "";
            }
        }
        String reply = matchReply(message, rules, "keywords", "answer");
        JSONObject product = replyProduct(root);
        if (reply == null && root.optBoolean("showQuickFaq", true)) {
            if (product != null) {
                reply = matchReply(message, product.optJSONArray("faq"), "q", "a");
            } else try {
                String facts = context.getSharedPreferences("workstation", Context.MODE_PRIVATE)
                        .getString("facts", "");
                reply = matchReply(message, new JSONObject(facts).optJSONArray("faq"), "q", "a");
            } catch (JSONException ignored) {}
        }
        if (reply == null && root.optBoolean("showQuickFaq", true)) {
            reply = matchReply(message, root.optJSONArray("faq"), "q", "a");
        }
        if (reply == null && product != null && ReplyMatch.asksPrice(message)) {
            String price = product.optString("price").trim();
            if (!price.isEmpty()) {
                // A purely numeric price gets the currency suffix and any other text is used as
                // is. Example: "99" gives "这款直播价是99元。", while "99元起" gets no second suffix.
                reply = "这款直播价是" + price + (price.matches("[0-9]+(?:[.][0-9]+)?") ? "元" : "") + "。";
            }
        }
        String productBlocked = blocked() + "|"
                + (product == null ? "" : product.optString("blocked"));
        String filtered = reply == null ? null : speechFilter(RulesEngine.render(reply, "", "",
                root), productBlocked);
        if (filtered != null && !filtered.isEmpty()) {
            return filtered;
        }
        String platform = RulesEngine.platformReply(message);
        if (platform != null) {
            return speechFilter(platform, productBlocked);
        }
        // Here the result is null when nothing matched, or empty when filtering removed the whole
        // reply.
        return filtered;
    }

    /**
     * Returns the answer of the enabled reply row with the highest ReplyMatch.score. Only scores
     * above zero count, and on a tie the earlier row wins because the comparison is strict.
     */
    private static String matchReply(String message, JSONArray rules,
                                     String questionKey, String answerKey) {
        if (rules == null) return null;
        String answer = null;
        int best = 0;
        for (int index = 0; index < rules.length(); index++) {
            JSONObject rule = rules.optJSONObject(index);
            if (rule == null || !rule.optBoolean("enabled", true)
                    || !rule.optString("type", "reply").equals("reply")) continue;
            String value = rule.optString(answerKey).trim();
            if (value.isEmpty()) continue;
            int score = ReplyMatch.score(message, rule.optString(questionKey));
            if (score > best) { best = score; answer = value; }
        }
        return answer;
    }
}
