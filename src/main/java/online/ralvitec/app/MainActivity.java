/*
 * The app's start: a WebView shell around the web dashboard, with a splash that covers the first
 * load and a bar of tabs that switch between the dashboard's routes. Links outside the shell go
 * to other apps, .mp4 downloads are saved in the Downloads folder, the finder tab opens a TikTok
 * profile from a handle, a failed or crashed page shows a panel with a retry button, and the page
 * buys credits through CreditBilling.
 */
package online.ralvitec.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Hosts the dashboard in a WebView and joins it to the tabs and the splash. */
public class MainActivity extends Activity {

  /**
   * Build edition; it selects the tab routes, hides the studio tab in Play and turns on the Play
   * link block.
   */
  private final String edition = BuildConfig.WASL_EDITION;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private long startedAt;
  private boolean firstPageSettled;
  /**
   * Retry reloads this route, and openHandle leaves it unchanged, so retrying after opening a
   * profile reloads the finder route rather than the profile.
   */
  private String tab = WaslUrls.TAB_FINDER;
  private FrameLayout webHost;
  /**
   * Null before the first load and after the renderer dies; load builds a new one when needed.
   */
  private WebView webView;
  private View splash;
  private View handlePanel;
  private EditText handleInput;
  private TextView handleError;
  private View errorPanel;
  private TextView errorMessage;
  private CreditBilling billing;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Taken first so the splash cap counts from the start of creation.
    startedAt = SystemClock.uptimeMillis();
    setContentView(R.layout.activity_main);
    webHost = findViewById(R.id.web_host);
    splash = findViewById(R.id.splash);
    handlePanel = findViewById(R.id.handle_panel);
    handleInput = findViewById(R.id.handle_input);
    handleError = findViewById(R.id.handle_error);
    errorPanel = findViewById(R.id.error_panel);
    errorMessage = findViewById(R.id.error_message);
    findViewById(R.id.handle_open).setOnClickListener(v -> openHandle());
    // Retry goes through showTab, which also rebuilds the WebView if onRenderProcessGone cleared
    // it.
    findViewById(R.id.error_retry).setOnClickListener(v -> {
      errorPanel.setVisibility(View.GONE);
      showTab(tab);
    });

    // onGranted reloads the page only when the grant succeeded, and does nothing while the
    // renderer is gone and webView is null.
    billing = CreditBillingFactory.create(this, new CreditBilling.Listener() {
      @Override
      public void onMessage(String message) {
        Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onGranted(boolean ok, int added, int balance) {
        if (ok && webView != null) {
          webView.reload();
        }
      }
    });
    billing.start();

    ActionMenuView nav = findViewById(R.id.bottom_nav);
    getMenuInflater().inflate(R.menu.bottom_nav, nav.getMenu());
    // The Play edition hides the studio tab; tabFor still maps its id.
    nav.getMenu().findItem(R.id.tab_studio).setVisible(!WaslUrls.isPlay(edition));
    nav.setOnMenuItemClickListener(item -> {
      showTab(tabFor(item.getItemId()));
      return true;
    });

    showTab(WaslUrls.TAB_FINDER);
    // A second check after SPLASH_CAP_MS lets elapsed time alone hide the splash if no page has
    // finished by then.
    handler.postDelayed(this::maybeDismissSplash, WaslUrls.SPLASH_CAP_MS);
  }

  @Override
  protected void onDestroy() {
    billing.end();
    super.onDestroy();
  }

  /**
   * Unmatched ids, tab_finder among them, fall back to the finder route.
   */
  private static String tabFor(int itemId) {
    if (itemId == R.id.tab_youtube) {
      return WaslUrls.TAB_YOUTUBE;
    }
    if (itemId == R.id.tab_studio) {
      return WaslUrls.TAB_STUDIO;
    }
    if (itemId == R.id.tab_account) {
      return WaslUrls.TAB_ACCOUNT;
    }
    return WaslUrls.TAB_FINDER;
  }

  private void showTab(String selected) {
    tab = selected;
    // The handle panel shows only on the finder tab.
    handlePanel.setVisibility(WaslUrls.TAB_FINDER.equals(tab) ? View.VISIBLE : View.GONE);
    load(WaslUrls.urlForTab(tab, edition));
  }

