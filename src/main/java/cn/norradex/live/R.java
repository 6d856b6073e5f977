package cn.norradex.live;

/** Resource identifiers. */
public final class R {
  public static final class drawable { public static final int icon = 0x7f010000; }
  public static final class string { public static final int reader_description = 0x7f020000; }
  public static final class style { public static final int AppTheme = 0x7f030000; }
  public static final class xml { public static final int live_reader = 0x7f040000; }
}
