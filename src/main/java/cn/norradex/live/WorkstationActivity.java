package cn.norradex.live;

import android.app.Activity;

/** The launcher; its own issue completes it. */
public class WorkstationActivity extends Activity {}
