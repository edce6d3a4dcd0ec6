/*
 * Decides which URLs the WebView shell may load, which tab maps to which route, and which links
 * count as saved downloads, with separate rules for the full and play editions. Every URL check
 * first goes through parse, which rejects null, blank, unparseable or host-less input, and then
 * through host, which lowercases the host so it can be compared with lowercase literals. Edition
 * strings are read only through isPlay, so any value other than play is treated as full. The class
 * also derives .mp4 file names from headers or URL paths, and maps WebView failure flags to a
 * ShellFailure.
 */
package online.ralvitec.app;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Single source of truth for which hosts the WebView may load and which tabs
 * map to real dashboard routes.
 */
public final class WaslUrls {

  private WaslUrls() {}

  public static final String ORIGIN = "https://webapp.example";

  /** Play build origin. */
  public static final String PLAY_ORIGIN = "https://app.webapp.example";

  /** Build edition values, as in {@link BuildConfig#WASL_EDITION}. */
  public static final String EDITION_FULL = "full";

  public static final String EDITION_PLAY = "play";

  public static boolean isPlay(String edition) {
    // Null becomes empty, so a missing edition counts as full, while " PLAY " counts as play.
    String v = edition == null ? "" : edition.trim().toLowerCase(Locale.US);
    return EDITION_PLAY.equals(v);
  }

  /** The splash is dismissed after this long even if the first page has not settled. */
  public static final long SPLASH_CAP_MS = 2000L;

  /**
   * Either condition is enough on its own: an unsettled page at 1999 ms keeps the splash, and at
   * 2000 ms it is dismissed.
   */
  public static boolean shouldDismissSplash(boolean firstPageSettled, long elapsedMs) {
    return firstPageSettled || elapsedMs >= SPLASH_CAP_MS;
  }

  public static final String FINDER = ORIGIN + "/finder";
  public static final String YOUTUBE = ORIGIN + "/youtube";
  public static final String STUDIO = ORIGIN + "/tfs";
  public static final String DOWNLOAD = ORIGIN + "/tiktok";
  public static final String ACCOUNT = ORIGIN + "/dashboard";

  public static final String TAB_FINDER = "finder";
  public static final String TAB_YOUTUBE = "youtube";
  public static final String TAB_STUDIO = "studio";
  public static final String TAB_DOWNLOAD = "download";
  public static final String TAB_ACCOUNT = "account";

  private static final Pattern TIKTOK_HANDLE = Pattern.compile("^[A-Za-z0-9._]{2,24}$");

  /** Finds an @handle inside a pasted tiktok.com URL, including digit-leading handles. */
  private static final Pattern TIKTOK_HANDLE_IN_URL =
      Pattern.compile("tiktok\\.com/@([A-Za-z0-9._]{2,24})", Pattern.CASE_INSENSITIVE);
  private static final Pattern TIKTOK_PROFILE =
      Pattern.compile("^/@[^/]+/?$");
  /** Path-based speed download links. */
  private static final Pattern SPEED_FILE =
      Pattern.compile("^/api/download/speed/[^/]+/file/?$");
  private static final Pattern STUDIO_FILE =
      Pattern.compile("^/tfs/api/transform/jobs/[^/]+/merged/?$");
  private static final Pattern FILENAME_STAR =
      Pattern.compile("filename\\*\\s*=\\s*UTF-8''([^;]+)", Pattern.CASE_INSENSITIVE);
  private static final Pattern FILENAME_PLAIN =
      Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

  /**
   * Applies the full-edition rules, so studio stays studio.
   */
  public static String normalizeTab(String tab) {
    return normalizeTab(tab, EDITION_FULL);
  }