  private void openHandle() {
    // Returns null for rejected input such as "a" or "@@abc"; the current page then stays loaded.
    String url = WaslUrls.tikTokProfileFromHandle(handleInput.getText().toString());
    if (url == null) {
      handleError.setText(R.string.handle_invalid);
      handleError.setVisibility(View.VISIBLE);
      return;
    }
    handleError.setVisibility(View.GONE);
    handlePanel.setVisibility(View.GONE);
    load(url);
  }

  /** Loads in the WebView, making a fresh one when the last one's renderer died. */
  private void load(String url) {
    if (webView == null) {
      webView = newWebView();
    }
    webView.loadUrl(url);
  }

  private WebView newWebView() {
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.setWebViewClient(new ShellClient());
    // Available as window.WaslBilling to every page this WebView loads.
    web.addJavascriptInterface(new BillingBridge(), "WaslBilling");
    web.setDownloadListener((url, userAgent, disposition, mimeType, length) ->
        download(url, disposition));
    webHost.addView(web, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return web;
  }

  /** Saves managed and studio .mp4 links in Downloads; any other file goes to another app. */
  private void download(String url, String contentDisposition) {
    if (!WaslUrls.isSavedDownload(url)) {
      openOutside(url);
      return;
    }
    // Empty when the header gives no filename; the URL then supplies the name, otherwise
    // safeMp4Name cleans the header's name.
    String name = WaslUrls.filenameFromContentDisposition(contentDisposition);
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
        .addRequestHeader("Referer", WaslUrls.refererForDownload(url))
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
            name.isEmpty() ? WaslUrls.fileNameFromUrl(url) : WaslUrls.safeMp4Name(name));
    // DownloadManager fetches outside the WebView, so the WebView's cookies for the URL are copied
    // onto the request when there are any.
    String cookies = CookieManager.getInstance().getCookie(url);
    if (cookies != null && !cookies.isEmpty()) {
      request.addRequestHeader("Cookie", cookies);
    }
    ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
  }

  private void openOutside(String url) {
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  private void showFailure(WaslUrls.ShellFailure failure) {
    // A crash shows page_crashed; every other failure shows load_error.
    errorMessage.setText(
        failure == WaslUrls.ShellFailure.CRASHED ? R.string.page_crashed : R.string.load_error);
    errorPanel.setVisibility(View.VISIBLE);
  }

  private void maybeDismissSplash() {
    // Runs from onPageFinished and from the delayed cap, whichever comes first.
    if (WaslUrls.shouldDismissSplash(firstPageSettled, SystemClock.uptimeMillis() - startedAt)) {
      splash.setVisibility(View.GONE);
    }
  }

  /** The page's way to buy credits, as window.WaslBilling. */
  final class BillingBridge {
    @JavascriptInterface
    public void buy(String productId) {
      // JavaScript interface calls arrive on a WebView background thread, so the purchase is
      // posted to the UI thread.
      runOnUiThread(() -> billing.buy(productId));
    }
  }

  private final class ShellClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      String url = request.getUrl().toString();
      // Checked first, so a blocked link is swallowed even on a shell host; true stops the WebView
      // from navigating.
      if (WaslUrls.isPlay(edition) && WaslUrls.playForbids(url)) {
        Toast.makeText(MainActivity.this, R.string.play_blocked, Toast.LENGTH_SHORT).show();
        return true;
      }
      // False lets the WebView load the link in place.
      if (WaslUrls.isShellHost(url, edition) || WaslUrls.isTikTokProfile(url)) {
        return false;
      }
      openOutside(url);
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Any finished page counts, including a TikTok profile.
      firstPageSettled = true;
      maybeDismissSplash();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // Subresource failures are ignored; only a main-frame failure shows the panel.
      if (request.isForMainFrame()) {
        showFailure(WaslUrls.shellFailure(false, true));
      }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // cancel refuses the page, and the panel shows the connection message.
      handler.cancel();
      showFailure(WaslUrls.shellFailure(false, true));
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // A WebView whose renderer died cannot be reused, so it is removed and cleared for load to
      // replace; returning true keeps the app process running.
      webHost.removeView(view);
      webView = null;
      showFailure(WaslUrls.shellFailure(true, false));
      return true;
    }
  }
}
