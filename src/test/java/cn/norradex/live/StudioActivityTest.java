package cn.norradex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StudioActivityTest {
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    @Test public void homeAndPageOpen() {
        StudioActivity home = Robolectric.buildActivity(StudioActivity.class).setup().get();
        assertTrue(texts(home.getWindow().getDecorView()).contains("‹  云帆助手 · 我的"));
        assertEquals(R.style.AppTheme, home.getPackageManager().resolveActivity(new Intent(home, StudioActivity.class), 0).activityInfo.getThemeResource());
        StudioActivity page = Robolectric.buildActivity(StudioActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StudioActivity.class).putExtra("page", "interaction")).setup().get();
        assertTrue(texts(page.getWindow().getDecorView()).contains("保存设置"));
    }
}
