package com.torvorio.online;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    private AlertDialog exitDialog;
    /**
     * Dispatches a cancelable 'elven-back' event on the page and returns
     * true when a listener cancelled it.
     */
    static final String BACK_JS =
            "(" +
                "function(){try{" +
                "var e=new CustomEvent('elven-back',{cancelable:true});" +
                "return !window.dispatchEvent(e);" +
                "}catch(x){return false;}" +
            "})()";
    /** If the script never reports back, the Back after this wait asks to exit. */
    static final long BACK_WAIT_MS=1500;
    /**
     * These track one Back round trip; backAt is the uptime of the press that started it.
     */
    private boolean backPending=false;
    private long backAt=0;
    private String insetsJs="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge with them.
        ElvenShell.prepareStart(this);
        registerPlugin(ElvenShell.class);
        /* Registered under Capacitor's own plugin names to replace them. */
        registerPlugin(ElvenSeal.Http.class);
        registerPlugin(ElvenSeal.Cookies.class);
        registerPlugin(ElvenSeal.ServerPath.class);
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate so getBridge() is available for the WebView listener.
        edgeToEdge();
        immersive();
        /* Back is offered to the page first; only if it does not consume it
         * is the user asked whether to exit. */
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBack();
            }
        });
    }
    /**
     * Runs on the UI thread; the script's reply lands on it too.
     */
    private void onBack() {
        long now=SystemClock.uptimeMillis();
        WebView wv=getBridge()==null?null:getBridge().getWebView();
        // A missing WebView asks to exit at once. A pending reply older than BACK_WAIT_MS is given
        // up: a press at 1000 ms with no reply, then another at 2600 ms (1600 > 1500), asks to
        // exit.
        if(wv==null||(backPending&&now-backAt>BACK_WAIT_MS)) {
            backPending=false;
            askExit();
            return;
        }
        /* While a reply is pending, further Back presses are ignored. */
        if(backPending) return;
        backPending=true; backAt=now;
        wv.evaluateJavascript(BACK_JS, result -> {
            /* Inverted: true is consumed */
            if(!backPending) return;
            backPending=false;
            // The result comes back JSON-encoded, so a consumed event reads "true"; "false",
            // "null" or a failed script all ask to exit. A reply after the timeout has already
            // cleared backPending and is dropped above.
            if(!"true".equals(result)) askExit();
        });
    }

    private void askExit() {
        // No dialog is shown once the activity is finishing.
        if (isFinishing()) return;
        // Only one dialog at a time; Back while it is showing does nothing more.
        if (exitDialog != null && exitDialog.isShowing()) return;
        exitDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.exit_question)
                .setPositiveButton(R.string.exit_yes, (dialog, which) -> finish())
                .setNegativeButton(R.string.exit_no, null)
                .create();
        exitDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        /* Keep the screen on and the bars hidden at every resume. */
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, mirroring onResume, so the screen may turn off while
        // paused.
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        /* Dismiss the dialog so its window does not outlive the activity. */
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for instance after the dialog closes, hides the bars again.
        if (hasFocus) immersive();
    }

    /* Edge-to-edge: the content draws under the cutout and the bars, the
     * keyboard height becomes bottom padding, and the insets are passed to
     * the page as CSS variables. */
    private void edgeToEdge() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode =
                        android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
            View decor = getWindow().getDecorView();
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(decor, (v, insets) -> {
                androidx.core.graphics.Insets cut = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.displayCutout());
                androidx.core.graphics.Insets ime = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.ime());
                boolean kb = insets.isVisible(androidx.core.view.WindowInsetsCompat.Type.ime());
                // Only the keyboard gets padding here; the cutout and bars reach the page as CSS
                // variables instead.
                v.setPadding(0, 0, 0, kb ? ime.bottom : 0);
                /* The page works in CSS pixels, the insets are physical pixels. */
                float density = getResources().getDisplayMetrics().density;
                // For example, a 96 px top cutout at density 3.0 becomes 32 CSS px.
                insetsJs = insetsScript(Math.round(cut.left / density), Math.round(cut.top / density), Math.round(cut.right / density),
                        Math.round(cut.bottom / density), kb ? Math.round(ime.bottom / density) : 0);
                sendInsets();
                // System bars and the cutout are consumed so child views do not pad for them
                // again; the keyboard insets pass on.
                return new androidx.core.view.WindowInsetsCompat.Builder(insets)
                        .setInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars()
                                | androidx.core.view.WindowInsetsCompat.Type.displayCutout(), androidx.core.graphics.Insets.NONE)
                        .build();
            });
            /* Send the insets again when a page becomes visible and when it has loaded. */
            if (getBridge() != null) {
                getBridge().addWebViewListener(new WebViewListener() {
                    @Override public void onPageCommitVisible(WebView view, String url) {
                        sendInsets();
                    }
                    @Override public void onPageLoaded(WebView view) {
                        sendInsets();
                    }
                });
            }
            // This makes the listener run once now instead of waiting for the next inset change.
            androidx.core.view.ViewCompat.requestApplyInsets(decor);
        } catch (RuntimeException ignored) { }
    }

    /* Sets the cutout and safe-area insets and the keyboard height as CSS
     * variables on the root element, then fires a window resize event. */
    static String insetsScript(int cl, int ct, int cr, int cb, int kb) {
        // Only ints are concatenated into the script. The cutout values double as the safe-area
        // insets.
        return "(function(){try{var s=document.documentElement.style;"
                + "s.setProperty('--cut-l','" + cl + "px');"
                + "s.setProperty('--cut-t','" + ct + "px');"
                + "s.setProperty('--cut-r','" + cr + "px');"
                + "s.setProperty('--cut-b','" + cb + "px');"
                + "s.setProperty('--safe-area-inset-left','" + cl + "px');"
                + "s.setProperty('--safe-area-inset-top','" + ct + "px');"
                + "s.setProperty('--safe-area-inset-right','" + cr + "px');"
                + "s.setProperty('--safe-area-inset-bottom','" + cb + "px');"
                + "s.setProperty('--kb','" + kb + "px');"
                + "window.dispatchEvent(new Event('resize'));}catch(e){}})()";
    }

    private void sendInsets() {
        // insetsJs stays empty until the first inset pass; the page listeners resend it later.
        if (insetsJs.isEmpty() || getBridge() == null || getBridge().getWebView() == null) return;
        // Captured now, so the posted task sends the value current when it was posted.
        String js = insetsJs;
        /* Posted to the WebView so the script runs after the work already queued on it. */
        getBridge().getWebView().post(() -> {
            // Checked again because the bridge or WebView can be gone by the time the task runs.
            if (getBridge() == null || getBridge().getWebView() == null) return;
            getBridge().getWebView().evaluateJavascript(js, null);
        });
    }

    /* Navigation and status bars hidden; a swipe shows them transiently. */
    private void immersive() {
        try {
            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            androidx.core.view.WindowInsetsControllerCompat c = androidx.core.view.WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            c.setSystemBarsBehavior(androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            c.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars());
        } catch (RuntimeException ignored) {  }
    }
}
