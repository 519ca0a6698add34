// Replacement for the web-resource cache library (not served): a small disk cache, written from its callers.
package ren.yale.android.cachewebviewlib;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

// Serves a URL with a cached extension from the cache folder, fetching it once; any other URL gives null.
public class WebViewCacheInterceptorInst {

    private static final WebViewCacheInterceptorInst instance = new WebViewCacheInterceptorInst();

    private WebViewCacheInterceptor.Builder settings;
    private String referer;
    private String userAgent;

    public static WebViewCacheInterceptorInst getInstance() {
        return instance;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        settings = builder;
    }

    public void loadUrl(String url, String userAgent) {
        this.referer = url;
        this.userAgent = userAgent;
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        return "GET".equalsIgnoreCase(request.getMethod()) ? interceptRequest(request.getUrl().toString()) : null;
    }

    public synchronized WebResourceResponse interceptRequest(String url) {
        String path = Uri.parse(url).getPath();
        String extension = path == null ? "" : path.substring(path.lastIndexOf('.') + 1);
        if (settings == null || !settings.config.canCache(extension)
                || settings.resourceInterceptor != null && !settings.resourceInterceptor.interceptor(url)) {
            return null;
        }
        try {
            // Whole responses are fetched once with HttpURLConnection and kept forever as files
            // named by the hex MD5 of the URL, with no revalidation or expiry; the library instead
            // fetches through an OkHttp client and its HTTP cache.
            File file = new File(settings.cachePath, new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))).toString(16));
            if (!file.exists()) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout((int) settings.connectTimeoutSecond * 1000);
                conn.setReadTimeout((int) settings.readTimeoutSecond * 1000);
                if (userAgent != null) {
                    conn.setRequestProperty("User-Agent", userAgent);
                }
                if (referer != null) {
                    conn.setRequestProperty("Referer", referer);
                }
                if (conn.getResponseCode() != 200) {
                    return null;
                }
                settings.cachePath.mkdirs();
                File part = new File(file.getPath() + ".part");
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    in.transferTo(out);
                }
                part.renameTo(file);
                trim();
                if (settings.debug) {
                    Log.d("CacheWebView", "cached " + url);
                }
            }
            String mime = URLConnection.guessContentTypeFromName(path);
            return new WebResourceResponse(mime != null ? mime : "application/octet-stream", null,
                    new FileInputStream(file));
        } catch (Exception e) {
            Log.w("CacheWebView", "fetch failed: " + url, e);
            return null;
        }
    }

    // Deletes the oldest files while the folder is over its size.
    private void trim() {
        File[] files = settings.cachePath.listFiles();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        for (int i = 0; total > settings.cacheSize && i < files.length; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
