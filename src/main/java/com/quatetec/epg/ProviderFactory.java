/*
 * Maps an upstream host string to a shared EpgProvider by its scheme prefix. Two Base64-encoded
 * prefixes are decoded once when the class loads. A host beginning with the secondary prefix gets
 * ProgramApiSpider, one beginning with the primary prefix gets ProtoEpgSpider, and any other host
 * gets null. Each spider is created on first use and cached by class name, so later calls reuse
 * the same instance.
 */
package com.quatetec.epg;

import com.quatetec.epg.provider.EpgProvider;
import com.quatetec.epg.spider.ProgramApiSpider;
import com.quatetec.epg.spider.ProtoEpgSpider;
import com.quatetec.epg.util.AppUtil;

import java.util.HashMap;
import java.util.Map;

public class ProviderFactory {
    private static final String primaryPrefix;
    private static final Map<String, EpgProvider> providerCache;
    private static final String secondaryPrefix;

    static {
        primaryPrefix = AppUtil.decodeBase64("dmFjaTovLw==");
        secondaryPrefix = AppUtil.decodeBase64("bWlndTovLw==");
        providerCache = new HashMap<>();
    }

    static EpgProvider getProvider(String host) {
        EpgProvider provider = null;

        // The secondary prefix is tested first. host must be non-null.
        if (host.startsWith(secondaryPrefix)) {
            final String className = ProgramApiSpider.class.getName();
            provider = providerCache.get(className);
            if (provider == null) {
                try {
                    // If construction throws, nothing is cached and null is returned, so the next
                    // call tries again.
                    provider = ProgramApiSpider.class.newInstance();
                    providerCache.put(className, provider);
                } catch (Throwable e) {

                }
            }
        } else if (host.startsWith(primaryPrefix)) {
            final String className = ProtoEpgSpider.class.getName();
            provider = providerCache.get(className);
            if (provider == null) {
                try {
                    provider = ProtoEpgSpider.class.newInstance();
                    providerCache.put(className, provider);
                } catch (Throwable e) {

                }
            }
        }
        return provider;
    }
}
