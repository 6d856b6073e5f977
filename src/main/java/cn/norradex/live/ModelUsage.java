/*
 * Counts model calls and reported token usage per session in static state. start opens a session,
 * and requested hands it back to pass to completed. stop moves it to last and saves it. init must
 * run first for anything to persist.
 */
package cn.norradex.live;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

final class ModelUsage {
    /**
     * pending is calls not yet completed, and unreported is completed calls with no usage block.
     * For example, 5 calls, 4 finished and 3 reported give 1 and 1.
     */
    static final class Session { private int calls,finished,reported;private long tokens;private JSONObject json()throws JSONException{return new JSONObject().put("calls",calls).put("tokens",tokens).put("pending",calls-finished).put("unreported",finished-reported);}}
    private static SharedPreferences prefs;private static Session active,last;
    static synchronized void init(Context c){prefs=c.getSharedPreferences("model-usage",Context.MODE_PRIVATE);}
    static synchronized void start(){active=new Session();}
    static synchronized void stop(){if(active==null)return;last=active;active=null;persist();}
    static synchronized Session requested(){if(active!=null)active.calls++;return active;}
    /**
     * The total falls back to prompt plus completion. A completion arriving after stop saves
     * again, since that session is then last.
     */
    static synchronized void completed(Session session,JSONObject response){if(session==null)return;session.finished++;JSONObject usage=response==null?null:response.optJSONObject("usage");if(usage!=null){long prompt=usage.optLong("prompt_tokens",-1),completion=usage.optLong("completion_tokens",-1),total=usage.optLong("total_tokens",-1);if(total<0&&prompt>=0&&completion>=0)total=prompt+completion;if(total>=0){session.reported++;session.tokens+=total;}}if(session==last)persist();}
    static synchronized JSONObject snapshot()throws JSONException{if(active!=null)return active.json().put("active",true);if(last!=null)return last.json();return new JSONObject(prefs==null?"{}":prefs.getString("last","{}"));}
    private static void persist(){if(prefs==null)return;try{prefs.edit().putString("last",last.json().toString()).apply();}catch(JSONException ignored){}}
}
