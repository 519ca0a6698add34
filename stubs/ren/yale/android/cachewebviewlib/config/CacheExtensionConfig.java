// Replacement for the web-resource cache library (not served): a small disk cache, written from its callers.
package ren.yale.android.cachewebviewlib.config;

import java.util.HashSet;
import java.util.Set;

public class CacheExtensionConfig {

    /**
     * Starts empty, unlike the library's config, which preloads common static file extensions.
     */
    private final Set<String> extensions = new HashSet<>();

    public void addExtension(String extension) {
        extensions.add(extension.toLowerCase());
    }

    public boolean canCache(String extension) {
        return extensions.contains(extension.toLowerCase());
    }
}
