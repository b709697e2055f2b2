/*
 * Robolectric tests that drive MainActivity through its Capacitor bridge and check how back
 * presses and the page's answers decide between a dialog, a page reset or finishing. Each test
 * starts from the activity and WebView captured in start(). A back press makes the activity
 * evaluate a script in the WebView. answer() then plays the page's reply into that script's
 * callback and returns the dialog that results, and click() presses one of its buttons, so tests
 * call them in that order.
 */
package com.bravadex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // The device's installed WebView, which Capacitor's bridge needs at version 60 or more.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs the activity through create, start and resume, so the bridge and its
        // WebView exist before the next line reads them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void starts() {
        // The bridge serves the app from a local origin, and the page bridge must be registered
        // under the name the page calls.
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("NativeAndroidApp"));
    }

    @Test
    public void backOnHomePageAsksBeforeClosing() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The reply is quoted because evaluateJavascript hands back JSON, so a string arrives
        // wrapped in quotes.
        AlertDialog dialog = answer("\"HOME_PAGE\"");
        assertEquals("Uygulamadan \u00c7\u0131k\u0131ls\u0131n m\u0131? \ud83d\udc4b", shadowOf(dialog).getTitle());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(answer("\"HOME_PAGE\""), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backDuringGameLeavesTheGame() {
        // A true result shows the key press was consumed by the activity instead of going to
        // default handling.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = answer("\"IN_GAME\"");
        assertEquals("Oyundan \u00c7\u0131k\u0131ls\u0131n m\u0131? \ud83d\udeaa", shadowOf(dialog).getTitle());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("stopTimer()") && script.contains("isGameActive=false")
            && script.contains("location.reload()"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backThatThePageTakesShowsNoDialog() {
        // null stands for the WebView giving no result. Both cases must leave no dialog and keep
        // the activity open.
        for (String value : new String[] {"\"JS_HANDLED\"", null}) {
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertNull(answer(value));
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageClosesTheApp() throws Exception {
        Object nativeApp = shadowOf(webView).getJavascriptInterface("NativeAndroidApp");
        Method exitApp = nativeApp.getClass().getMethod("exitApp");
        // The interface's class need not be public, so reflection is told to allow the call.
        exitApp.setAccessible(true);
        exitApp.invoke(nativeApp);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutWebViewCloses() throws Exception {
        // Clearing the private bridge makes the activity find no WebView, so back must finish at
        // once without asking the page.
        Field bridge = BridgeActivity.class.getDeclaredField("bridge");
        bridge.setAccessible(true);
        bridge.set(activity, null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Hands the page's answer, JSON-encoded as a WebView gives it, to the back script's callback.
    private AlertDialog answer(String value) {
        // Idling first runs queued main-thread work so the script has been evaluated and its
        // callback recorded. The second idle runs whatever the callback posts before the newest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets work that the button's handler posts to the main thread, such as finishing
        // or running a script, complete before asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
