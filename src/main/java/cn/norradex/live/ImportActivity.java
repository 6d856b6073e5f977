package cn.norradex.live;

import android.app.Activity;

/** Imports screenshots, recordings and FAQ documents; its own issue completes it. */
public class ImportActivity extends Activity {}
