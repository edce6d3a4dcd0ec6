/*
 * Pins the URL rules in WaslUrls that MainActivity relies on: editions and tab routes, which hosts
 * stay in the shell, what Play blocks, TikTok handle parsing, which downloads are saved and under
 * what name, the splash cap and failure kinds. Each test feeds edge inputs such as null, odd case,
 * near-miss hosts and malformed headers.
 */
package online.ralvitec.app;

import static online.ralvitec.app.WaslUrls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WaslUrlsTest {

  @Test
  public void editionsAndTabs() {
    // isPlay trims and ignores case, and null is not Play. normalizeTab sends null to finder, maps
    // the "download" alias to youtube, and in the Play edition turns studio into finder.
    assertFalse(isPlay(null));
    assertTrue(isPlay(" PLAY "));
    assertEquals(TAB_FINDER, normalizeTab(null));
    assertEquals(TAB_YOUTUBE, normalizeTab("download"));
    assertEquals(TAB_STUDIO, normalizeTab("studio"));
    assertEquals(TAB_FINDER, normalizeTab("studio", EDITION_PLAY));
    assertEquals(TAB_FINDER, normalizeTab("tiktok"));
    assertEquals("https://webapp.example/dashboard", urlForTab(TAB_ACCOUNT));
    // Play routes go to the app subdomain with edition=play, and studio falls back to finder.
    assertEquals("https://app.webapp.example/finder?edition=play", urlForTab(TAB_STUDIO, "play"));
  }

  @Test
  public void hosts() {
    assertTrue(isAppHost("https://cdn.webapp.example/x"));
    // Subdomains count as the app host, but a host that merely ends in the same letters does not.
    assertFalse(isAppHost("https://evilwebapp.example/x"));
    assertFalse(isPlayHost("https://www.app.webapp.example/"));
    assertTrue(isShellHost("https://cdn.webapp.example/", EDITION_FULL));
    assertFalse(isShellHost("https://webapp.example/", EDITION_PLAY));
    assertFalse(isCaptureOrigin("http://webapp.example/"));
    assertTrue(playForbids("https://app.webapp.example/tiktok"));
    assertTrue(playForbids("https://app.webapp.example/tiktok/x"));
    // /tiktok is matched as a whole path segment, so "/tiktokers" passes.
    assertFalse(playForbids("https://app.webapp.example/tiktokers"));
    assertTrue(playForbids("https://app.webapp.example/api/downloads"));
    assertFalse(playForbids("https://other.example/api/download/abc/file"));
  }

  @Test
  public void tikTok() {
    assertEquals("https://www.tiktok.com/@user.name",
        tikTokProfileFromHandle("m.tiktok.com/@user.name?x=1"));
    assertEquals("https://www.tiktok.com/@123abc", tikTokProfileFromHandle("@123abc"));
    assertNull(tikTokProfileFromHandle("@@abc"));
    assertNull(tikTokProfileFromHandle("  "));
    assertTrue(isTikTokProfile("https://m.tiktok.com/@some.user/"));
    assertFalse(isTikTokProfile("https://www.tiktok.com/@some.user/video/1"));
    assertFalse(isTikTokProfile("https://tiktok.example/@some.user"));
  }

  @Test
  public void downloads() {
    // Managed downloads need https and a path ending in /file or .mp4.
    assertTrue(isManagedDownload("https://webapp.example/api/download/speed/x/file"));
    assertTrue(isManagedDownload("https://webapp.example/api/download/abc.mp4"));
    assertFalse(isManagedDownload("https://webapp.example/api/download/abc"));
    assertFalse(isManagedDownload("http://webapp.example/api/download/abc/file"));
    String merged = "https://www.webapp.example/tfs/api/transform/jobs/7/merged";
    assertTrue(isStudioDownload(merged));
    assertFalse(isStudioDownload("https://webapp.example/tfs/api/transform/jobs/7"));
    assertEquals(STUDIO, refererForDownload(merged));
    assertEquals(DOWNLOAD, refererForDownload("https://other.example/a.mp4"));
  }

  @Test
  public void fileNames() {
    assertEquals("my clip.mp4",
        filenameFromContentDisposition("attachment; filename*=UTF-8''my%20clip.mp4"));
    assertEquals("ok.mp4",
        filenameFromContentDisposition("attachment; filename*=UTF-8''bad%zz; filename=ok.mp4"));
    assertEquals("a b.mp4", filenameFromContentDisposition("filename=\"a b.mp4\"; size=1"));
    assertEquals("", filenameFromContentDisposition("attachment"));
    assertEquals("clip.mp4", fileNameFromUrl("https://webapp.example/api/download/x/clip.mp4"));
    assertEquals("tiktok_video.mp4", fileNameFromUrl("https://webapp.example/api/download/x/"));
    assertEquals("tiktok_video.mp4", fileNameFromUrl("https://webapp.example/api/download/x/file"));
    // "../My Clip!.MOV" loses its path part, space and "!" become "_", and ".mp4" is appended; a
    // bare ".mp4" falls back to the default name; 130 characters are cut to 120 while keeping the
    // .mp4 ending.
    assertEquals("My_Clip_.MOV.mp4", safeMp4Name("../My Clip!.MOV"));
    assertEquals("tiktok_video.mp4", safeMp4Name(".mp4"));
    String cut = safeMp4Name("a".repeat(130));
    assertEquals(120, cut.length());
    assertTrue(cut.endsWith("a.mp4"));
  }

  @Test
  public void splashAndFailures() {
    // Without a finished page the splash stays at 1999 ms and goes at 2000 ms; a crash outranks a
    // connection failure.
    assertFalse(shouldDismissSplash(false, 1999));
    assertTrue(shouldDismissSplash(false, 2000));
    assertEquals(ShellFailure.CRASHED, shellFailure(true, true));
    assertEquals(ShellFailure.CONNECTION, shellFailure(false, true));
    assertEquals(ShellFailure.NONE, shellFailure(false, false));
  }
}
