// Replacement for the web-resource cache library (not served): a small disk cache, written from its callers.
package ren.yale.android.cachewebviewlib;

public interface ResourceInterceptor {
    boolean interceptor(String url);
}
