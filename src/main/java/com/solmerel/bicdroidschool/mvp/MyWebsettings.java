/*
 * Applies the library's default WebView settings, then extends the user agent with an app-specific
 * string from UserAgentUtils.
 */
package com.solmerel.bicdroidschool.mvp;

import android.content.Context;
import android.webkit.WebView;

import com.solmerel.bicdroidschool.utils.UserAgentUtils;
import com.just.library.AgentWebSettings;
import com.just.library.WebDefaultSettingsManager;

public class MyWebsettings extends WebDefaultSettingsManager {
    private Context context;

    public MyWebsettings(Context context) {
        this.context = context;
    }

    @Override
    public AgentWebSettings toSetting(WebView webView) {
        // Defaults go first so the agent string read next is the one they leave, and the app
        // string is appended after a slash.
        super.toSetting(webView);
        String userAgent = getWebSettings().getUserAgentString();
        String zhengDa = UserAgentUtils.Companion.getUserAgent(context);
        getWebSettings().setUserAgentString(userAgent + "/" + zhengDa);
        return this;
    }

}
