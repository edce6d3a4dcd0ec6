package online.ralvitec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ActionMenuView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static ShadowWebView web(MainActivity activity) {
    ViewGroup host = activity.findViewById(R.id.web_host);
    return shadowOf((WebView) host.getChildAt(host.getChildCount() - 1));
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
}
