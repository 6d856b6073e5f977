/*
 * Caches generated lecture segments in private SharedPreferences, keyed by a hash of the signed-in
 * phone, the product id and the mode. Each entry is stamped with a hash of every input that shapes
 * the text. read returns the cache only while that stamp matches, and prepare regenerates the
 * segments through AgentLecture and overwrites the slot.
 */
package cn.norradex.live;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates prepared lecture segments and caches them per account, product
 * and revision of the inputs.
 */
final class PreparedLecture {
  private final SharedPreferences store;
  private final JSONObject config;
  private final String source;
  private final String facts;
  private final String blocked;
  private final String slot;
  private final String revision;

  PreparedLecture(Context context, JSONObject config, JSONObject product,
      String source) throws Exception {
    store = context.getSharedPreferences("prepared-lectures", Context.MODE_PRIVATE);
    this.config = config;
    this.source = source;
    // ProductLecture.script throws for products marked as not on sale, so construction fails
    // before anything is cached.
    this.facts = product == null ? "" : ProductLecture.script(product);
    this.blocked = StudioConfig.blocked();
    String phone = AccountLink.snapshot().optString("phone");
    // Without a signed-in phone the slot is empty: read returns nothing and prepare refuses.
    if (!AccountLink.signedIn() || phone.isEmpty()) slot = "";
    else {
      String scope = phone + "\n" + (product == null ? "" : product.optString("id"))
          + "\n" + (product != null && source.equals(this.facts) ? "product" : "main");
      slot = digest(scope);
    }
    // Changing the source, facts, blocked words, policy or audience name changes the revision and
    // invalidates the stored entry.
    revision = digest(new JSONArray()
        .put(source).put(this.facts).put(blocked)
        .put(config.optString("policy"))
        .put(config.optString("audienceName")).toString());
  }

  JSONArray read() {
    if (slot.isEmpty()) return new JSONArray();
    try {
      JSONObject stored = new JSONObject(store.getString(slot, "{}"));
      // Missing, stale and unparsable entries all read as an empty array.
      return revision.equals(stored.optString("revision"))
          ? stored.getJSONArray("segments") : new JSONArray();
    } catch (JSONException ignored) {
      return new JSONArray();
    }
  }

  JSONArray prepare() throws Exception {
    if (slot.isEmpty()) throw new IllegalArgumentException("请先登录星桥账号");
    List<String> slices = new ArrayList<>();
    for (String slice : PlaybackService.agentSources(source)) {
      // Slices that become empty after blocked words are filtered out are dropped.
      String spoken = StudioConfig.speechFilter(slice, blocked);
      if (!spoken.isEmpty()) slices.add(spoken);
    }
    if (slices.isEmpty()) {
      throw new IllegalArgumentException("请先填写主线稿或选中有资料的商品");
    }
    JSONArray segments =
        new AgentLecture(slices, source, facts, config, blocked).generatePrepared();
    if (segments.length() == 0) {
      throw new IllegalArgumentException("这次没有合格备稿，请补充可核实的商品资料");
    }
    JSONObject saved = new JSONObject().put("revision", revision).put("segments", segments);
    // apply() writes asynchronously, so the segments are returned without waiting for the write to
    // finish.
    store.edit().putString(slot, saved.toString()).apply();
    return segments;
  }

  /**
   * Returns the SHA-256 as 64 lowercase hex characters, two per byte.
   */
  private static String digest(String value) throws Exception {
    byte[] bytes = MessageDigest.getInstance("SHA-256")
        .digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder text = new StringBuilder(64);
    for (byte item : bytes) {
      text.append(Character.forDigit((item & 0xff) >>> 4, 16))
          .append(Character.forDigit(item & 0x0f, 16));
    }
    return text.toString();
  }
}
