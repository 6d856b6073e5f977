/*
 * Drives the StudioActivity settings pages through Robolectric. It checks that the pages open
 * under the app theme with their titles, and that saving checks value ranges while back offers
 * save or discard. It also covers the list editors adding, editing and deleting FAQs, rules,
 * actors and products through dialogs, and that deleting an entry keeps the page's unsaved field
 * edits. The helpers find views by their exact text, fill dialog fields by hint and treat the view
 * after a label as its field, so they depend on labels and hints matching the pages.
 */
package cn.norradex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

public class StudioActivityTest extends HostTest {
    /**
     * The last opened activity, on which press, field and after act.
     */
    private StudioActivity studio;

    /**
     * Collects the text of every TextView under a view, depth first in child order; buttons and
     * edit fields count, since they extend TextView.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /**
     * Builds a new activity and replaces studio; a null page opens the page titled 我的.
     */
    private StudioActivity open(String page) {
        Intent intent = new Intent(app, StudioActivity.class);
        if (page != null) intent.putExtra("page", page);
        studio = Robolectric.buildActivity(StudioActivity.class, intent).setup().get();
        return studio;
    }

    private void press(String label) {
        WorkstationTestViews.find(studio.getWindow().getDecorView(), Button.class, label).performClick();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills the latest dialog's fields, found by hint, and presses one of its buttons. */
    private static void answer(int button, String... hintsAndValues) {
        // Fields are filled before the click, and the main looper is idled afterwards so the
        // click's posted work finishes before config is read.
        View view = dialog().getWindow().getDecorView();
        for (int i = 0; i < hintsAndValues.length; i += 2) {
            WorkstationTestViews.find(view, EditText.class, hintsAndValues[i]).setText(hintsAndValues[i + 1]);
        }
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The page field that follows a label. */
    private EditText field(String label) {
        return (EditText) after(label);
    }

    /**
     * The field is assumed to be the label's next sibling in the same parent; any other layout
     * returns the wrong view or throws.
     */
    private View after(String label) {
        View labelView = WorkstationTestViews.find(studio.getWindow().getDecorView(), TextView.class, label);
        ViewGroup body = (ViewGroup) labelView.getParent();
        return body.getChildAt(body.indexOfChild(labelView) + 1);
    }

    @Test public void everyPageOpensWithTheAppTheme() throws Exception {
        assertTrue(texts(open(null).getWindow().getDecorView()).contains("‹  云帆助手 · 我的"));
        // The theme checked is the one the manifest gives this activity.
        assertEquals(R.style.AppTheme, studio.getPackageManager().getActivityInfo(studio.getComponentName(), 0).getThemeResource());
        String[][] pages = {{"shop", "店铺资料"}, {"scripts", "话术与节目单"}, {"rules", "自动回复规则"}, {"interaction", "互动与播报设置"},
                {"actors", "AI主播与分工"}, {"products", "商品管理"}, {"voices", "语音与声音实验室"}, {"schedule", "播报时间"}, {"data", "实际运行记录"}};
        for (String[] page : pages) {
            assertTrue(page[0], texts(open(page[0]).getWindow().getDecorView()).contains("‹  云帆助手 · " + page[1]));
        }
    }

    @Test public void savingChecksRangesAndBackOffersSaveOrDiscard() {
        open("interaction");
        // A value of 1 is outside 3 to 300, so saving shows the range error and replyGap stays
        // unset, read as the -1 default; 12 then saves.
        field("处理评论最短间隔（秒，3–300）").setText("1");
        press("保存设置");
        assertEquals("数值范围应为3至300", shadowOf(dialog()).getMessage().toString());
        assertEquals(-1, StudioConfig.num("replyGap", -1));
        field("处理评论最短间隔（秒，3–300）").setText("12");
        press("保存设置");
        assertEquals(12, StudioConfig.num("replyGap", -1));
        field("处理评论最短间隔（秒，3–300）").setText("20");
        // Back after an unsaved edit asks whether to save; the negative button discards 20, keeps
        // 12 and returns to the 我的 page.
        studio.onBackPressed();
        assertEquals("保存本页修改后返回？", shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(12, StudioConfig.num("replyGap", -1));
        assertTrue(texts(studio.getWindow().getDecorView()).contains("‹  云帆助手 · 我的"));
    }

    @Test public void listEditorsAddEditAndDelete() throws Exception {
        open("shop");
        press("＋添加常见问题");
        answer(AlertDialog.BUTTON_POSITIVE, "问题关键词，用 | 分隔", "能泡几次", "固定答案", "三到四次");
        // A saved FAQ is listed as a button with ✓ before its question; pressing it opens the
        // editor, whose neutral button deletes.
        press("✓ 能泡几次");
        answer(AlertDialog.BUTTON_POSITIVE, "固定答案", "三到五次");
        assertEquals("三到五次", StudioConfig.array("faq").getJSONObject(0).getString("a"));
        press("✓ 能泡几次");
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, StudioConfig.array("faq").length());

        open("rules");
        press("＋添加规则");
        answer(AlertDialog.BUTTON_POSITIVE, "关键词，以 | 分隔", "发货");
        // A rule without a fixed reply is refused with a message, and nothing is stored.
        assertEquals("请填写固定回复", shadowOf(dialog()).getMessage().toString());
        assertEquals(0, StudioConfig.array("rules").length());
        press("＋添加规则");
        answer(AlertDialog.BUTTON_POSITIVE, "关键词，以 | 分隔", "发货", "固定回复，可用 {purchase_guide} 等店铺变量", "两天内发货");
        assertEquals("两天内发货", StudioConfig.array("rules").getJSONObject(0).getString("answer"));

        open("actors");
        // Actors may already be seeded, so the new one is expected at index seeded, with its rate
        // stored as the int 120.
        int seeded = StudioConfig.array("actors").length();
        press("＋添加主播");
        answer(AlertDialog.BUTTON_POSITIVE, "主播名字", "小云", "语速百分比50–150", "120");
        JSONArray actors = StudioConfig.array("actors");
        assertEquals(seeded + 1, actors.length());
        assertEquals(120, actors.getJSONObject(seeded).getInt("rate"));

        open("products");
        press("＋手动添加商品");
        answer(AlertDialog.BUTTON_POSITIVE, "商品名称", "高山绿茶", "实际售价/优惠，不能留给AI编造", "59");
        assertEquals("高山绿茶", StudioConfig.array("products").getJSONObject(0).getString("name"));
        // While running is true, choosing the product is refused and selectedProduct stays empty;
        // once stopped, the first item selects the product's id.
        PlaybackService.running = true;
        press("高山绿茶 · 59");
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("请先停止当前播报，再切换商品，避免旧答案串入新商品。", shadowOf(dialog()).getMessage().toString());
        assertEquals("", StudioConfig.str("selectedProduct", ""));
        PlaybackService.running = false;
        press("高山绿茶 · 59");
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(StudioConfig.array("products").getJSONObject(0).getString("id"), StudioConfig.str("selectedProduct", ""));
    }

    @Test public void deletingAnEntryKeepsThePagesUnsavedEdits() throws Exception {
        // Deleting an entry saves the list at once and also stores the page's other unsaved
        // fields, as shopName and blocked show.
        StudioConfig.put("faq", new JSONArray().put(new JSONObject().put("q", "能泡几次").put("a", "三次")));
        open("shop");
        field("店铺名称").setText("山茶小铺");
        press("✓ 能泡几次");
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, StudioConfig.array("faq").length());
        assertEquals("山茶小铺", StudioConfig.str("shopName", ""));

        StudioConfig.put("rules", new JSONArray().put(new JSONObject().put("type", "ignore").put("keywords", "广告")));
        open("rules");
        field("我的违规词（逗号、换行或 | 分隔）").setText("最便宜");
        press("ignore · 广告");
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, StudioConfig.array("rules").length());
        assertEquals("最便宜", StudioConfig.str("blocked", ""));

        open("actors");
        ((Spinner) after("主讲主播")).setSelection(1);
        press("离场 · 客服主播 / 售后客服");
        // With the main actor spinner moved to its second entry, deleting the departed actor
        // leaves two actors and mainActor reads main.
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(2, StudioConfig.array("actors").length());
        assertEquals("main", StudioConfig.str("mainActor", ""));
    }
}
