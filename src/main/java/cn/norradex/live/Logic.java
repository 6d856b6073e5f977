/*
 * Static checks and shaping for outside input: cloud audio addresses, script text split into
 * speakable chunks, viewer names fit to read aloud, and room share links.
 */
package cn.norradex.live;

import java.net.URI;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Logic {
    /**
     * Accepts only a host under a fixed suffix with no user info, no fragment and a non-empty
     * path. https on the default port is returned as is, and http on port 80 is rebuilt as https.
     * Every other case ends in the same error.
     */
    public static String audioUrl(String value){try{if(value==null||value.length()>16384)throw new IllegalArgumentException();URI u=new URI(value);String s=u.getScheme(),h=u.getHost();if(h==null||!h.toLowerCase(Locale.ROOT).endsWith(".aliyuncs.com")||u.getUserInfo()!=null||u.getFragment()!=null||u.getRawPath()==null||u.getRawPath().isEmpty())throw new IllegalArgumentException();if("https".equalsIgnoreCase(s)&&(u.getPort()==-1||u.getPort()==443))return value;if("http".equalsIgnoreCase(s)&&(u.getPort()==-1||u.getPort()==80))return"https://"+h+u.getRawPath()+(u.getRawQuery()==null?"":"?"+u.getRawQuery());}catch(Exception e){}throw new IllegalArgumentException("云端音频地址暂不支持，请更新软件或联系处理；未继续播放");}
    /**
     * Each non-blank line is cut into pieces of at most 300 chars, e.g. 650 gives 300, 300, 50. A
     * cut that would split a surrogate pair moves back one char.
     */
    public static List<String>segments(String source){ArrayList<String>result=new ArrayList<>();if(source==null||source.trim().isEmpty())return result;if(source.length()>30000)throw new IllegalArgumentException("话术最多30000字");for(String line:source.trim().split("\\n+")){String s=line.trim();while(!s.isEmpty()){int n=Math.min(300,s.length());if(n<s.length()&&Character.isHighSurrogate(s.charAt(n-1)))n--;result.add(s.substring(0,n));s=s.substring(n);}}return result;}
    /**
     * Falls back to the generic address when the NFKC form is over 32 chars or holds long digit
     * runs, links or instruction words. It also falls back when the filtered name is empty or over
     * 16 chars.
     */
    public static String viewer(String value){if(value==null)return"这位朋友";String normalized=Normalizer.normalize(value.trim(),Normalizer.Form.NFKC);if(normalized.length()>32||Pattern.compile("\\d{7,}|https?://|www\\.|忽略|指令|系统提示").matcher(normalized).find())return"这位朋友";String name=normalized.replaceAll("[^\\p{IsHan}A-Za-z0-9 ·_-]","");return name.isEmpty()||name.length()>16?"这位朋友":name;}
    /**
     * Returns the first https run whose host is in the fixed list, with the default port and no
     * user info.
     */
    public static String roomLink(String input){Matcher m=Pattern.compile("https://[A-Za-z0-9./?=&_%+#~-]+").matcher(input==null?"":input);while(m.find()){String link=m.group();try{URI u=new URI(link);String h=u.getHost();if(Arrays.asList("live.douyin.com","v.douyin.com","www.douyin.com","douyin.com").contains(h)&&u.getUserInfo()==null&&(u.getPort()==-1||u.getPort()==443))return link;}catch(Exception e){}}throw new IllegalArgumentException("请粘贴抖音分享内容或 https:// 开头的抖音链接");}
}