  /** The Play edition has no studio tab; it falls back to the finder. */
  public static String normalizeTab(String tab, String edition) {
    if (tab == null) {
      return TAB_FINDER;
    }
    // Matching trims and ignores case, download folds into youtube, and unknown values such as
    // tiktok fall back to finder.
    switch (tab.trim().toLowerCase(Locale.US)) {
      case TAB_YOUTUBE:
      case TAB_DOWNLOAD:
        return TAB_YOUTUBE;
      case TAB_STUDIO:
        return isPlay(edition) ? TAB_FINDER : TAB_STUDIO;
      case TAB_ACCOUNT:
        return TAB_ACCOUNT;
      case TAB_FINDER:
      default:
        return TAB_FINDER;
    }
  }

  public static String urlForTab(String tab) {
    return urlForTab(tab, EDITION_FULL);
  }

  public static String urlForTab(String tab, String edition) {
    // Play routes use the play origin and carry edition=play, and there is no studio case because
    // normalizeTab has already turned studio into finder.
    if (isPlay(edition)) {
      switch (normalizeTab(tab, edition)) {
        case TAB_YOUTUBE:
          return PLAY_ORIGIN + "/youtube?edition=play";
        case TAB_ACCOUNT:
          return PLAY_ORIGIN + "/account?edition=play";
        case TAB_FINDER:
        default:
          return PLAY_ORIGIN + "/finder?edition=play";
      }
    }
    switch (normalizeTab(tab, edition)) {
      case TAB_YOUTUBE:
        return YOUTUBE;
      case TAB_STUDIO:
        return STUDIO;
      case TAB_ACCOUNT:
        return ACCOUNT;
      case TAB_FINDER:
      default:
        return FINDER;
    }
  }

  /** Production HTTPS origin only. */
  public static boolean isCaptureOrigin(String url) {
    URI uri = parse(url);
    if (uri == null || uri.getScheme() == null || !uri.getScheme().equalsIgnoreCase("https")) {
      return false;
    }
    String host = host(uri);
    return host.equals("webapp.example") || host.equals("www.webapp.example");
  }

  /**
   * Normalize bare @handle or tiktok.com URL to https://www.tiktok.com/@handle.
   */
  public static String tikTokProfileFromHandle(String raw) {
    if (raw == null) {
      return null;
    }
    String input = raw.trim();
    if (input.isEmpty()) {
      return null;
    }

    // The URL form is searched anywhere in the input before the bare-handle check, so
    // m.tiktok.com/@user.name?x=1 yields the www profile for user.name, with the capture stopping
    // at the question mark.
    var inUrl = TIKTOK_HANDLE_IN_URL.matcher(input);
    if (inUrl.find()) {
      return "https://www.tiktok.com/@" + inUrl.group(1);
    }

    // Only one leading @ is removed, so @@abc leaves @abc, which fails the pattern and gives null.
    String handle = input.startsWith("@") ? input.substring(1) : input;
    if (!TIKTOK_HANDLE.matcher(handle).matches()) {
      return null;
    }
    return "https://www.tiktok.com/@" + handle;
  }

  /**
   * Paths the Play shell must not load, including managed downloads.
   */
  public static boolean playForbids(String url) {
    URI uri = parse(url);
    if (uri == null || !isHttp(uri)) {
      return false;
    }
    if (!isAppHost(url)) {
      return isManagedDownload(url);
    }
    if (isManagedDownload(url)) {
      return true;
    }
    String path = uri.getPath() == null ? "" : uri.getPath();
    // Each route is blocked both exactly and with a following segment, so /tiktok and /tiktok/x
    // are forbidden while /tiktokers is not. /api/download is a bare prefix, so /api/downloads is
    // forbidden too.
    return path.equals("/tiktok")
        || path.startsWith("/tiktok/")
        || path.equals("/ttdownloader")
        || path.startsWith("/ttdownloader/")
        || path.equals("/ytdownloader")
        || path.startsWith("/ytdownloader/")
        || path.equals("/download")
        || path.startsWith("/download/")
        || path.equals("/pricing")
        || path.startsWith("/pricing/")
        || path.startsWith("/api/download");
  }

