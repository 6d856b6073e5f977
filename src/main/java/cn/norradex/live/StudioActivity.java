/*
 * Builds every settings page of the studio in code: one activity that redraws its whole view tree
 * whenever show() is called with a page key. Each page builder adds labelled widgets to body and
 * registers them in the edits, checks and choices maps under their config keys. commit() copies
 * those widget values over a fresh copy of the stored StudioConfig and saves it. List-type
 * settings (FAQ, rules, actors, products) are edited in dialogs that write their JSON arrays
 * straight back through StudioConfig and then redraw the page. Navigation always commits the
 * current page first, so a validation error keeps the user on the page.
 */
package cn.norradex.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudioActivity extends Activity {
    /**
     * Colours are packed ARGB ints with full alpha; CARD tints the navigation buttons and RED
     * tints the save button.
     */
    private static final int BG = 0xff0d0e10, CARD = 0xff191a1d, RED = 0xfff1483c, WHITE = 0xffeeeeee;
    /**
     * body is the scrolling container that the page builders fill; draft is the config snapshot
     * that widgets take their initial values from; voiceBrowser is non-null only while a local
     * voice lookup is pending.
     */
    private LinearLayout body; private JSONObject draft; private String page = "home"; private TextToSpeech voiceBrowser;
    /**
     * Insertion-ordered maps keep the page's top-to-bottom order, so commit() validates fields in
     * the order the user sees them and reports the first bad one.
     */
    private final LinkedHashMap<String, EditText> edits = new LinkedHashMap<>(); private final LinkedHashMap<String, CheckBox> checks = new LinkedHashMap<>();
    /**
     * values holds, per spinner key, the id array that is parallel to that spinner's labels;
     * commit() stores the id at the selected position, not the label text.
     */
    private final LinkedHashMap<String, Spinner> choices = new LinkedHashMap<>(); private final Map<String,String[]> values = new HashMap<>();
    /**
     * Keys listed here are parsed as integers and range-checked by range() in commit(); every
     * other EditText key is stored as a plain string.
     */
    private static final Set<String> NUMBERS = new HashSet<>(Arrays.asList("replyGap","welcomeGap","sameViewerGap","maxAnswer","maxSegment","maxMinutes","autoStopMinutes","rate","volume","gapMs","likeGap","giftGap","maxCalls"));
    /**
     * The launching intent may name a start page through the "page" extra; with no extra the home
     * menu is shown.
     */
    @Override public void onCreate(Bundle s){ super.onCreate(s); StudioConfig.init(this); page = getIntent().getStringExtra("page"); if(page==null) page="home"; show(page); }
    /**
     * Converts dp to pixels with rounding, e.g. at density 2.75 dp(16) = 16*2.75+0.5 = 44.5,
     * truncated to 44.
     */
    private int dp(int d){return (int)(d*getResources().getDisplayMetrics().density+.5f);}
    @SuppressWarnings("deprecation")
    private void show(String p){ page=p; draft=StudioConfig.read(); edits.clear(); checks.clear(); choices.clear(); values.clear();
        // Rereading the config and clearing all widget maps first means commit() only ever sees
        // widgets of the page now on screen.
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG); root.setPadding(dp(16),dp(8),dp(16),dp(8)); setContentView(root);
        // Horizontal padding stays at 16dp while top and bottom follow the system insets, so
        // content clears the status bar, navigation bar and keyboard.
        root.setOnApplyWindowInsetsListener((v, i)->{
            // From API 30 the IME inset is merged with the system bars, so an open keyboard
            // enlarges the bottom padding and the save button stays visible.
            if(Build.VERSION.SDK_INT>=30){
                Insets ins=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.ime());
                v.setPadding(dp(16),ins.top,dp(16),ins.bottom);
            } else {
                v.setPadding(dp(16),i.getSystemWindowInsetTop(),dp(16),i.getSystemWindowInsetBottom());
            }
            // The insets are returned unconsumed, so child views also receive them.
            return i;
        }); root.requestApplyInsets();
        // Tapping the title acts like the back key and goes through the same save-or-discard
        // prompt.
        TextView title=new TextView(this); title.setText("‹  云帆助手 · "+name(p)); title.setTextColor(WHITE); title.setTextSize(23); title.setPadding(0,dp(16),0,dp(16)); title.setOnClickListener(v->back()); root.addView(title);
        // Height 0 with weight 1 lets the scroll area take all the space left between the title
        // and the save button.
        ScrollView sv=new ScrollView(this); body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); sv.addView(body); root.addView(sv, new LinearLayout.LayoutParams(-1,0,1));
        // Unknown page keys fall back to the home menu.
        switch(p){case"home":home();break;case"shop":shop();break;case"scripts":scripts();break;case"rules":rules();break;case"interaction":interaction();break;case"actors":actors();break;case"products":products();break;case"voices":voices();break;case"schedule":schedule();break;case"data":data();break;default:home();break;}
        // Home and the run-record page register no editable widgets, so they get no save button. A
        // validation failure in commit() is shown as an alert and nothing is written.
        if(!p.equals("home") && !p.equals("data")){Button save=new Button(this);save.setText("保存设置");save.setTextColor(WHITE);save.setBackgroundTintList(ColorStateList.valueOf(RED));root.addView(save,new LinearLayout.LayoutParams(-1,dp(54)));save.setOnClickListener(v->{try{commit();Toast.makeText(this,"已保存；语音来源或系统音色变更请停止后重新开始播报",Toast.LENGTH_LONG).show();}catch(Exception e){alert(e.getMessage());}});}
    }
    /**
     * Maps a page key to its title; any key not listed, including "home", gets the home title.
     */
    private String name(String p){switch(p){case"shop":return"店铺资料";case"scripts":return"话术与节目单";case"rules":return"自动回复规则";case"interaction":return"互动与播报设置";case"actors":return"AI主播与分工";case"products":return"商品管理";case"voices":return"语音与声音实验室";case"schedule":return"播报时间";case"data":return"实际运行记录";default:return"我的";}}
    private void text(String s,int sp){TextView t=new TextView(this);t.setText(s);t.setTextColor(WHITE);t.setTextSize(sp);t.setPadding(0,dp(12),0,dp(6));body.addView(t);}
    private void section(String s){text(s,21);} 
    /**
     * Text fields start from the stored value or the given default and are registered under key. A
     * second field with the same key on one page would replace the first in edits.
     */
    private EditText field(String key,String label,String def,int lines){text(label,14);EditText e=new EditText(this);e.setText(draft.optString(key,def));e.setTextColor(WHITE);e.setTextSize(16);e.setGravity(Gravity.TOP);e.setMinLines(lines);e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);e.setBackgroundTintList(ColorStateList.valueOf(0xff777777));body.addView(e,new LinearLayout.LayoutParams(-1,-2));edits.put(key,e);return e;}
    /**
     * Reuses field() with the default rendered as text, then limits the keyboard to digits;
     * parsing and range checks happen later in commit().
     */
    private void number(String key,String label,int def){EditText e=field(key,label,String.valueOf(def),1);e.setInputType(InputType.TYPE_CLASS_NUMBER);}
    private void toggle(String key,String label,boolean def){CheckBox c=new CheckBox(this);c.setText(label);c.setTextColor(WHITE);c.setChecked(draft.optBoolean(key,def));body.addView(c);checks.put(key,c);}
    /**
     * The initial selection is the position of the stored id in ids; when the id is absent,
     * indexOf gives -1 and Math.max clamps it to the first item.
     */
    private void select(String key,String label,String def,String[] items,String[] ids){text(label,14);Spinner sp=new Spinner(this);sp.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,items){@Override public View getView(int p,View c,ViewGroup g){TextView t=(TextView)super.getView(p,c,g);t.setTextColor(WHITE);t.setTextSize(16);return t;}});sp.setSelection(Math.max(0,Arrays.asList(ids).indexOf(draft.optString(key,def))));body.addView(sp,new LinearLayout.LayoutParams(-1,dp(52)));choices.put(key,sp);values.put(key,ids);}
    /**
     * Any exception thrown by the action is turned into an alert, so dialog and navigation code
     * can report errors by throwing.
     */
    private void button(String label,Runnable r){Button b=new Button(this);b.setText(label);b.setTextColor(WHITE);b.setAllCaps(false);b.setBackgroundTintList(ColorStateList.valueOf(CARD));body.addView(b,new LinearLayout.LayoutParams(-1,dp(56)));b.setOnClickListener(v->{try{r.run();}catch(Exception e){alert(e.getMessage());}});}
    private View scroll(LinearLayout l){ScrollView s=new ScrollView(this);s.addView(l);return s;}
    private void alert(String m){new AlertDialog.Builder(this).setMessage(m).setPositiveButton("知道了",null).show();}
    /**
     * Starting from a copy of the stored config keeps every key this page does not show. All
     * checks run before the single save, so one bad field leaves storage untouched. Example: rate
     * "160" parses, but range gives 50–150, so "数值范围应为50至150" is thrown. Text longer than 30000
     * characters is rejected before any number parsing.
     */
    private void commit() throws Exception{JSONObject o=new JSONObject(StudioConfig.read().toString());for(Map.Entry<String,EditText> e:edits.entrySet()){String k=e.getKey();String v=e.getValue().getText().toString();if(v.length()>30000)throw new Exception("单项内容不能超过30000字");if(NUMBERS.contains(k)){int n;try{n=Integer.parseInt(v);}catch(Exception ex){throw new Exception("请输入有效整数："+k);}int[] r=range(k);if(n<r[0]||n>r[1])throw new Exception("数值范围应为"+r[0]+"至"+r[1]);o.put(k,n);}else o.put(k,v);}for(Map.Entry<String,CheckBox> e:checks.entrySet())o.put(e.getKey(),e.getValue().isChecked());for(Map.Entry<String,Spinner> e:choices.entrySet())o.put(e.getKey(),values.get(e.getKey())[e.getValue().getSelectedItemPosition()]);StudioConfig.save(o);} 
    /**
     * Returns the inclusive {min, max} for a numeric key. Keys not listed here (welcomeGap,
     * giftGap, likeGap, maxMinutes, autoStopMinutes) get 0–1440.
     */
    private int[] range(String k){if(k.equals("maxCalls"))return new int[]{1,5000};if(k.equals("rate"))return new int[]{50,150};if(k.equals("volume"))return new int[]{0,100};if(k.equals("maxAnswer")||k.equals("maxSegment"))return new int[]{20,500};if(k.equals("gapMs"))return new int[]{0,5000};if(k.equals("sameViewerGap"))return new int[]{5,3600};if(k.equals("replyGap"))return new int[]{3,300};return new int[]{0,1440};}
    /**
     * Saves the current page before switching; if validation fails the user stays here with an
     * alert.
     */
    private void go(String p){try{commit();show(p);}catch(Exception e){alert(e.getMessage());}}
    @Override public void onBackPressed(){back();}
    /**
     * On home, back closes the activity. Elsewhere it offers save-and-return (stays on the page if
     * commit fails), discard (returns without committing), or keep editing.
     */
    private void back(){if(page.equals("home")){finish();return;}new AlertDialog.Builder(this).setMessage("保存本页修改后返回？").setPositiveButton("保存返回",(d,w)->{try{commit();show("home");}catch(Exception e){alert(e.getMessage());}}).setNegativeButton("放弃修改",(d,w)->show("home")).setNeutralButton("继续编辑",null).show();}

    /**
     * Each menu button commits (a no-op merge on home, since no widgets are registered) and opens
     * its page. The keys connection entry simply closes this activity.
     */
    private void home(){text("按照参考录屏整理功能；各页面保存后参与实际处理。外部服务状态在对应页面说明。",14);for(String p:new String[]{"products","actors","shop","rules","scripts","interaction","voices","schedule","data"})button(name(p)+"  ›",()->go(p));button("云端密钥与公屏连接",()->finish());text("客户账号、充值、远程弹幕、自动登录巨量百应等尚未接通。这里不会显示虚构余额或假连接。",13);}        
    private void shop(){section("店铺");field("shopName","店铺名称","",1);select("industry","直播类型","ecom",new String[]{"电商带货","本地生活团购","餐饮美食","教育培训","实体门店"},new String[]{"ecom","local","local","ecom","ecom"});field("shopInfo","店铺介绍","",3);section("物流、购买与售后");field("delivery_time","发货/到店使用说明","",2);field("purchase_guide","如何购买/核销","",2);field("payment_methods","付款方式","",2);field("after_sales","售后与退换说明","",3);field("contact","店铺客服联系说明","",2);section("店铺常见问题");listFaq();}
    /**
     * Null entries are skipped, but idx stays the real array position, so edits and deletes hit
     * the right element. Entries without "enabled" count as enabled.
     */
    private void listFaq(){JSONArray a=StudioConfig.array("faq");for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o==null)continue;final int idx=i;button((o.optBoolean("enabled",true)?"✓ ":"○ ")+o.optString("q"),()->faqDialog(idx,o));}button("＋添加常见问题",()->faqDialog(-1,new JSONObject()));button("导入常见问题文档（Word/TXT/Markdown）",()->startActivity(new Intent(this,ImportActivity.class).putExtra("kind","faq")));}
    /**
     * commit() runs before the FAQ array is written or an entry deleted, so unsaved page fields
     * survive the show(page) redraw. idx < 0 appends a new entry; otherwise the entry at idx is
     * replaced. The neutral button only deletes for an existing entry. The array is reread from
     * StudioConfig at save time rather than taken from the list that was shown.
     */
    private void faqDialog(int idx,JSONObject o){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);EditText q=new EditText(this),a=new EditText(this);q.setHint("问题关键词，用 | 分隔");q.setText(o.optString("q"));a.setHint("固定答案");a.setText(o.optString("a"));a.setMinLines(3);CheckBox e=new CheckBox(this);e.setText("启用");e.setChecked(o.optBoolean("enabled",true));l.addView(q);l.addView(a);l.addView(e);new AlertDialog.Builder(this).setTitle("常见问题").setView(scroll(l)).setPositiveButton("保存",(d,w)->{try{commit();if(q.getText().toString().trim().isEmpty()||a.getText().toString().trim().isEmpty())throw new Exception("问题和答案不能为空");JSONObject n=new JSONObject().put("q",q.getText()).put("a",a.getText()).put("enabled",e.isChecked());JSONArray x=StudioConfig.array("faq");if(idx<0)x.put(n);else x.put(idx,n);StudioConfig.put("faq",x);show(page);}catch(Exception ex){alert(ex.getMessage());}}).setNeutralButton(idx<0?"取消":"删除",(d,w)->{if(idx>=0){try{commit();JSONArray x=StudioConfig.array("faq");x.remove(idx);StudioConfig.put("faq",x);show(page);}catch(Exception ex){alert(ex.getMessage());}}}).setNegativeButton("返回",null).show();}
    /**
     * The rule buttons list stored rules by type and keywords. The fields below share the
     * "blocked" and "policy" keys with the scripts page, so editing either page changes the same
     * stored values.
     */
    private void rules(){text("敏感词和忽略规则优先，其次固定回复，再匹配商品/店铺常见问题，最后调用AI。固定回复不调用文字模型。",14);JSONArray a=StudioConfig.array("rules");for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o==null)continue;final int idx=i;button(o.optString("type")+" · "+o.optString("keywords"),()->ruleDialog(idx,o));}button("＋添加规则",()->ruleDialog(-1,new JSONObject()));field("blocked","我的违规词（逗号、换行或 | 分隔）","",4);field("policy","宣传与回答限制","不编造价格、效果、优惠、库存、销量和售后承诺。资料不清楚时请人工确认。",5);field("ownNames","忽略自己的昵称（换行分隔）","",2);}
    /**
     * The type spinner positions line up with ids. Position 0, "reply", is the only type that
     * needs a fixed answer; ignore and sensitive rules may leave it empty. Save and delete follow
     * the same append, replace and remove pattern as the FAQ dialog.
     */
    private void ruleDialog(int idx,JSONObject o){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);Spinner t=new Spinner(this);String[] ids={"reply","ignore","sensitive"};t.setAdapter(new ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"自动回复","忽略消息","敏感词过滤"}));t.setSelection(Math.max(0,Arrays.asList(ids).indexOf(o.optString("type","reply"))));EditText kw=new EditText(this),ans=new EditText(this);kw.setHint("关键词，以 | 分隔");kw.setText(o.optString("keywords"));ans.setHint("固定回复，可用 {purchase_guide} 等店铺变量");ans.setText(o.optString("answer"));CheckBox e=new CheckBox(this);e.setText("启用");e.setChecked(o.optBoolean("enabled",true));l.addView(t);l.addView(kw);l.addView(ans);l.addView(e);new AlertDialog.Builder(this).setTitle("回复规则").setView(scroll(l)).setPositiveButton("保存",(d,w)->{try{commit();if(kw.getText().toString().trim().isEmpty())throw new Exception("关键词不能为空");if(t.getSelectedItemPosition()==0&&ans.getText().toString().trim().isEmpty())throw new Exception("请填写固定回复");JSONObject n=new JSONObject().put("type",ids[t.getSelectedItemPosition()]).put("keywords",kw.getText()).put("answer",ans.getText()).put("enabled",e.isChecked());JSONArray x=StudioConfig.array("rules");if(idx<0)x.put(n);else x.put(idx,n);StudioConfig.put("rules",x);show(page);}catch(Exception ex){alert(ex.getMessage());}}).setNeutralButton(idx<0?"取消":"删除",(d,w)->{if(idx>=0){try{commit();JSONArray x=StudioConfig.array("rules");x.remove(idx);StudioConfig.put("rules",x);show(page);}catch(Exception ex){alert(ex.getMessage());}}}).setNegativeButton("返回",null).show();}
    /**
     * The mode spinner stores auto, assist or manual. Message templates are stored verbatim with
     * their {昵称} and {礼物} placeholders.
     */
    private void scripts(){section("直播方式");select("mode","自动化模式","auto",new String[]{"全自动","AI辅助：自动播报","人工把关：不自动互动"},new String[]{"auto","assist","manual"});toggle("readName","回答时念观众昵称",true);toggle("interrupt","回答准备好后立即打断讲解",false);text("打断后回答优先播报，结束后从当前讲解段重新接讲。",13);field("audienceName","观众称呼","朋友们",1);section("各环节原话");field("welcomeTemplate","欢迎进场（每行一条，支持 {昵称}）","欢迎{昵称}来到直播间，有问题可以在公屏留言。",3);field("giftTemplate","感谢礼物（支持 {昵称}、{礼物}）","谢谢{昵称}送来的{礼物}，感谢支持。",2);field("likeTemplate","感谢点赞","谢谢{昵称}的点赞支持。",2);field("followTemplate","感谢关注","谢谢{昵称}的关注，欢迎常来。",2);text("礼物、点赞、关注只根据实际读到的可见事件触发，不按人数变化猜测。",13);field("policy","宣传与回答限制","不编造价格、效果、优惠、库存、销量和售后承诺。资料不清楚时请人工确认。",5);field("blocked","我的违规词","",3);}
    /**
     * The labels repeat the limits enforced by range(), e.g. replyGap 3–300 and gapMs 0–5000; the
     * gap fields without a listed limit accept 0–1440.
     */
    private void interaction(){section("互动");toggle("welcomeEnabled","欢迎新进场观众",true);toggle("welcomeEach","读到昵称时逐个点名欢迎",true);toggle("replyEnabled","自动回答公屏评论",true);toggle("giftEnabled","感谢礼物",false);toggle("likeEnabled","感谢点赞",false);toggle("followEnabled","感谢关注",false);number("replyGap","处理评论最短间隔（秒，3–300）",8);number("welcomeGap","两次欢迎最短间隔（秒）",0);number("giftGap","感谢礼物最短间隔（秒）",15);number("likeGap","感谢点赞/关注最短间隔（秒）",30);section("讲解和回答");number("maxSegment","每段最多字数（20–500，重新开始讲解生效）",140);number("maxAnswer","回答最多字数（20–500）",220);number("gapMs","两段之间间隔（毫秒，0–5000）",250);number("maxCalls","本次进程最多云端调用次数（1–5000，调高可能增加费用）",50);text("未读到在线人数时不播报人数。欢迎频率设置按实际事件去重，不保证抖音展示全部进场人。",13);}
    /**
     * Saves the page and checks the local-speech requirement first; either failing shows an alert
     * and stops. A non-null voiceBrowser blocks a second lookup while one is pending. The engine's
     * init callback is moved to the UI thread and ignored if the activity is gone. The finally
     * block always shuts the engine down and clears the field. In the picker, item 0 stores an
     * empty systemVoice (automatic choice); item w maps to voices.get(w-1).
     */
    private void browseLocalVoices(){try{commit();StudioConfig.requireLocalSpeech();}catch(Exception e){alert(e.getMessage());return;}if(voiceBrowser!=null){alert("正在读取音色，请稍候");return;}voiceBrowser=new TextToSpeech(this,status->runOnUiThread(()->{if(isDestroyed()||voiceBrowser==null)return;try{if(status!=TextToSpeech.SUCCESS){alert("系统语音引擎不可用，请先安装中文离线语音");return;}List<Voice> voices=LocalVoices.available(voiceBrowser);if(voices.isEmpty()){alert("没有已安装的中文离线音色，请打开系统文字转语音设置安装。不会自动改用阿里云。");return;}String[] labels=new String[voices.size()+1];labels[0]="自动选择已安装的中文离线音色";for(int i=0;i<voices.size();i++)labels[i+1]=voices.get(i).getName()+" · "+voices.get(i).getLocale().toLanguageTag();new AlertDialog.Builder(this).setTitle("本机离线音色").setItems(labels,(d,w)->{StudioConfig.put("systemVoice",w==0?"":voices.get(w-1).getName());show(page);}).setNegativeButton("取消",null).show();}finally{voiceBrowser.shutdown();voiceBrowser=null;}}));}
    /**
     * Shutting down a pending engine and nulling the field makes its late init callback return
     * early.
     */
    @Override public void onDestroy(){if(voiceBrowser!=null){voiceBrowser.shutdown();voiceBrowser=null;}super.onDestroy();}
    /**
     * The common-voice picker maps item w to ids[w] and also resets ttsModel to the flash model
     * id. Preview commits first, so the foreground service reads the voice, rate and volume just
     * entered.
     */
    private void voices(){section("播报语音来源");text("阿里云语音",14);toggle("cloudAnswers","允许云端智能回答（与语音独立，可能计费）",true);section("大模型服务");text("DeepSeek 负责问答、讲解生成和商品图片理解。",13);section("阿里云语音模型");select("ttsModel","默认语音模型","qwen-audio-3.1-tts-flash",new String[]{"千问语音 3.1 Flash（普通话音色）","千问3 TTS VC（自定义音色，需先创建）"},new String[]{"qwen-audio-3.1-tts-flash","qwen3-tts-vc-2026-01-22"});field("defaultVoice","默认试听音色（开播以主讲/助播的音色设置为准）",Cloud.voice,1);button("选择常用音色",()->new AlertDialog.Builder(this).setItems(new String[]{"于小云 · 女声","温怀清 · 女声","安明远 · 男声","谢舒柔 · 女声"},(d,w)->{String[] ids={"yuxiaoyun_v3.1","wenhuaiqing_v3.1","anmingyuan_v3.1","xieshurou_v3.1"};try{commit();StudioConfig.put("defaultVoice",ids[w]);StudioConfig.put("ttsModel","qwen-audio-3.1-tts-flash");show(page);}catch(Exception e){alert(e.getMessage());}}).show());number("rate","默认语速（百分比，50–150）",100);number("volume","默认音量（0–100）",100);text("语速通过手机播放速度调整，音量作用于播放器。各主播可以覆盖这些设置。百炼普通话音色。",14);button("试听所选语音（阿里云可能计费）",()->{try{commit();startForegroundService(new Intent(this,PlaybackService.class).setAction("PREVIEW").putExtra("text","欢迎来到云帆助手直播间，这是当前音色的试听。"));}catch(Exception e){alert(e.getMessage());}});
        // Voice cloning and screenshot recognition both open ImportActivity; the "kind" extra
        // chooses which flow it runs.
        section("声音克隆");text("需要本人或已获授权的清晰录音，以及百炼克隆模型权限。下一步的上传入口在商品/声音导入页。未创建音色时不能把改名当作克隆成功。",14);button("选择录音创建克隆音色（可能计费）",()->startActivity(new Intent(this,ImportActivity.class).putExtra("kind","voice")));button("选择商品截图进行AI识别",()->startActivity(new Intent(this,ImportActivity.class).putExtra("kind","image")));}      
    /**
     * labels and ids are built in parallel with "自动选择" mapped to an empty id at index 0, so a
     * missing or deleted actor falls back to automatic selection. The same lists feed both the
     * main and assistant spinners.
     */
    private void actors(){section("主播与分工");text("每位主播设置自己的声音、人设、负责话题。主讲负责话术讲解，助播负责互动；未指定时从启用的主播中选用。",14);JSONArray a=StudioConfig.array("actors");ArrayList<String> labels=new ArrayList<>(),ids=new ArrayList<>();labels.add("自动选择");ids.add("");for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o==null)continue;labels.add(o.optString("name"));ids.add(o.optString("id"));final int idx=i;button((o.optBoolean("enabled",true)?"在场 · ":"离场 · ")+o.optString("name")+" / "+o.optString("role"),()->actorDialog(idx,o));}button("＋添加主播",()->actorDialog(-1,new JSONObject()));select("mainActor","主讲主播","",labels.toArray(new String[0]),ids.toArray(new String[0]));select("assistantActor","互动助播","",labels.toArray(new String[0]),ids.toArray(new String[0]));}
    /**
     * The model spinner starts on the clone option when the stored model id contains "-vc-". The
     * voice id must be 1–150 characters of letters, digits, '_', '.' or '-'. An empty or
     * non-numeric rate or volume makes parseInt throw, and its message is shown. The entry is
     * built on a copy of the old JSON, so unknown keys and an existing id are kept; only new
     * actors get a random UUID.
     */
    private void actorDialog(int idx,JSONObject o){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);EditText n=new EditText(this),v=new EditText(this),p=new EditText(this),tp=new EditText(this),r=new EditText(this),rt=new EditText(this),vl=new EditText(this);rt.setHint("语速百分比50–150");rt.setInputType(InputType.TYPE_CLASS_NUMBER);rt.setText(o.optString("rate","100"));vl.setHint("音量0–100");vl.setInputType(InputType.TYPE_CLASS_NUMBER);vl.setText(o.optString("volume","100"));Spinner m=new Spinner(this);m.setAdapter(new ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"千问系统音色","千问自定义克隆音色"}));m.setSelection(o.optString("model","").contains("-vc-")?1:0);n.setHint("主播名字");n.setText(o.optString("name"));v.setHint("音色标识，例如yuxiaoyun_v3.1");v.setText(o.optString("voice","yuxiaoyun_v3.1"));r.setHint("分工，例如专业讲解/亲和互动/售后客服");r.setText(o.optString("role"));p.setHint("说话风格、人设和搭档称呼");p.setText(o.optString("persona"));tp.setHint("负责话题关键词，以 | 分隔");tp.setText(o.optString("topics"));CheckBox e=new CheckBox(this);e.setText("在场：启用这位主播");e.setChecked(o.optBoolean("enabled",true));for(View x:new View[]{n,v,m,rt,vl,r,p,tp,e})l.addView(x);new AlertDialog.Builder(this).setTitle("编辑AI主播").setView(scroll(l)).setPositiveButton("保存",(d,w)->{try{commit();if(n.getText().toString().trim().isEmpty())throw new Exception("请填写主播名字");if(!v.getText().toString().matches("[A-Za-z0-9_.-]{1,150}"))throw new Exception("音色标识格式不正确");int rate=Integer.parseInt(rt.getText().toString()),volume=Integer.parseInt(vl.getText().toString());if(rate<50||rate>150||volume<0||volume>100)throw new Exception("语速应为50–150，音量为0–100");JSONObject x=new JSONObject(o.toString()).put("rate",rate).put("volume",volume).put("model",m.getSelectedItemPosition()==0?"qwen-audio-3.1-tts-flash":"qwen3-tts-vc-2026-01-22").put("id",o.optString("id",UUID.randomUUID().toString())).put("name",n.getText()).put("voice",v.getText()).put("role",r.getText()).put("persona",p.getText()).put("topics",tp.getText()).put("enabled",e.isChecked());JSONArray a=StudioConfig.array("actors");if(idx<0)a.put(x);else a.put(idx,x);StudioConfig.put("actors",a);show(page);}catch(Exception ex){alert(ex.getMessage());}}).setNeutralButton(idx<0?"取消":"删除",(d,w)->{if(idx>=0){try{commit();JSONArray a=StudioConfig.array("actors");a.remove(idx);StudioConfig.put("actors",a);show(page);}catch(Exception ex){alert(ex.getMessage());}}}).setNegativeButton("返回",null).show();}
    /**
     * The button prefix marks the product whose id equals selectedProduct. Switching is refused
     * while PlaybackService.running is set. Otherwise it stores the id and writes the whole
     * product JSON into the "workstation" preferences under "facts".
     */
    private void products(){section("商品资料");button("截图让AI识别商品信息",()->startActivity(new Intent(this,ImportActivity.class).putExtra("kind","image")));button("＋手动添加商品",()->productDialog(-1,new JSONObject()));JSONArray a=StudioConfig.array("products");for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o==null)continue;final int idx=i;button((o.optString("id").equals(StudioConfig.str("selectedProduct",""))?"正在讲 · ":"")+o.optString("name")+" · "+o.optString("price"),()->new AlertDialog.Builder(this).setItems(new String[]{"切换到这个商品","编辑商品"},(d,w)->{if(w==0){if(PlaybackService.running){alert("请先停止当前播报，再切换商品，避免旧答案串入新商品。");return;}StudioConfig.put("selectedProduct",o.optString("id"));getSharedPreferences("workstation",MODE_PRIVATE).edit().putString("facts",o.toString()).apply();show(page);}else productDialog(idx,o);}).show());}text("巨量百应：在百应中自行截图，再用本页导入识别；当前没有自动登录百应或整店同步服务。识别结果需要你确认后才保存。",14);}
    /**
     * Saving is refused while playback runs, and the name must not be blank. Unknown keys and any
     * existing id are kept from the old JSON.
     */
    private void productDialog(int idx,JSONObject o){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);EditText n=new EditText(this),p=new EditText(this),d=new EditText(this),b=new EditText(this),id=new EditText(this);n.setHint("商品名称");n.setText(o.optString("name"));p.setHint("实际售价/优惠，不能留给AI编造");p.setText(o.optString("price"));id.setHint("链接序号");id.setText(o.optString("linkNumber"));d.setHint("卖点、人群、外观、材质、规格、库存、FAQ和售后说明");d.setMinLines(5);d.setText(o.optString("details"));b.setHint("这个商品不能说的话，用 | 分隔");b.setText(o.optString("blocked"));CheckBox c=new CheckBox(this);c.setText("上架");c.setChecked(o.optBoolean("onSale",true));for(View x:new View[]{n,p,id,d,b,c})l.addView(x);new AlertDialog.Builder(this).setTitle("商品资料").setView(scroll(l)).setPositiveButton("保存",(q,w)->{try{if(PlaybackService.running)throw new Exception("请停止播报后再修改商品");if(n.getText().toString().trim().isEmpty())throw new Exception("商品名称不能为空");JSONObject x=new JSONObject(o.toString()).put("id",o.optString("id",UUID.randomUUID().toString())).put("name",n.getText()).put("price",p.getText()).put("linkNumber",id.getText()).put("details",d.getText()).put("blocked",b.getText()).put("onSale",c.isChecked());JSONArray a=StudioConfig.array("products");if(idx<0)a.put(x);else a.put(idx,x);StudioConfig.put("products",a);show(page);}catch(Exception ex){alert(ex.getMessage());}}).setNegativeButton("取消",null).show();}
    /**
     * Both limits use the default 0–1440 range from range(), where 0 means no limit.
     */
    private void schedule(){section("播报时间与预算");number("autoStopMinutes","本次开始后多少分钟停止播报（0为不自动停）",0);number("maxMinutes","每天最多播报分钟数（0为不限）",0);text("按本软件实际播报会话计时。达到时限会停止本软件声音和互动，不会自动点击抖音结束直播。手机系统时间变化可能影响跨日统计。",14);section("直播排期");text("录屏中的跨设备定时开播、自动关播需要另外开发后台调度及设备能力，目前未接通。当前可以使用上方会话时限和每日时限。",14);}
    /**
     * Minutes use integer division, e.g. 150 seconds shows as 2. The log loop walks from the
     * newest entry back through at most 30 entries: with 50 logs, i runs from 49 down to 20.
     */
    private void data(){section("本机实际记录");text("今天会话运行："+RunStats.todaySeconds(this)/60L+" 分钟\n当前进程云端调用："+Cloud.calls+" 次\n本次公屏消息："+LiveReaderService.recognized+" 条\n"+PlaybackService.interactionStatus,16);JSONArray a=RunStats.logs(this);for(int i=a.length()-1;i>=Math.max(0,a.length()-30);i--)text(a.optString(i),14);text("不统计未获取的点赞、礼物金额或成交数据；云端调用次数不等于人民币费用。",13);}
    
}
