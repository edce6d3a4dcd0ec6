/*
 * Robolectric tests that build MainActivity and drive it only through its views and the WebView
 * shadow: launch and splash, tab routes, link routing, downloads, the handle panel, failure and
 * retry, and the page's buy call. The shared helpers fetch the current WebView, fake a main-frame
 * request, tap a tab and check the next ACTION_VIEW intent. The expected URLs fix the full
 * edition's base address, so they change if the build's base address changes.
 */
package online.ralvitec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Takes the last child because a WebView rebuilt after a renderer crash is added to web_host
   * after the dead one is removed; with one WebView it is that one.
   */
  private static ShadowWebView web(MainActivity activity) {
    ViewGroup host = activity.findViewById(R.id.web_host);
    return shadowOf((WebView) host.getChildAt(host.getChildCount() - 1));
  }

  /**
   * Reports itself as a main-frame GET, which is what sends onReceivedError down the path that
   * shows the error panel; the other fields are fixed values the client never reads.
   */
  private static WebResourceRequest mainFrame(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() {
        return Uri.parse(url);
      }

      @Override public boolean isForMainFrame() {
        return true;
      }

      @Override public boolean isRedirect() {
        return false;
      }

      @Override public boolean hasGesture() {
        return true;
      }

      @Override public String getMethod() {
        return "GET";
      }

      @Override public Map<String, String> getRequestHeaders() {
        return Map.of();
      }
    };
  }

  private static void tap(MainActivity activity, int tabId) {
    ActionMenuView nav = activity.findViewById(R.id.bottom_nav);
    // performIdentifierAction runs the nav's click listener just as a real tap would, and returns
    // true only if the item was handled.
    assertTrue(nav.getMenu().performIdentifierAction(tabId, 0));
  }

  private static String text(MainActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static void assertViewIntent(MainActivity activity, String url) {
    // getNextStartedActivity takes the intent off the queue, so each call checks the next activity
    // the code started.
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, sent.getAction());
    assertEquals(url, sent.getDataString());
  }

  @Test
  public void launchLoadsFinderAndSplashGoesWhenThePageFinishes() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView web = web(activity);
    assertEquals("https://webapp.example/finder", web.getLastLoadedUrl());
    assertTrue(activity.findViewById(R.id.splash).isShown());

    // The view argument can be null because onPageFinished uses only the activity's own state.
    web.getWebViewClient().onPageFinished(null, web.getLastLoadedUrl());
    assertFalse(activity.findViewById(R.id.splash).isShown());
  }

  @Test
  public void splashIsCappedAtTwoSeconds() {
    long start = SystemClock.uptimeMillis();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowLooper looper = shadowOf(activity.getMainLooper());

    // Robolectric's clock moves only when idled, so startedAt equals start: at 1999 ms the delayed
    // check has not yet run, and one more millisecond runs it and hides the splash on elapsed time
    // alone.
    looper.idleFor(Duration.ofMillis(start + 1999 - SystemClock.uptimeMillis()));
    assertTrue(activity.findViewById(R.id.splash).isShown());
    looper.idleFor(Duration.ofMillis(1));
    assertFalse(activity.findViewById(R.id.splash).isShown());
  }

  @Test
  public void tabsLoadTheirRoutes() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    int[] tabs = {R.id.tab_youtube, R.id.tab_studio, R.id.tab_account};
    // The studio tab loads /tfs and the account tab loads /dashboard, each in the same WebView.
    String[] routes = {"/youtube", "/tfs", "/dashboard"};
    for (int i = 0; i < tabs.length; i++) {
      tap(activity, tabs[i]);
      assertEquals("https://webapp.example" + routes[i], web(activity).getLastLoadedUrl());
    }
  }

  @Test
  public void linksStayInTheShellOrGoToAnotherApp() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebViewClient client = web(activity).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(null, mainFrame("https://webapp.example/tfs")));
    assertFalse(
        client.shouldOverrideUrlLoading(null, mainFrame("https://www.tiktok.com/@some.user")));
    // Any other host is not loaded in the shell: the client returns true and hands the URL to
    // another app.
    assertTrue(client.shouldOverrideUrlLoading(null, mainFrame("https://example.org/x")));
    assertViewIntent(activity, "https://example.org/x");
  }

  @Test
  public void mp4DownloadsAreSavedAndOtherFilesGoToAnotherApp() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    DownloadListener listener = web(activity).getDownloadListener();
    // A managed download with an encoded filename* value; safeMp4Name turns "my clip.mp4" into
    // "my_clip.mp4" in Downloads.
    listener.onDownloadStart("https://webapp.example/api/download/abc/file", "",
        "attachment; filename*=UTF-8''my%20clip.mp4", "video/mp4", 1);
    // A studio merged job with no Content-Disposition, so the name comes from the URL as
    // merged.mp4.
    listener.onDownloadStart(
        "https://webapp.example/tfs/api/transform/jobs/7/merged", "", null, "video/mp4", 1);
    // Not a saved download, so it goes out as an ACTION_VIEW intent and adds no request.
    listener.onDownloadStart("https://other.example/a.mp4", "", null, "video/mp4", 1);

    ShadowDownloadManager downloads =
        shadowOf((DownloadManager) activity.getSystemService(DownloadManager.class));
    assertEquals(2, downloads.getRequestCount());
    String[][] saved = {
      {"my_clip.mp4", "https://webapp.example/tiktok"}, {"merged.mp4", "https://webapp.example/tfs"}
    };
    for (int i = 0; i < saved.length; i++) {
      ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(i));
      assertTrue(request.getDestination().toString().endsWith("/Download/" + saved[i][0]));
      // Each request holds only a Referer, /tiktok for managed and /tfs for studio files; no
      // Cookie header is added because the cookie store has nothing for these URLs.
      assertEquals(List.of(Pair.create("Referer", saved[i][1])), request.getRequestHeaders());
    }
    assertViewIntent(activity, "https://other.example/a.mp4");
  }

  @Test
  public void handlePanelOpensAProfileOnlyForAValidHandle() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    View panel = activity.findViewById(R.id.handle_panel);
    tap(activity, R.id.tab_youtube);
    assertFalse(panel.isShown());
    tap(activity, R.id.tab_finder);
    assertTrue(panel.isShown());

    EditText input = activity.findViewById(R.id.handle_input);
    // "a" is rejected: the error text shows and the WebView stays on the finder route.
    input.setText("a");
    activity.findViewById(R.id.handle_open).performClick();
    assertEquals(activity.getString(R.string.handle_invalid), text(activity, R.id.handle_error));
    assertTrue(activity.findViewById(R.id.handle_error).isShown());
    assertEquals("https://webapp.example/finder", web(activity).getLastLoadedUrl());

    // A valid handle loads the profile and hides the panel.
    input.setText("@some.user");
    activity.findViewById(R.id.handle_open).performClick();
    assertEquals("https://www.tiktok.com/@some.user", web(activity).getLastLoadedUrl());
    assertFalse(panel.isShown());
  }

  @Test
  public void errorPanelShowsTheFailureAndRetryLoadsTheRouteAgain() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup host = activity.findViewById(R.id.web_host);
    WebView first = (WebView) host.getChildAt(0);
    View panel = activity.findViewById(R.id.error_panel);
    assertFalse(panel.isShown());

    // Loads a page by hand so that the error has a URL to report; the WebResourceError is null
    // because the client never reads it.
    first.loadUrl("https://webapp.example/broken");
    shadowOf(first).getWebViewClient().onReceivedError(first, mainFrame(first.getUrl()), null);
    assertTrue(panel.isShown());
    assertEquals(activity.getString(R.string.load_error), text(activity, R.id.error_message));
    activity.findViewById(R.id.error_retry).performClick();
    assertFalse(panel.isShown());
    // Retry reloads the tab's route, not the URL that failed, in the same WebView.
    assertEquals("https://webapp.example/finder", shadowOf(first).getLastLoadedUrl());

    // After a crash the dead WebView is removed, and retry builds a new one that loads the finder
    // route.
    assertTrue(shadowOf(first).getWebViewClient().onRenderProcessGone(first, null));
    assertEquals(0, host.getChildCount());
    assertEquals(activity.getString(R.string.page_crashed), text(activity, R.id.error_message));
    activity.findViewById(R.id.error_retry).performClick();
    assertEquals(1, host.getChildCount());
    assertTrue(host.getChildAt(0) != first);
    assertEquals("https://webapp.example/finder", web(activity).getLastLoadedUrl());
  }

  @Test
  public void pageBuyTellsThatCreditsAreBoughtOnTheWeb() {
    // buy is called on the main thread, so runOnUiThread runs the purchase at once; in the full
    // edition it only shows a toast.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ((MainActivity.BillingBridge) web(activity).getJavascriptInterface("WaslBilling"))
        .buy(PlayProducts.PRO);
    assertEquals(activity.getString(R.string.full_buy_on_web), ShadowToast.getTextOfLatestToast());
  }
}
