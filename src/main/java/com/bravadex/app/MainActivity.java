/*
 * Routes every back action, from the back dispatcher and from the BACK key, into a script run in
 * the Capacitor bridge's WebView, and acts on the string the script returns. A page-defined
 * onAndroidBackPressed function takes priority. Otherwise a truthy isGameActive global leads to a
 * leave-game dialog, and anything else leads to an exit-app dialog. The page can also close the
 * activity through exitApp on the NativeAndroidApp interface.
 */
package com.bravadex.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Geri tuşunu yakalayıp akıllı geri işlemine yönlendirir
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleSmartBack();
            }
        });

        // Sayfanın uygulamayı kapatabilmesi için köprü kurulumu
        if (bridge != null && bridge.getWebView() != null) {
            WebView webView = bridge.getWebView();

            // The interface is registered only if the WebView exists during onCreate. exitApp is
            // called from JavaScript off the UI thread, so it posts finish to the UI thread.
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void exitApp() {
                    runOnUiThread(() -> finish());
                }
            }, "NativeAndroidApp");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the system's default back handling never runs for
        // BACK pressed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleSmartBack();
            return true; // Android'in geri gitmesini engelle
        }
        return super.onKeyDown(keyCode, event);
    }

    private void handleSmartBack() {
        // Without a bridge or WebView there is no page to ask, so back closes the activity
        // directly.
        if (bridge != null && bridge.getWebView() != null) {
            WebView appView = bridge.getWebView();
            appView.post(() -> {
                String js = "(function() {" +
                    "  if (typeof window.onAndroidBackPressed === 'function') {" +
                    "    window.onAndroidBackPressed();" +
                    "    return 'JS_HANDLED';" +
                    "  }" +
                    "  if (typeof isGameActive !== 'undefined' && isGameActive) {" +
                    "    return 'IN_GAME';" +
                    "  }" +
                    "  return 'HOME_PAGE';" +
                    "})()";

                // evaluateJavascript returns a JSON-encoded value, so "\"IN_GAME\"" becomes
                // IN_GAME after the quotes are stripped. A null value becomes empty and matches no
                // branch.
                appView.evaluateJavascript(js, value -> {
                    // JS'den dönen değerdeki tırnak işaretlerini temizliyoruz
                    String res = value != null ? value.replace("\"", "") : "";
                    
                    // Any other result, including JS_HANDLED, shows no dialog.
                    if ("IN_GAME".equals(res)) {
                        runOnUiThread(this::showLeaveGameDialog);
                    } else if ("HOME_PAGE".equals(res)) {
                        runOnUiThread(this::showExitAppDialog);
                    }
                    // JS_HANDLED ise sayfa geri tuşunu kendisi işledi, biz karışmayız.
                });
            });
        } else {
            finish();
        }
    }

    private void showLeaveGameDialog() {
        new AlertDialog.Builder(this)
            .setTitle("Oyundan \u00c7\u0131k\u0131ls\u0131n m\u0131? \ud83d\udeaa")
            .setMessage("Devam eden yar\u0131\u015fman\u0131z var. \u00c7\u0131karsan\u0131z puan\u0131n\u0131z kaydedilmeyecektir. Ana sayfaya d\u00f6nmek istiyor musunuz?")
            .setPositiveButton("Evet, Ana Sayfaya D\u00f6n", (dialog, which) -> {
               // Stops the page timer if one exists, clears isGameActive, then reloads the page.
               // If the WebView is gone, confirming just closes the dialog.
               if (bridge != null && bridge.getWebView() != null) {
                   bridge.getWebView().evaluateJavascript(
                       "if(typeof stopTimer==='function') stopTimer(); " +
                       "typeof isGameActive !== 'undefined' ? isGameActive=false : null; " +
                       "location.reload();", null);
               }
            })
            .setNegativeButton("Oyuna Devam Et", null)
            .show();
    }

    /**
     * Confirming finishes the activity, and cancelling only dismisses the dialog.
     */
    private void showExitAppDialog() {
        new AlertDialog.Builder(this)
            .setTitle("Uygulamadan \u00c7\u0131k\u0131ls\u0131n m\u0131? \ud83d\udc4b")
            .setMessage("D\u00f6rt Se\u00e7enek uygulamas\u0131ndan \u00e7\u0131kmak istedi\u011finize emin misiniz?")
            .setPositiveButton("Uygulamay\u0131 Kapat", (dialog, which) -> finish())
            .setNegativeButton("Vazge\u00e7", null)
            .show();
    }
}