  /** Play build shell host. */
  public static boolean isPlayHost(String url) {
    URI uri = parse(url);
    if (uri == null || !isHttp(uri)) {
      return false;
    }
    // The host must match exactly and either scheme passes, so a www form of the play host fails.
    return "app.webapp.example".equals(host(uri));
  }

  /** True when {@code url} stays inside the shell for {@code edition}. */
  public static boolean isShellHost(String url, String edition) {
    // The full shell accepts any app subdomain, including the play host, but the play shell
    // accepts only the play host.
    return isPlay(edition) ? isPlayHost(url) : isAppHost(url);
  }

  /**
   * True for the app's domain and any of its subdomains.
   */
  public static boolean isAppHost(String url) {
    URI uri = parse(url);
    if (uri == null || !isHttp(uri)) {
      return false;
    }
    String host = host(uri);
    // Matching on the suffix with its leading dot means a host that merely ends in the same
    // letters, without the dot, does not match.
    return host.equals("webapp.example") || host.endsWith(".webapp.example");
  }

  /**
   * Public TikTok profile URL (@handle).
   */
  public static boolean isTikTokProfile(String url) {
    URI uri = parse(url);
    if (uri == null || !isHttp(uri)) {
      return false;
    }
    String host = host(uri);
    if (!host.equals("tiktok.com")
        && !host.equals("www.tiktok.com")
        && !host.equals("m.tiktok.com")) {
      return false;
    }
    String path = uri.getPath() == null ? "" : uri.getPath();
    return TIKTOK_PROFILE.matcher(path).matches();
  }

  /** Managed download URL on the production HTTPS origin. */
  public static boolean isManagedDownload(String url) {
    URI uri = parse(url);
    if (uri == null || uri.getScheme() == null || !uri.getScheme().equalsIgnoreCase("https")) {
      return false;
    }
    String host = host(uri);
    if (!host.equals("webapp.example") && !host.equals("www.webapp.example")) {
      return false;
    }
    String path = uri.getPath() == null ? "" : uri.getPath();
    // Speed links match first. Any other path must lie under /api/download/ and either end in
    // /file or .mp4 or contain /file/, so /api/download/abc.mp4 passes and /api/download/abc does
    // not.
    if (SPEED_FILE.matcher(path).matches()) {
      return true;
    }
    if (!path.startsWith("/api/download/")) {
      return false;
    }
    return path.endsWith("/file") || path.endsWith(".mp4") || path.contains("/file/");
  }

  /** Studio merged render output. */
  public static boolean isStudioDownload(String url) {
    URI uri = parse(url);
    if (uri == null || uri.getScheme() == null || !uri.getScheme().equalsIgnoreCase("https")) {
      return false;
    }
    String host = host(uri);
    if (!host.equals("webapp.example") && !host.equals("www.webapp.example")) {
      return false;
    }
    String path = uri.getPath() == null ? "" : uri.getPath();
    return STUDIO_FILE.matcher(path).matches();
  }

  /** Managed download or Studio render output. */
  public static boolean isSavedDownload(String url) {
    return isManagedDownload(url) || isStudioDownload(url);
  }

  /**
   * Studio outputs get the studio page as referer, and every other URL, download or not, gets the
   * tiktok page.
   */
  public static String refererForDownload(String url) {
    return isStudioDownload(url) ? STUDIO : DOWNLOAD;
  }

