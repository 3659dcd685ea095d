/*
 * Hosts a WebView screen that loads a bundled asset page, a restored history or a default page,
 * and routes tapped links to the dialer, to other apps or back into the WebView. PageWebViewClient
 * decides where each URL goes and toggles the shared loading flag. onCreateOptionsMenu reads that
 * flag, so a menu built mid-load still shows the refresh item expanded. PageChromeClient answers
 * location prompts; when a runtime permission is needed it parks the callback and origin in fields
 * that onRequestPermissionsResult later consumes under request code 1. Lifecycle methods pause and
 * resume the WebView and cookie syncing, and save its history into the instance-state bundle.
 */
package com.mivorio.dev137436.app258891;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html12832 extends MivorioActivity {
  /**
   * -1 means not yet assigned; onCreate fills it from ActivityLabels only while it still holds -1.
   */
  int sectionId = -1;
  private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();
  WebView webView;
  MenuItem refreshItem;

  private int unusedOffset = -1;
  /**
   * When true, shouldOverrideUrlLoading sends non-asset URLs to LinkUtils.openExternal instead of
   * loading them in this WebView.
   */
  private boolean externalLinksOnly = false;

  /**
   * Set true by onPageStarted and false by onPageFinished; onCreateOptionsMenu checks it because
   * the menu can be built after a load has already begun.
   */
  private boolean loading = false;

  /**
   * Gates both the WebSettings geolocation switch in onCreate and every prompt in
   * PageChromeClient; while false, each prompt is denied at once.
   */
  private boolean geolocationEnabled = false;

  /**
   * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
   * onCreate.
   */
  private boolean zoomEnabled = true;

  @Override
  protected boolean isParentReachable() {
    // Delegates to one static checker, so every instance of this activity shares the same checker
    // object.
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Calls a public no-argument WebView method by its name through reflection; a null webView, a
   * missing method or an exception thrown inside the call are all swallowed, so the caller gets no
   * signal either way.
   */
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        //noinspection JavaReflectionMemberAccess
        Method method = WebView.class.getMethod(methodName);
        method.invoke(webView);
      } catch (NoSuchMethodException ignored) {
      } catch (IllegalAccessException ignored) {
      } catch (InvocationTargetException ignored) {
      }
    }
  }

  /**
   * Callback and origin are parked here while a rationale dialog or a runtime permission request
   * is outstanding, and are answered from onRequestPermissionsResult.
   */
  private GeolocationPermissions.Callback geoCallback = null;

  private String geoOrigin = null;

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    // Request code 1 matches the code that PageChromeClient passes to requestPermissions.
    switch (requestCode) {
      case 1: {
        if (geoCallback != null && geoOrigin != null) {
          // If request is cancelled, the result arrays are empty.
          boolean grant = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
          // The third argument false tells the WebView not to remember this decision, so the page
          // will prompt again next time.
          geoCallback.invoke(geoOrigin, grant, false);
          // Clearing both fields means a later result for code 1 cannot answer the same prompt
          // twice; with no parked pair, it goes to the superclass.
          geoCallback = null;
          geoOrigin = null;
          return;
        }
        // If we have no callback or origin...fall through.
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Has no effect until onCreateOptionsMenu has set refreshItem; onPageFinished collapses the
   * action view again.
   */
  protected final void showRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(this.refreshItem);
    }
  }

  private final class PageChromeClient extends WebChromeClient {

    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Every overflow is granted by setting the quota to twice the estimated size; for example,
      // an estimate of 5 MB yields a 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    /**
     * Three outcomes: geolocation off means deny, permission already held means allow, and
     * otherwise the callback is parked while either a rationale dialog or a direct permission
     * request is shown.
     */
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      if(geolocationEnabled) {
        int permissionCheck = ContextCompat.checkSelfPermission(Html12832.this, Manifest.permission.ACCESS_FINE_LOCATION);

        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
          geoCallback = callback;
          geoOrigin = origin;

          // The platform returns true here after the user has denied the permission once, so an
          // explanation is shown before the system dialog is requested again.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html12832.this,
              Manifest.permission.ACCESS_FINE_LOCATION)) {
            String dialogText = getString(R.string.location_permission_request);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Html12832.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    // Choosing cancel denies the prompt directly, and no permission request is
                    // made.
                    geoCallback.invoke(geoOrigin, false, false);
                    break;
                }
              }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Dismissing the dialog with back or an outside touch counts the same as choosing
                // cancel.
                geoCallback.invoke(geoOrigin, false, false);
              }
            };

            new AlertDialog.Builder(Html12832.this)
                .setMessage(dialogText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
          } else {
            ActivityCompat.requestPermissions(Html12832.this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                1);
          }

        } else {
          callback.invoke(origin, true, false);  // Permission already granted
        }
      } else {
        callback.invoke(origin, false, false); // Geolocation disabled, deny
      }
    }
  }

  private final class PageWebViewClient extends WebViewClient {
    /**
     * Holds the most recent URL this client routed, and is loaded in place of any about:blank
     * request; it starts empty.
     */
    String lastUrl = "";

    @Override
    public void onLoadResource(WebView view, String url) {

    }

    /**
     * The order of checks is: LinkUtils first, then the tel, mailto, geo, market and vnd.youtube
     * schemes go to other apps, then remaining URLs are loaded here or sent out, depending on
     * externalLinksOnly. Returning true stops the WebView's own load; false is returned when the
     * webkit asset directory URL arrives while externalLinksOnly is false.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      boolean handled = false;

      if (url != null && !url.equals("")) {
        Uri uri = Uri.parse(url);
        String scheme = null;
        if(uri != null) {
          scheme = uri.getScheme();
        }

        // If LinkUtils.handle returns false, the URL goes on to the scheme checks below instead of
        // stopping here.
        if(LinkUtils.canHandle(url)) {
          if(LinkUtils.handle(Html12832.this, url)) {
            return true;
          }
        }

        if (scheme != null) {
          // ACTION_DIAL opens the dialer with the number filled in rather than placing a call; if
          // it fails, only a toast is shown and true is still returned, so the WebView never tries
          // to load the tel: URL.
          if(scheme.equals("tel")) {
            try {
              Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
              startActivity(intent);
              lastUrl = url;
              return true;
            } catch (Exception e) {
              Toast.makeText(getApplicationContext(), R.string.dialer_not_available,
                  Toast.LENGTH_SHORT).show();
              return true;
            }
          } else if(scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
            try {
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              startActivity(intent);
              lastUrl = url;
              return true;
            } catch (Exception e) {
              view.loadUrl(url);
              lastUrl = url;
              return true;
            }
          } else if(scheme.equals("vnd.youtube")) {
            try {
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              startActivity(intent);
              lastUrl = url;
              return true;
            } catch (Exception e) {
              view.loadUrl(url);
              lastUrl = url;
              return true;
            }
          }
        }
      }

      if (externalLinksOnly) {
        try {
          if (!URLUtil.isAssetUrl(url)) {
            try {
              LinkUtils.openExternal(view.getContext(), url);
              lastUrl = url;
              handled = true;
            } catch (android.content.ActivityNotFoundException anfe) {
              // No activity found to handle this link.Load it in our webview.
              view.loadUrl(url);
              lastUrl = url;
              handled = true;
            }
          } else {
            view.loadUrl(url);
            lastUrl = url;
            handled = true;
          }
        } catch (Exception e) {
          view.loadUrl(url);
          lastUrl = url;
          handled = true;
        }
      } else {
        // The webkit asset directory URL is left to the WebView's default handling, because
        // handled stays false.
        if (!url.equals("file:///android_asset/webkit/")) {
          if(!url.equals("about:blank")) {
            view.loadUrl(url);
            lastUrl = url;
            handled = true;
          } else {
            // Load the last URL instead of a blank page
            view.loadUrl(lastUrl);
            // lastUrl is not updated here, so repeated about:blank requests keep returning to the
            // same page.
            handled = true;
          }
        }
      }
      return handled;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      loading = false;
      if (refreshItem != null) {
        MenuItemCompat.collapseActionView(refreshItem);
      }
      // Flushes cookies to storage after each completed page.
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // The flag is set before the progress is shown, so a menu created in between still sees the
      // load as running.
      loading = true;
      showRefreshProgress();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {

    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (sectionId == -1) {
      sectionId = ActivityLabels.getSectionId(this);
    }

    setToolbarTitle(R.string.Html12832_activity_title);

    // Must run before any CookieSyncManager.getInstance call in onPageFinished, onPause or
    // onResume, which throw IllegalStateException without it.
    CookieSyncManager.createInstance(this);

    webView = findViewById(R.id.webView1);
    // Both clients are attached before the loadUrl calls below, so the very first navigation is
    // already routed through them.
    webView.setWebChromeClient(new PageChromeClient());
    if(geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new PageWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Database files go under the app's private data directory, with the path built from the
    // package name.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Compatibility mode lets an HTTPS page load some HTTP subresources.
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // Zoom gestures follow zoomEnabled, while the on-screen zoom buttons are hidden either way.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Hide the on-screen zoom controls
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // To handle "Save Picture" and "Download .." links
    webView.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String userAgent,
                                  String contentDisposition, String mimetype,
                                  long contentLength) {
        // A download goes to any app that can VIEW the URL with its MIME type; if there is none,
        // LinkUtils.openExternal receives the URL.
        Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
        downloadIntent.setDataAndType(Uri.parse(url), mimetype);

        try {
          startActivity(downloadIntent);
        } catch (ActivityNotFoundException e) {
          // No application can handle it; open the link externally instead.
          LinkUtils.openExternal(webView.getContext(), url);
        }
      }
    });

    String page = "";
    Intent intent = getIntent();
    if (intent != null) {
      // getStringExtra returns null when the extra is absent, and the next check treats null like
      // an empty page.
      page = intent.getStringExtra("com.mivorio.dev137436.app258891.NAVIGATION_PAGE");
    }
    if (page != null && !page.equals("")) {
      page = "file:///android_asset/Html12832" + page;
      webView.loadUrl(page);
    } else if (savedInstanceState != null) {
      // Saved history is restored only when the intent names no page, so an explicit page replaces
      // it.
      webView.restoreState(savedInstanceState);
    } else {
      webView.loadUrl(getString(R.string.Html12832_webview_content));
    }

    AdBanner.setup(this, findViewById(R.id.contentAdLayout), AdConfig.AdConfigEntry.CONTENT);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // The item is stored so page callbacks can expand and collapse it; if a load is already under
    // way, progress shows at once.
    refreshItem = menu.findItem(R.id.refresh);
    if (loading) {
      showRefreshProgress();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    // Back walks the WebView history first; only when there is no history does the key reach the
    // activity.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      handled = true;
    } else {
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.refresh: {
        if (webView != null) {
          // reload fires onPageStarted again, which brings the progress indicator back.
          webView.reload();
        }
        // The item counts as handled even when webView is null.
        handled = true;
      }
      break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onPause() {
    super.onPause();
    // The WebView is paused through reflection by method name, and cookie syncing stops until
    // onResume restarts both.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Writes the WebView's back/forward list into the same bundle that onCreate restores from.
    webView.saveState(outState);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "HTML Archive";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html12832_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent class names come from a string-array resource.
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }
}
