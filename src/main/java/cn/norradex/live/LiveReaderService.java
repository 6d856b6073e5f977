/*
 * Reads live-stream chat from supported apps through accessibility events and a once-a-second scan
 * of the active window, then feeds recognized comments, arrivals and other interactions to
 * PlaybackService. The main thread copies events into a small mailbox guarded by eventLock. A
 * background reader thread drains that mailbox and runs the scans. Each scan posts its results
 * back to the main thread, which writes the public static status fields. A generation counter ties
 * all queued work to one arm() call: arm, disarm and onDestroy bump it, and any runnable or posted
 * result whose captured session no longer matches does nothing.
 */
package cn.norradex.live;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LiveReaderService extends AccessibilityService {
    /**
     * The connected service; the static arm, disarm and resume calls reach the reader thread only
     * through it, and only while it is non-null.
     */
    private static volatile LiveReaderService instance;
    public static volatile boolean connected = false;
    public static volatile boolean armed = false;
    public static volatile boolean reply = true;
    public static volatile boolean welcome = true;
    public static volatile String state = "公屏读取未开启";
    public static volatile String recent = "还没有识别到消息";
    public static volatile String diagnostic = "等待直播平台页面";
    public static volatile String recentComment = "";
    public static volatile long lastCommentAt = 0;
    public static volatile long lastRead = 0;
    public static volatile int recognized = 0;
    private static volatile int observedEvents = 0;
    private static volatile String lastPackage = "无";
    private static volatile String lastReaderFailure = "";
    private static final int MAX_PENDING_WELCOMES = 16;
    /**
     * Matches a whole line in one of two forms, an online label followed by a count or a count
     * followed by an online/watching suffix; the digits land in group 1 or group 2 respectively,
     * and the six-digit cap keeps parseInt from overflowing.
     */
    private static final Pattern ONLINE = Pattern.compile("^(?:当前)?在线(?:观众(?:人数)?|人数)\\s*[:：]?\\s*([0-9]{1,6})\\s*人?$|^([0-9]{1,6})\\s*人(?:在线|在看)$");
    private static volatile int onlineValue = -1;
    private static volatile long onlineSeen = 0;
    /**
     * Last value of the gate's pending-question flag as seen on the main thread; arm and disarm
     * clear it.
     */
    private static volatile boolean pendingQuestionSnapshot = false;
    private final Handler main = new Handler(Looper.getMainLooper());
    private HandlerThread readerThread;
    private Handler reader;
    /**
     * Bumped by arm, disarm and onDestroy; work captures the value when queued and stops once it
     * differs.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Only read and written on the reader thread; set by beginSession, so events and scans ignore
     * work for a generation whose reset has not run yet.
     */
    private int readerSession;
    private final LiveMessages.Gate gate = new LiveMessages.Gate();
    private final Rect lastScreen = new Rect();
    private boolean groupPending;
    private long nextGroupWelcome;
    private boolean playbackSeen;
    /**
     * Chat texts taken from events between scans; captureEntry stops adding at 50, and every scan
     * that reaches the merge step clears them.
     */
    private final LinkedHashSet<String> transientEntries = new LinkedHashSet<>();
    private int entryWindow = -1;
    private int lastLiveWindow = -1;
    private long lastEntryEvent;

    /**
     * Latest copied event awaiting the reader thread, replaced by each newer one; its arrival key,
     * when it has one, is kept in pendingArrivalKey.
     */
    private AccessibilityEvent pendingEvent;
    private int pendingEventSession;
    private boolean eventQueued;
    private final Object eventLock = new Object();
    /**
     * Arrival events displaced from pendingEvent, keyed by window and viewer, kept in insertion
     * order so the oldest can be dropped first.
     */
    private final LinkedHashMap<String, AccessibilityEvent> pendingWelcomeEvents =
            new LinkedHashMap<>();
    private String pendingArrivalKey;

    /**
     * Rescans once a second for as long as its session stays active; the finally block reschedules
     * even after a failed scan, so one bad page does not stop reading.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            final int session = readerSession;
            if (!active(session)) return;
            try {
                scan(session);
            } catch (RuntimeException e) {
                failed(session, e);
            } finally {
                if (active(session)) reader.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Resets all per-session reader state on the reader thread itself, so it cannot interleave
     * with a running scan or event read.
     */
    private final Runnable beginSession = new Runnable() {
        @Override
        public void run() {
            // Takes the generation when it runs, not when it was posted, so after two quick arm
            // calls only the newest session is started.
            final int session = generation.get();
            if (!active(session)) return;
            readerSession = session;
            gate.reset();
            transientEntries.clear();
            lastScreen.setEmpty();
            entryWindow = lastLiveWindow = -1;
            lastEntryEvent = 0;
            groupPending = false;
            playbackSeen = false;
            nextGroupWelcome = 0;
            reader.removeCallbacks(poll);
            if (active(session)) reader.post(poll);
        }
    };

    /**
     * Takes everything out of the mailbox under the lock and processes it outside, so the main
     * thread is never blocked by parsing. Held arrivals are handled before the latest event, and
     * only for their arrival lines.
     */
    private final Runnable readEvent = new Runnable() {
        @Override
        public void run() {
            final AccessibilityEvent event;
            final int session;
            final List<AccessibilityEvent> welcomes;
            synchronized (eventLock) {
                event = pendingEvent;
                session = pendingEventSession;
                pendingEvent = null;
                pendingArrivalKey = null;
                eventQueued = false;
                welcomes = new ArrayList<>(pendingWelcomeEvents.values());
                pendingWelcomeEvents.clear();
            }
            for (AccessibilityEvent welcomeEvent : welcomes) {
                readCopiedEvent(welcomeEvent, session, true);
            }
            if (event != null) readCopiedEvent(event, session, false);
        }
    };

    /**
     * Reports the count only while armed and for 5 seconds after it was last seen; for example,
     * seen at 10000 ms and queried at 15001 ms returns -1.
     */
    static int onlineCount() {
        return armed && SystemClock.elapsedRealtime() - onlineSeen <= 5000 ? onlineValue : -1;
    }

    static boolean pendingQuestions() {
        return armed && reply && pendingQuestionSnapshot;
    }

    /**
     * Re-arms with replies and welcomes on only when the service is connected, playback is
     * running, interactions are allowed and the saved opt-in is true; it never re-arms a session
     * that is already armed.
     */
    static void resumeIfEnabled(Context context) {
        if (!armed && connected && PlaybackService.running
                && ControlLink.allows("interactions")
                && context.getSharedPreferences("workstation", MODE_PRIVATE)
                    .getBoolean("readerOptIn", false)) {
            arm(true, true);
        }
    }

    /**
     * Work for a session counts only while this object is the current instance, connected, armed,
     * and the generation has not moved on.
     */
    private boolean active(int session) {
        return this == instance && connected && armed && generation.get() == session;
    }

    /**
     * Bumping the generation first makes any scan already in flight discard its results before the
     * static counters are reset. When no reader thread exists yet, only the static flags change.
     */
    public static void arm(boolean replyEnabled, boolean welcomeEnabled) {
        LiveReaderService service = instance;
        if (service != null) service.generation.incrementAndGet();
        reply = replyEnabled;
        welcome = welcomeEnabled;
        recognized = 0;
        recent = "等待新的评论和进场提示";
        recentComment = "";
        lastCommentAt = 0;
        pendingQuestionSnapshot = false;
        onlineValue = -1;
        onlineSeen = 0;
        armed = true;
        state = "连接弹幕成功，等待直播公屏消息";
        lastRead = 0;
        diagnostic = "本次尚未读到直播平台文字";
        observedEvents = 0;
        lastPackage = "无";
        // Old polls, a pending session start and queued events are dropped before the new session
        // start is posted, so nothing from the previous session reaches the reset state.
        if (service != null && service.reader != null) {
            service.reader.removeCallbacks(service.poll);
            service.reader.removeCallbacks(service.beginSession);
            service.clearEvents();
            service.reader.post(service.beginSession);
        }
    }

    /**
     * Clears armed before bumping the generation, so active() turns false for every queued task
     * whichever check they reach first.
     */
    public static void disarm() {
        armed = false;
        pendingQuestionSnapshot = false;
        LiveReaderService service = instance;
        if (service != null) {
            service.generation.incrementAndGet();
            if (service.reader != null) {
                service.reader.removeCallbacks(service.poll);
                service.reader.removeCallbacks(service.beginSession);
            }
            service.clearEvents();
        }
        state = "互动已停止";
        PlaybackService.cancelInteractions();
    }

    /**
     * Shows the package name in parentheses only when the platform name differs from it. Idle time
     * is whole seconds since the last successful scan, for example 12500 ms elapsed gives 12.
     */
    public static String report() {
        String platform = LiveMessages.platformName(lastPackage);
        String window = "无".equals(lastPackage) || platform.equals(lastPackage)
                ? lastPackage : platform + "（" + lastPackage + "）";
        long idle = (SystemClock.elapsedRealtime() - lastRead) / 1000;
        return "系统读取服务：" + (connected ? "已连接" : "未连接，请检查无障碍设置")
                + "\n弹幕连接：" + (armed ? "连接成功" : "未连接或已停止")
                + "\n直播平台页面事件：" + observedEvents + " 次"
                + "\n当前窗口：" + window
                + "\n最近读取：" + (lastRead == 0 ? "尚未读到直播页面" : idle + "秒前")
                + "\n" + state + "\n互动处理：" + PlaybackService.interactionStatus
                + "\n播放状态：" + PlaybackService.status + "\n\n"
                + diagnostic + (lastReaderFailure.isEmpty() ? "" : "\n最近读取异常：" + lastReaderFailure);
    }

    /**
     * The reader thread is created only once; a repeated connect reuses the existing one.
     */
    @Override
    protected void onServiceConnected() {
        Diagnostics.install(this);
        StudioConfig.init(this);
        if (reader == null) {
            readerThread = new HandlerThread("studio-live-reader", Process.THREAD_PRIORITY_BACKGROUND);
            readerThread.start();
            reader = new Handler(readerThread.getLooper());
        }
        instance = this;
        connected = true;
        state = "读取服务已开启，尚未开始本次互动";
        resumeIfEnabled(this);
    }

    /**
     * Runs on the main thread. The event is copied because the framework reuses the original after
     * this returns. Only the newest event is kept, except that arrival events are held aside so a
     * burst of later updates cannot hide them.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getPackageName() == null || !supported(String.valueOf(event.getPackageName()))) return;
        if (!armed || reader == null) return;
        observedEvents++;
        final int session = generation.get();
        if (!active(session)) return;
        final AccessibilityEvent copied;
        try {
            copied = AccessibilityEvent.obtain(event);
        } catch (RuntimeException e) {
            return;
        }
        // The key is computed outside the lock because it parses text.
        String key = arrivalKey(copied);
        AccessibilityEvent evicted;
        synchronized (eventLock) {
            // An arrival event is kept aside instead of being replaced by the next one
            evicted = pendingEvent;
            // put returns an older event only when the same window and viewer key is already held,
            // and then the map does not grow. So at most one event, either the replaced copy or
            // the oldest held one past 16, needs recycling.
            if (pendingArrivalKey != null) {
                evicted = pendingWelcomeEvents.put(pendingArrivalKey, pendingEvent);
                if (pendingWelcomeEvents.size() > MAX_PENDING_WELCOMES) {
                    Iterator<AccessibilityEvent> oldest =
                            pendingWelcomeEvents.values().iterator();
                    evicted = oldest.next();
                    oldest.remove();
                }
            }
            // When the displaced event had no arrival key, it stays in evicted and is recycled
            // below.
            pendingEvent = copied;
            pendingArrivalKey = key;
            pendingEventSession = session;
            // Only one readEvent is posted per batch; later events just replace the mailbox
            // contents until it runs.
            if (!eventQueued) {
                eventQueued = true;
                reader.post(readEvent);
            }
        }
        // Recycled outside the lock so the framework call never runs while eventLock is held.
        recycle(evicted);
    }

    /**
     * Treats 2 to 6 text parts as one row and returns the joined text only when it parses as an
     * arrival.
     */
    private static String joinedArrival(List<CharSequence> parts) {
        if (parts.size() < 2 || parts.size() > 6) return null;
        String joined = TextUtils.join(" ", parts);
        LiveMessages.Message message = LiveMessages.parse(joined);
        return message != null && message.enter ? joined : null;
    }

    /**
     * The window id prefix keeps the same viewer arriving in two windows under two keys. The
     * joined row is tried first, then each part alone. Events with more than 6 parts are never
     * treated as arrivals.
     */
    private static String arrivalKey(AccessibilityEvent event) {
        List<CharSequence> parts = event.getText();
        String joined = joinedArrival(parts);
        if (joined != null) return event.getWindowId() + ":" + LiveMessages.parse(joined).key();
        if (parts.size() > 6) return null;
        for (CharSequence value : parts) {
            LiveMessages.Message message = value == null ? null : LiveMessages.parse(value.toString());
            if (message != null && message.enter) {
                return event.getWindowId() + ":" + message.key();
            }
        }
        return null;
    }

    /**
     * The event is always recycled, whether it was processed, skipped for a stale session, or
     * failed.
     */
    private void readCopiedEvent(AccessibilityEvent event, int session, boolean welcomeOnly) {
        try {
            if (active(session) && readerSession == session) {
                captureEntry(event, session, welcomeOnly);
            }
        } catch (RuntimeException e) {
            recordFailure(session, "读取页面事件", e);
        } finally {
            recycle(event);
        }
    }

    /**
     * Removes a queued readEvent and recycles everything in the mailbox, since nothing else will
     * recycle these copies.
     */
    private void clearEvents() {
        if (reader != null) reader.removeCallbacks(readEvent);
        AccessibilityEvent single;
        final List<AccessibilityEvent> welcomes;
        synchronized (eventLock) {
            single = pendingEvent;
            pendingEvent = null;
            pendingArrivalKey = null;
            eventQueued = false;
            welcomes = new ArrayList<>(pendingWelcomeEvents.values());
            pendingWelcomeEvents.clear();
        }
        recycle(single);
        for (AccessibilityEvent event : welcomes) recycle(event);
    }

    private static void recycle(AccessibilityEvent event) {
        if (event != null) {
            try {
                event.recycle();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void recycle(AccessibilityNodeInfo node) {
        if (node != null) {
            try {
                node.recycle();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Depends on a previous scan: it needs a non-empty lastScreen and the event's window equal to
     * the last live window. Events from the field or password nodes are ignored.
     */
    private void captureEntry(AccessibilityEvent event, int session, boolean welcomeOnly) {
        if (lastScreen.isEmpty() || event.getWindowId() != lastLiveWindow
                || transientEntries.size() >= 50) return;
        AccessibilityNodeInfo source = null;
        try {
            source = event.getSource();
            if (!active(session) || source == null || !source.isVisibleToUser()
                        || source.isEditable() || source.isPassword()) return;
                Rect bounds = new Rect();
                source.getBoundsInScreen(bounds);
                // Only the lower feed area of the last live screen counts
                if (bounds.isEmpty()
                        || bounds.centerY() < lastScreen.top + lastScreen.height() * 0.28
                        || bounds.centerY() >= lastScreen.bottom - lastScreen.height() * .025) return;
                // A new window invalidates entries gathered from the previous one.
                if (entryWindow != event.getWindowId()) {
                    entryWindow = event.getWindowId();
                    transientEntries.clear();
                }
                ArrayList<CharSequence> candidates = new ArrayList<>(event.getText());
                candidates.add(source.getText());
                candidates.add(source.getContentDescription());
                List<CharSequence> eventText = event.getText();
                // Two or three parts are always joined as a possible name-and-text row; other
                // sizes are joined only when the result is an arrival.
                if (eventText.size() == 2 || eventText.size() == 3) {
                    candidates.add(TextUtils.join(" ", eventText));
                } else {
                    String arrival = joinedArrival(eventText);
                    if (arrival != null) candidates.add(arrival);
                }
                for (CharSequence candidate : candidates) {
                    if (!active(session)) return;
                    if (candidate == null) continue;
                    String text = candidate.toString().trim();
                    LiveMessages.Message message = LiveMessages.parse(text);
                    // Held arrival events contribute only arrival messages, so their other text is
                    // not counted twice.
                    if (message != null && (!welcomeOnly || message.enter)) {
                        transientEntries.add(text);
                        lastEntryEvent = SystemClock.elapsedRealtime();
                    }
                }
        } finally {
            recycle(source);
        }
    }

    /**
     * Status is written on the main thread, and it is dropped when the session ended before the
     * post ran.
     */
    private void postState(int session, String current, String message) {
        main.post(() -> {
            if (active(session)) {
                lastPackage = current;
                state = message;
            }
        });
    }

    /**
     * Keeps only the location, exception class and top stack frame, and records nothing for a
     * stale session.
     */
    private void recordFailure(int session, String location, RuntimeException error) {
        if (!active(session)) return;
        StackTraceElement[] stack = error.getStackTrace();
        String point = stack.length == 0 ? "" : " · " + stack[0].toString();
        lastReaderFailure = location + " · " + error.getClass().getSimpleName() + point;
    }

    private void failed(int session, RuntimeException e) {
        recordFailure(session, "扫描公屏", e);
        main.post(() -> {
            if (active(session)) state = "本次页面读取失败，等待下一次页面更新";
        });
    }

    /**
     * One pass: read the active window, reject unsupported packages and analytics pages, collect
     * feed text, add recent event captures, then run the gate and queue promotions. All shared
     * status updates go through one main-thread post at the end.
     */
    private void scan(int session) {
        if (!active(session) || !ControlLink.allows("interactions")) return;
        AccessibilityNodeInfo root = null;
        try {
            root = getRootInActiveWindow();
            if (!active(session)) return;
            if (root == null) {
                postState(session, "无活动窗口", "当前页面无可读取文字");
                return;
            }
            String packageName = String.valueOf(root.getPackageName());
            if (!supported(packageName)) {
                transientEntries.clear();
                lastLiveWindow = -1;
                postState(session, packageName, "请切回已支持平台的直播公屏");
                return;
            }
            Rect screen = new Rect();
            root.getBoundsInScreen(screen);
            ArrayList<String> found = new ArrayList<>();
            // The one-element array is a node counter shared across the whole recursion, so the
            // 600-node cap applies to the entire tree.
            walk(root, screen, found, new int[]{0}, 0, session);
            if (!active(session)) return;
            LinkedHashSet<String> live = new LinkedHashSet<>(found);
            if (LiveMessages.isAnalyticsPage(live)) {
                transientEntries.clear();
                lastLiveWindow = -1;
                postState(session, packageName, "检测到直播数据页，请返回显示公屏的直播画面");
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // Event captures are merged only for the same window and only if the last one is at
            // most 1.5 s old; they are cleared either way so they are never reused.
            if (root.getWindowId() == entryWindow
                        && now - lastEntryEvent <= 1500) live.addAll(transientEntries);
            transientEntries.clear();
            lastScreen.set(screen);
            lastLiveWindow = root.getWindowId();
            List<String> fresh = new ArrayList<>(live);
            int comments = 0;
            int enters = 0;
            StringBuilder samples = new StringBuilder();
            int recognizedNow = 0;
            for (String value : fresh) {
                LiveMessages.Message parsed = LiveMessages.parse(value);
                if (parsed == null) continue;
                recognizedNow++;
                if (parsed.enter) enters++;
                else if (parsed.type.equals("comment")) comments++;
                if (samples.length() < 1200) samples.append(value).append('\n');
            }
            String result = "最近一次识别到公屏文字：评论 " + comments + " 条，进场 "
                    + enters + " 条\n" + samples;
            // The config is read on every scan, so setting changes take effect within about a
            // second.
            JSONObject config = StudioConfig.read();
            // Gap values default to 3, 300, 15 and 30 when missing; the second argument is always
            // 0.
            gate.configure(config.optInt("replyGap", 3), 0,
                    config.optInt("sameViewerGap", 300),
                    config.optInt("giftGap", 15), config.optInt("likeGap", 30));

            // The first online-count line on screen wins
            int onlineNow = -1;
            for (String value : fresh) {
                Matcher matcher = ONLINE.matcher(value);
                if (!matcher.matches()) continue;
                String raw = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
                if (raw != null) {
                    onlineNow = Integer.parseInt(raw);
                    break;
                }
            }
            final int online = onlineNow;
            // Arrivals are grouped only when per-viewer welcomes are off and the audience is at
            // least max(1, welcomeCrowd). With the default 30, an online count of 45 groups and 12
            // does not; with no count seen (-1), arrivals are never grouped.
            final boolean publicWelcome =
                    !config.optBoolean("welcomeEach", true) && online >= 0
                            && online >= Math.max(1, config.optInt("welcomeCrowd", 30));
            boolean playing = PlaybackService.running;
            // When playback stops, the gate and any pending group welcome are reset once, so old
            // messages are not replayed on restart.
            if (!playing && playbackSeen) {
                gate.reset();
                groupPending = false;
            }
            playbackSeen = playing;
            List<LiveMessages.Message> messages = playing
                    ? gate.accept(fresh, now, true) : Collections.emptyList();
            String guard = gate.summary();
            ArrayList<LiveMessages.Message> promotions = new ArrayList<>();
            boolean skipped = false;
            for (LiveMessages.Message message : messages) {
                boolean allowed;
                // Welcomes and comments need both the session switch and the config flag. Any
                // other type needs "<type>Enabled" set explicitly, defaulting to off.
                if (message.type.equals("welcome")) {
                    allowed = welcome && config.optBoolean("welcomeEnabled", true);
                } else if (message.type.equals("comment")) {
                    allowed = reply && config.optBoolean("replyEnabled", true);
                } else {
                    allowed = config.optBoolean(message.type + "Enabled", false);
                }
                if (allowed && message.enter && publicWelcome) {
                    // The deadline is set only by the first arrival of a group, and later arrivals
                    // do not push it back. At a minimum of 5 s, welcomeGroupSeconds 60 with the
                    // first arrival at now 100000 gives 160000.
                    if (!groupPending) {
                        nextGroupWelcome = now + Math.max(5,
                                config.optInt("welcomeGroupSeconds", 60)) * 1000L;
                    }
                    groupPending = true;
                } else if (allowed) {
                    promotions.add(message);
                } else {
                    skipped = true;
                }
            }
            // A pending group is cancelled once playback stops or per-viewer or welcome settings
            // change.
            if (!playing || config.optBoolean("welcomeEach", true)
                    || !config.optBoolean("welcomeEnabled", true)) groupPending = false;
            if (groupPending && now >= nextGroupWelcome) {
                groupPending = false;
                // One synthetic group arrival replaces the individual welcomes collected since the
                // deadline was set.
                promotions.add(new LiveMessages.Message("新来的朋友们", "group", true));
            }
            boolean questionPending = config.optBoolean("replyEnabled", true)
                    && gate.pendingQuestions();
            final int messageTotal = recognizedNow;
            final boolean replyPending = questionPending;
            final boolean skippedAny = skipped;
            // The final copies let the main-thread lambda see this scan's values. The session is
            // rechecked there because disarm may have run in between.
            main.post(() -> {
                if (!active(session)) return;
                lastPackage = packageName;
                lastRead = now;
                if (online >= 0) {
                    onlineValue = online;
                    onlineSeen = now;
                }
                if (messageTotal > 0) {
                    diagnostic = result + "\n" + guard + "\n自动回答："
                            + (config.optBoolean("replyEnabled", true) ? "开" : "关")
                            + "；感谢礼物：" + (config.optBoolean("giftEnabled", false)
                                ? "开" : "关")
                            + "；感谢点赞：" + (config.optBoolean("likeEnabled", false)
                                ? "开" : "关");
                } else if (recognized == 0 && diagnostic.startsWith("本次")) {
                    diagnostic = "本次尚未识别到评论或进场提示";
                }
                state = messageTotal > 0 ? "已读到可识别公屏格式，等待新消息"
                        : "正在读取页面；暂未识别到评论格式";
                // recognized and recent advance for every message the gate accepted, including
                // ones whose options are off; only promotions reach PlaybackService.
                pendingQuestionSnapshot = replyPending;
                for (LiveMessages.Message message : messages) {
                    recognized++;
                    recent = message.enter ? message.name + " 进入直播间"
                            : message.name + "：" + message.text;
                    if (message.type.equals("comment")) {
                        recentComment = recent;
                        lastCommentAt = now;
                    }
                }
                if (skippedAny) PlaybackService.interactionStatus = "已识别，当前互动选项关闭";
                for (LiveMessages.Message message : promotions) {
                    PlaybackService.offerInteraction(message);
                }
            });
        } catch (RuntimeException e) {
            failed(session, e);
        } finally {
            recycle(root);
        }
    }

    /**
     * Both events and scans are limited to this fixed list of package names.
     */
    private static boolean supported(String packageName) {
        return Arrays.asList(
                "com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite",
                "com.ss.android.ugc.livepro", "com.smile.gifmaker",
                "com.kuaishou.nebula", "com.xingin.xhs", "com.tencent.mm",
                "com.xunmeng.pinduoduo", "com.taobao.taobao", "com.taobao.live",
                "com.jingdong.app.mall").contains(packageName);
    }

    /**
     * Depth-first collection, limited to depth 22 and 600 nodes per scan, that skips invisible,
     * editable and password nodes. Unlike captureEntry, a node counts as feed only when its top
     * edge is at least 28% down and its centre is above the bottom 2.5%.
     */
    private void walk(AccessibilityNodeInfo node, Rect screen, List<String> output,
                      int[] seen, int depth, int session) {
        if (!active(session) || depth > 22 || ++seen[0] > 600
                || node.isPassword() || node.isEditable() || !node.isVisibleToUser()) {
            return;
        }
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        boolean inFeed = bounds.top >= screen.top + screen.height() * 0.28
                && bounds.centerY() < screen.bottom - screen.height() * .025;
        if (inFeed) {
            CharSequence text = node.getText();
            if (text != null && !text.toString().trim().isEmpty()) {
                output.add(text.toString().trim());
            }
            CharSequence description = node.getContentDescription();
            // A content description is kept only when it parses as a message, so plain icon labels
            // are not collected.
            if (description != null && LiveMessages.parse(description.toString()) != null) {
                output.add(description.toString().trim());
            }
            int children = node.getChildCount();
            // Small rows may split name and text across child views
            if (children >= 2 && children <= 6) {
                ArrayList<String> parts = new ArrayList<>();
                for (int i = 0; i < children && active(session); i++) {
                    AccessibilityNodeInfo child = node.getChild(i);
                    if (child == null) continue;
                    try {
                        if (child.isVisibleToUser() && !child.isPassword()
                                && !child.isEditable() && child.getText() != null) {
                            parts.add(child.getText().toString().trim());
                        }
                    } finally {
                        recycle(child);
                    }
                }
                // Joined only when the second part is not itself a message and not the question
                // label. A split comment is preferred, then the joined pair when there are exactly
                // two parts or it is an arrival, then a split interaction.
                if (parts.size() >= 2 && LiveMessages.parse(parts.get(1)) == null
                        && !parts.get(1).equals("提问")) {
                    String joined = parts.get(0) + " " + parts.get(1);
                    LiveMessages.Message direct = LiveMessages.parse(joined);
                    String comment = LiveMessages.splitComment(parts);
                    if (comment != null) output.add(comment);
                    else if (direct != null && (parts.size() == 2 || direct.enter)) output.add(joined);
                    else {
                        String interaction = LiveMessages.splitInteraction(parts);
                        if (interaction != null) output.add(interaction);
                    }
                }
            }
        }
        // The loop also stops once the shared counter reaches 600, and each child is recycled
        // after its subtree is done.
        for (int i = 0; i < node.getChildCount() && seen[0] < 600 && active(session); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                try {
                    walk(child, screen, output, seen, depth + 1, session);
                } finally {
                    recycle(child);
                }
            }
        }
    }

    @Override
    public void onInterrupt() {
        state = "公屏读取暂时中断，正在等待下一次扫描";
    }

    /**
     * The generation is bumped first so in-flight work stops. Shared static state is torn down
     * only if this is the current instance. quitSafely lets messages already due finish, and those
     * then fail the active() check.
     */
    @Override
    public void onDestroy() {
        generation.incrementAndGet();
        if (this == instance) {
            disarm();
            instance = null;
            connected = false;
        }
        clearEvents();
        if (reader != null) reader.removeCallbacksAndMessages(null);
        if (readerThread != null) readerThread.quitSafely();
        super.onDestroy();
    }
}