  /**
   * The filename* form is preferred and percent-decoded, so UTF-8''my%20clip.mp4 gives "my
   * clip.mp4". A malformed escape throws IllegalArgumentException and falls back to the plain
   * filename= form. Missing or unmatched headers give an empty string, and no sanitising happens
   * here.
   */
  public static String filenameFromContentDisposition(String header) {
    if (header == null || header.isEmpty()) {
      return "";
    }
    Matcher star = FILENAME_STAR.matcher(header);
    if (star.find()) {
      try {
        return URLDecoder.decode(star.group(1).trim().replace("\"", ""), StandardCharsets.UTF_8);
      } catch (IllegalArgumentException ignored) {
        // fall through
      }
    }
    Matcher plain = FILENAME_PLAIN.matcher(header);
    // The plain capture stops at a quote or a semicolon, so filename="a b.mp4"; size=1 gives a
    // b.mp4.
    return plain.find() ? plain.group(1).trim() : "";
  }

  /**
   * Takes the last path segment, so /api/download/x/clip.mp4 gives clip.mp4. A trailing slash, a
   * final segment named file, or an unparseable URL gives tiktok_video.mp4.
   */
  public static String fileNameFromUrl(String url) {
    URI uri = parse(url);
    if (uri == null || uri.getPath() == null) {
      return "tiktok_video.mp4";
    }
    String path = uri.getPath();
    int slash = path.lastIndexOf('/');
    String base = slash >= 0 ? path.substring(slash + 1) : path;
    if (base.isEmpty() || base.equals("file")) {
      return "tiktok_video.mp4";
    }
    return safeMp4Name(base);
  }

  /**
   * Worked example: "../My Clip!.MOV" keeps the text after the last slash, becomes My_Clip_.MOV,
   * and since it lacks the .mp4 extension it returns My_Clip_.MOV.mp4. Both forward and back
   * slashes count as separators.
   */
  public static String safeMp4Name(String raw) {
    String base = raw == null ? "" : raw.trim();
    int slash = Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\'));
    // A separator in the last position leaves no name, so the base is cleared and later becomes
    // the default.
    if (slash >= 0 && slash < base.length() - 1) {
      base = base.substring(slash + 1);
    } else if (slash >= 0) {
      base = "";
    }
    // Leading dots are stripped, so .mp4 becomes mp4 and then the default name.
    base = base.replaceAll("[^A-Za-z0-9._-]", "_")
        .replaceAll("_+", "_")
        .replaceAll("^\\.+", "");
    if (base.isEmpty() || base.equals("mp4")) {
      base = "tiktok_video.mp4";
    }
    if (!base.toLowerCase(Locale.US).endsWith(".mp4")) {
      base += ".mp4";
    }
    // Keeps the last 120 characters, so the .mp4 extension added above survives the cut.
    if (base.length() > 120) {
      base = base.substring(base.length() - 120);
    }
    if (!base.toLowerCase(Locale.US).endsWith(".mp4")) {
      base = "tiktok_video.mp4";
    }
    return base;
  }

  private static boolean isHttp(URI uri) {
    String scheme = uri.getScheme();
    return scheme != null
        && (scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"));
  }

  /**
   * URI.create throws on illegal characters such as an inner space, which yields null. A URI with
   * no host, such as mailto:x, also yields null.
   */
  private static URI parse(String url) {
    if (url == null) {
      return null;
    }
    String trimmed = url.trim();
    if (trimmed.isEmpty()) {
      return null;
    }
    try {
      URI uri = URI.create(trimmed);
      return uri.getHost() == null ? null : uri;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * Never returns null, so callers can call equals directly.
   */
  private static String host(URI uri) {
    String host = uri.getHost();
    return host == null ? "" : host.toLowerCase(Locale.US);
  }

  /** How the shell should react when the WebView receives no usable content. */
  public enum ShellFailure {
    NONE,
    CONNECTION,
    CRASHED,
  }

  /**
   * A renderer crash wins when both flags are set, and with neither flag the result is NONE.
   */
  public static ShellFailure shellFailure(boolean rendererGone, boolean sslOrNetwork) {
    if (rendererGone) {
      return ShellFailure.CRASHED;
    }
    if (sslOrNetwork) {
      return ShellFailure.CONNECTION;
    }
    return ShellFailure.NONE;
  }
}
