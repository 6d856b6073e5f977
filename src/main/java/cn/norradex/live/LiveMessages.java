/*
 * Turns raw on-screen text lines from a live-stream room into typed viewer events and paces how
 * they are handed on. parse reads one line as a welcome, comment, gift, like or follow by trying
 * patterns in that order. splitComment and splitInteraction first rejoin text that the screen
 * split across several nodes. Gate holds one session's state: each accept parses a batch, drops
 * history and repeats, queues new events, then releases what the per-kind gaps allow at that
 * timestamp.
 */
package cn.norradex.live;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LiveMessages {
    public static final class Message {
        public final String name;
        public final String text;
        public final String type;
        public final boolean enter;
        Message(String n,String t,boolean e){this(n,t,e?"welcome":"comment");}
        Message(String n,String t,String type){name=n;text=t;this.type=type;enter=type.equals("welcome");}
        /**
         * The key joins type, name and text, so Gate treats a line as a repeat only for the same
         * kind; it is also the key of the pending-thanks map.
         */
        public String key(){return type+":"+name+":"+text;}
    }
    /**
     * The name group is lazy and has no colon, so the join phrase and optional activity tag form
     * the suffix; if the cleaned name comes out empty, parse falls through to the comment pattern.
     */
    private static final Pattern ENTERING=Pattern.compile("^(?:欢迎\\s*)?([^:：\\n]{1,32}?)\\s*(?:(?:已)?(?:进入|进了|来到|加入)(?:了)?(?:本场|本)?直播间(?:了)?|进入(?:了)?房间(?:了)?|(?:已)?进场|加入了本场直播|进入了直播|进入直播|进来了|来了)(?:\\s*[·・•]\\s*(?:经常看你|评论活跃|在[\\p{IsHan}]{2,24}?(?:[\\p{Z}\\s]+评论活跃)?))?[!！。 ]*$");
    private static final Pattern COMMENT=Pattern.compile("^([^:：\\n]{1,32})[:：]\\s*(.{1,500})$",Pattern.DOTALL);
    private static final Pattern GIFT=Pattern.compile("^([^:：\\n]{1,32}?)\\s*(?:送出了|送出|赠送了|赠送|打赏了|投喂了)\\s*(.{1,40})$");
    private static final Pattern LIKED=Pattern.compile("^([^:：\\n]{1,32}?)\\s*(?:点赞了直播间|为主播点赞|给主播点了赞|为直播间点赞|点了个赞|点了赞|赞了直播间|点赞了|为主播点亮了小心心|点亮了小心心|给主播点亮小心心)[!！。 ]*$");
    private static final Pattern FOLLOW=Pattern.compile("^([^:：\\n]{1,32}?)\\s*(?:关注了主播|关注了你|关注了店铺|关注了直播间|已关注主播|已关注店铺)[!！。 ]*$");
    // Leading badges (level, VIP, fan-club tags) shown before a viewer's name
    private static final Pattern VIEWER_BADGE=Pattern.compile("^(?:[*＊]\\s+|(?:(?i:lv\\.?\\s*\\d{1,3}|vip\\d*)|\\d{1,3}级|铁粉|粉丝团|老粉|钻粉|超级粉丝)\\s+)+");
    public static String platformName(String p){if(p==null||p.isEmpty()||"无".equals(p))return"无";return switch(p){case"com.ss.android.ugc.aweme"->"抖音";case"com.ss.android.ugc.aweme.lite"->"抖音极速版";case"com.ss.android.ugc.livepro"->"抖音直播伴侣";case"com.smile.gifmaker"->"快手";case"com.kuaishou.nebula"->"快手极速版";case"com.xingin.xhs"->"小红书";case"com.tencent.mm"->"微信视频号";case"com.xunmeng.pinduoduo"->"拼多多";case"com.taobao.taobao"->"淘宝";case"com.taobao.live"->"点淘";case"com.jingdong.app.mall"->"京东";default->p;};}
    /**
     * Lines over 600 chars are dropped before any regex runs. A trailing question tag is stripped
     * from a comment. A comment yields null if it was only that tag, if the name holds system or
     * platform words, or if the text is empty or contains a link.
     */
    public static Message parse(String raw){if(raw==null||raw.length()>600)return null;String s=raw.replace('\u00A0',' ').trim();if(s.isEmpty())return null;Matcher m=ENTERING.matcher(s);if(m.matches()){String n=viewerName(m.group(1));if(!n.isEmpty())return new Message(n,"",true);}m=COMMENT.matcher(s);if(m.matches()){String n=viewerName(m.group(1)),t=m.group(2).trim().replaceFirst("(?:[\\s\\p{Z}]+提问|[（(\\[【]提问[）)\\]】])$","").trim();if(t.equals("提问"))return null;if(n.matches(".*(?:系统|提示|公告|直播间|抖音|快手|小红书|视频号|拼多多|淘宝|京东|在线观众|本场|当前|余额|价格|时间|温馨|小助手).*")||n.matches("^(?:官方|平台|通知).*"))return null;if(t.isEmpty()||t.contains("https://")||t.contains("http://"))return null;return new Message(n,t,false);}m=GIFT.matcher(s);if(m.matches())return new Message(viewerName(m.group(1)),m.group(2).trim(),"gift");m=LIKED.matcher(s);if(m.matches())return new Message(viewerName(m.group(1)),"","like");m=FOLLOW.matcher(s);if(m.matches())return new Message(viewerName(m.group(1)),"","follow");return null;}
    /**
     * May return an empty string when the name was nothing but badges.
     */
    private static String viewerName(String raw){return VIEWER_BADGE.matcher(raw.trim()).replaceFirst("").trim();}
    /**
     * Fragments are joined with spaces, which the patterns allow between name and verb.
     */
    public static String splitInteraction(List<String> fragments){if(fragments.size()<2||fragments.size()>6)return null;String n=String.join(" ",fragments);Message m=parse(n);return m==null||m.type.equals("comment")?null:n;}
    /**
     * Returns true as soon as a second distinct marker is found.
     */
    public static boolean isAnalyticsPage(Collection<String> texts){int count=0;for(String marker:Arrays.asList("本场观看时长数据","商品交易数据","商品曝光成交率","收获音浪","直播诊断","高光时刻","直播数据","本场数据","成交金额","新增粉丝","直播已结束","直播复盘")){if(texts.contains(marker)&&++count>=2)return true;}return false;}
    /**
     * A trailing question-tag fragment is not counted. Three fragments are accepted only when the
     * middle one is a bare colon, e.g. ["Ann","：","hi"] gives "Ann：hi". One side of the join must
     * carry the colon.
     */
    public static String splitComment(List<String> fragments){if(fragments.size()<2||fragments.size()>4)return null;int c=fragments.size();if(fragments.get(c-1).equals("提问"))c--;String u=fragments.get(0),p=fragments.get(1);if(c==3&&(p.equals(":")||p.equals("：")))p+=fragments.get(2);else if(c!=2)return null;if(!u.endsWith(":")&&!u.endsWith("：")&&!p.startsWith(":")&&!p.startsWith("："))return null;String n=u+p;Message m=parse(n);return m!=null&&m.type.equals("comment")?n:null;}

    /**
     * In accept, every parsed line is stamped in seen before any other check, so first-call
     * history still counts for later repeats. A repeat is dropped if seen under 120 s ago for
     * welcomes and comments, or 2.5 s for other kinds. The queues are capped at 200 welcomes, 60
     * thanks and 30 comments. Each name is welcomed at most once until reset.
     */
    public static final class Gate {
        /**
         * Re-putting a key keeps its insertion place, so trimming seen to 500 drops the entries
         * first seen longest ago.
         */
        private final LinkedHashMap<String,Long>seen=new LinkedHashMap<>();private final Set<String>welcomes=new HashSet<>();private final ArrayDeque<Message>pendingWelcomes=new ArrayDeque<>(),pendingComments=new ArrayDeque<>();private final LinkedHashMap<String,Message>pendingOther=new LinkedHashMap<>();
        private boolean primed=false;private long lastComment=-100000, lastWelcome=-100000, replyGap=3000, welcomeGap=15000,otherGap=30000,lastOther=-100000,giftGap=15000;private final Map<String,Long>otherLast=new HashMap<>();private int baselineSkipped,followsSent,likesSent,giftsSent,commentsSent;
        public synchronized boolean pendingQuestions(){return !pendingComments.isEmpty();}
        /**
         * Arguments are in seconds. The reply and other gaps are floored at one second, but the
         * welcome gap may be zero.
         */
        public synchronized void configure(int reply,int welcome,int reserved,int other){replyGap=Math.max(1000,(long)reply*1000);welcomeGap=Math.max(0,(long)welcome*1000);otherGap=Math.max(1000,(long)other*1000);}
        public synchronized void configure(int reply,int welcome,int reserved,int gift,int other){configure(reply,welcome,reserved,other);giftGap=Math.max(1000,(long)gift*1000);}
        public synchronized void reset(){seen.clear();welcomes.clear();pendingWelcomes.clear();pendingComments.clear();pendingOther.clear();otherLast.clear();primed=false;lastOther=lastWelcome=lastComment=-100000;baselineSkipped=followsSent=likesSent=giftsSent=commentsSent=0;}
        public synchronized List<Message>accept(List<String>raw,long now){return accept(raw,now,false);}
        public synchronized String summary(){return "本次新事件：评论 "+commentsSent+"，礼物 "+giftsSent+"，关注 "+followsSent+"，点赞 "+likesSent+"；待读评论 "+pendingComments.size()+"，待感谢 "+pendingOther.size()+"；跳过连接前旧消息 "+baselineSkipped;}
        // On the first call, messages already on screen are treated as history and skipped (except welcomes and, optionally, the latest comment)
        public synchronized List<Message>accept(List<String>raw,long now,boolean speakLatest){boolean baseline=!primed;primed=true;String live=null;if(baseline&&speakLatest)for(String text:raw){Message m=parse(text);if(m!=null&&m.type.equals("comment"))live=m.key();}for(String text:raw){Message m=parse(text);if(m==null)continue;Long old=seen.put(m.key(),now);if(baseline&&!m.enter&&!m.key().equals(live)){baselineSkipped++;continue;}long dedupe=m.enter||m.type.equals("comment")?120000:2500;if(old!=null&&now-old<dedupe)continue;if(m.enter){if(pendingWelcomes.size()<200&&welcomes.add(m.name))pendingWelcomes.add(m);continue;}if(!m.type.equals("comment")){if(pendingOther.size()<60||pendingOther.containsKey(m.key()))pendingOther.put(m.key(),m);continue;}if(pendingComments.size()<30)pendingComments.add(m);}while(seen.size()>500)seen.remove(seen.keySet().iterator().next());
            // Release order is welcomes, then thanks, then one comment. After the first welcome,
            // lastWelcome equals now, so only one welcome leaves per call unless welcomeGap is 0.
            // Thanks leave at most one per kind per call, each kind timed from its own last
            // release. For example, with otherGap 30000, a like sent at 10000 blocks the next like
            // until 40000.
            ArrayList<Message>out=new ArrayList<>();ArrayList<Message>welcomes=new ArrayList<>();while(!pendingWelcomes.isEmpty()&&now-lastWelcome>=welcomeGap){welcomes.add(pendingWelcomes.remove());lastWelcome=now;}out.addAll(0,welcomes);HashSet<String>releasedKinds=new HashSet<>();for(Iterator<Map.Entry<String,Message>>i=pendingOther.entrySet().iterator();i.hasNext();){Message m=i.next().getValue();Long last=otherLast.get(m.type);long g=m.type.equals("gift")?giftGap:otherGap;if(releasedKinds.contains(m.type)||(last!=null&&now-last<g))continue;i.remove();releasedKinds.add(m.type);otherLast.put(m.type,now);out.add(m);if(m.type.equals("gift"))giftsSent++;else if(m.type.equals("like"))likesSent++;else followsSent++;}if(!pendingComments.isEmpty()&&now-lastComment>=replyGap){out.add(pendingComments.remove());lastComment=now;commentsSent++;}return out;}
    }
}
