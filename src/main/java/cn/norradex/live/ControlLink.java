/*
 * Maps layer checks and status text straight onto AccountLink, so its answers follow the cached
 * account record and its three-minute freshness window.
 */
package cn.norradex.live;

import android.content.Context;

import java.io.IOException;

/** Feature gate that delegates to the account link. */
final class ControlLink {
    static void init(Context context) {
        AccountLink.init(context);
    }

    static String status() {
        return AccountLink.status();
    }

    static void activate(String account, String licenseKey) throws Exception {
        throw new IOException("请登录手机号账号并兑换时长卡，无需单独绑定总控");
    }

    static boolean allows(String layer) {
        return AccountLink.allows(layer);
    }

    /**
     * The thrown message ends with the current status text, so it tells whether the account is
     * signed out or only unverified.
     */
    static void require(String layer) throws IOException {
        if (!allows(layer)) throw new IOException("请登录并刷新账号，等待管理员批准。" + status());
    }
}
