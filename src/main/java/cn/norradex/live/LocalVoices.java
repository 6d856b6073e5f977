/*
 * Picks a locally installed Chinese text-to-speech voice, either by exact name or from the
 * engine's default.
 */
package cn.norradex.live;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

final class LocalVoices {
    /**
     * Keeps only Chinese, offline voices not flagged notInstalled, sorted by name so the order is
     * stable.
     */
    static List<Voice> available(TextToSpeech t){ArrayList<Voice>voices=new ArrayList<>();Set<Voice>installed=t.getVoices();if(installed!=null)for(Voice v:installed)if(v!=null&&"zh".equals(v.getLocale().getLanguage())&&!v.isNetworkConnectionRequired()&&(v.getFeatures()==null||!v.getFeatures().contains("notInstalled")))voices.add(v);Collections.sort(voices,(a,b)->a.getName().compareTo(b.getName()));return voices;}
    /**
     * A non-empty name must match exactly or null comes back, with no fallback. Otherwise the
     * engine's current voice is used if listed, else the first.
     */
    static Voice choose(TextToSpeech t,String name){List<Voice>voices=available(t);if(!name.isEmpty())return voices.stream().filter(v->v.getName().equals(name)).findFirst().orElse(null);Voice d=t.getVoice();if(voices.contains(d))return d;return voices.isEmpty()?null:voices.get(0);}
}
