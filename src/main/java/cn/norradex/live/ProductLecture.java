/*
 * Turns a product record into spoken lecture lines: a name introduction, an optional price line,
 * then cleaned clauses from the descriptive fields in a fixed order. details splits and filters
 * each field's text, and script collects the results without repeats.
 */
package cn.norradex.live;

import java.util.LinkedHashSet;

import org.json.JSONObject;

/** Product-lecture text builders. */
final class ProductLecture {
  /** Splits text into clauses, dropping those that say a detail is unknown. */
  static String details(String value) {
    StringBuilder clean = new StringBuilder();
    // The lookbehind splits after each full-width or ASCII clause mark while keeping the mark on
    // its clause; runs of line breaks split too and are discarded.
    for (String line : value.split("(?<=[。；;])|[\\r\\n]+")) {
      String part = line.trim();
      if (part.isEmpty() || part.matches(
          "^(?:未看清|看不清|截图(?:中)?未显示|无法确认|未提供).*$")) continue;
      if (clean.length() > 0) clean.append('\n');
      clean.append(part);
    }
    return clean.toString();
  }

  static String script(JSONObject item) {
    // A product without an onSale field is treated as on sale.
    if (!item.optBoolean("onSale", true)) {
      throw new IllegalArgumentException("请先核对商品资料并在星桥内上架，再开始讲解");
    }
    String name = item.optString("spokenName").trim();
    if (name.isEmpty()) name = item.optString("name").trim();
    if (name.isEmpty()) throw new IllegalArgumentException("请先填写商品名称");
    // LinkedHashSet keeps first occurrences in insertion order, so a clause repeated across fields
    // is spoken once.
    LinkedHashSet<String> parts = new LinkedHashSet<>();
    parts.add("接下来给大家介绍" + name + "。");
    String price = item.optString("price").trim();
    if (!price.isEmpty()) {
      parts.add("这款直播价是" + price
          + (price.matches("[0-9]+(?:[.][0-9]+)?") ? "元" : "") + "。");
    }
    String[] fields = {
        "sellingPoints", "details", "specifications", "appearance", "material",
        "audience", "promotion" };
    for (String field : fields) {
      for (String line : details(item.optString(field)).split("\\n")) {
        if (!line.isEmpty()) parts.add(line);
      }
    }
    return String.join("\n", parts);
  }
}
