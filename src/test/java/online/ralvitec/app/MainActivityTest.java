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
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ActionMenuView;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static ShadowWebView web(MainActivity activity) {
    ViewGroup host = activity.findViewById(R.id.web_host);
    return shadowOf((WebView) host.getChildAt(host.getChildCount() - 1));
  }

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

  private static void assertViewIntent(MainActivity activity, String url) {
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

    web.getWebViewClient().onPageFinished(null, web.getLastLoadedUrl());
    assertFalse(activity.findViewById(R.id.splash).isShown());
  }

  @Test
  public void splashIsCappedAtTwoSeconds() {
    long start = SystemClock.uptimeMillis();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowLooper looper = shadowOf(activity.getMainLooper());

    looper.idleFor(Duration.ofMillis(start + 1999 - SystemClock.uptimeMillis()));
    assertTrue(activity.findViewById(R.id.splash).isShown());
    looper.idleFor(Duration.ofMillis(1));
    assertFalse(activity.findViewById(R.id.splash).isShown());
  }

  @Test
  public void tabsLoadTheirRoutes() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ActionMenuView nav = activity.findViewById(R.id.bottom_nav);
    int[] tabs = {R.id.tab_youtube, R.id.tab_studio, R.id.tab_account};
    String[] routes = {"/youtube", "/tfs", "/dashboard"};
    for (int i = 0; i < tabs.length; i++) {
      assertTrue(nav.getMenu().performIdentifierAction(tabs[i], 0));
      assertEquals("https://webapp.example" + routes[i], web(activity).getLastLoadedUrl());
    }
  }

  @Test
  public void linksStayInTheShellOrGoToAnotherApp() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebViewClient client = web(activity).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(null, mainFrame("https://webapp.example/tfs")));
    assertFalse(client.shouldOverrideUrlLoading(null, mainFrame("https://www.tiktok.com/@some.user")));
    assertTrue(client.shouldOverrideUrlLoading(null, mainFrame("https://example.org/x")));
    assertViewIntent(activity, "https://example.org/x");
  }

  @Test
  public void mp4DownloadsAreSavedAndOtherFilesGoToAnotherApp() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    DownloadListener listener = web(activity).getDownloadListener();
    listener.onDownloadStart("https://webapp.example/api/download/abc/file", "",
        "attachment; filename*=UTF-8''my%20clip.mp4", "video/mp4", 1);
    listener.onDownloadStart(
        "https://webapp.example/tfs/api/transform/jobs/7/merged", "", null, "video/mp4", 1);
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
      assertEquals(List.of(Pair.create("Referer", saved[i][1])), request.getRequestHeaders());
    }
    assertViewIntent(activity, "https://other.example/a.mp4");
  }
}
