/*
 * Fetches a channel's daily programmes as a protobuf from a configurable server and returns them
 * Base64-encoded, checking EpgCache before the network and again after an empty result.
 * getRequestUrl builds the URL from a stored base address plus a path template and applies
 * optional domain and regex rewrites from ConfigStore. fetchEpg fills in day and pid, then tries
 * the host app's request class through EpgHttpInvokerAdmin when hasClass is set. Otherwise it
 * falls back to HttpRequest. A null or empty host selects the most-recent cache lookup instead of
 * the exact-date one.
 */
package com.quatetec.epg.spider;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import api.live.ProgramOuterClass;

import com.quatetec.epg.EpgHttpInvokerAdmin;
import com.quatetec.epg.config.ConfigStore;
import com.quatetec.epg.util.AppUtil;
import com.quatetec.epg.util.EpgCache;
import com.quatetec.epg.util.EpgLogger;
import com.quatetec.epg.util.HttpRequest;

import java.io.InputStream;
import java.util.Locale;

public class ProtoEpgSpider extends BaseEpgSpider {
    /**
     * The path template takes the day in its first %s and the channel id in its second.
     */
    private static final String pathTemplate = AppUtil.decodeBase64("L3Byb2dyYW1zLyVzLyVz");

    private String getRequestUrl() {
        // The template is appended before the rewrites, so they run on the full URL, %s
        // placeholders included.
        String url = ConfigStore.getConfig("program", AppUtil.decodeBase64("aHR0cDovL3Byb2dyYW1zLm5leHRhaWZ1bi5jb20=")) + pathTemplate;
        //核心扩展做入参映射
        final String domainMapping = ConfigStore.getConfig("xxx_domain_mapping_program", "");
        final String urlMapping = ConfigStore.getConfig("xxx_url_mapping_program", "");
        //处理域名映射
        if (!TextUtils.isEmpty(domainMapping)) {
            String oldHost = Uri.parse(url).getHost();
            if (oldHost != null) {
                try {
                    url = url.replaceFirst(oldHost, domainMapping);
                } catch (Throwable ignore) {
                }
            }
        }
        //处理路由输入参数
        if (!TextUtils.isEmpty(urlMapping)) {
            // The setting has the form "pattern@@@@@replacement" and is applied as a regex to
            // every match. Without the separator, the index error is swallowed and the URL is left
            // unchanged.
            String[] rewrite = urlMapping.split("@@@@@");
            try {
                url = url.replaceAll(rewrite[0], rewrite[1]);
            } catch (Throwable ignore) {
            }
        }
        EpgLogger.info("EpgLogger", "getEpgRequestApiUrl2 host2:" + domainMapping + ",rewrite:" + urlMapping + ",url2:" + url);
        return url;
    }

    @Override
    public String fetchEpg(String pid, String host, String day) {
        try {
            String cache;

            //优先取原预约的EPG节目单 && 内容不为空
            if (TextUtils.isEmpty(host)) {
                //兜底取能取到竟最新的EPG节目单
                cache = EpgCache.loadRecentEpgPb(EpgCache.getAppContext(), pid, day);
            } else {
                cache = EpgCache.loadEpgPb(EpgCache.getAppContext(), pid, day);
            }

            //局部缓存为空
            if (TextUtils.isEmpty(cache)) {
                // The network is used only when the cache lookup came back empty.
                final String requestUrl = getRequestUrl();
                final String reqUrl = String.format(Locale.CHINA, requestUrl, day, pid);
                EpgLogger.info("EpgLogger", "VaciEpgSpider reqUrl===>" + reqUrl);

                ProgramOuterClass.Programs programs = null;

                if (EpgHttpInvokerAdmin.hasClass) {
                    byte[] bytes = EpgHttpInvokerAdmin.getEpgBytes(reqUrl);
                    if (bytes != null && bytes.length > 0) {
                        // A parse failure throws, and the catch below returns null without any
                        // cache fallback.
                        programs = ProgramOuterClass.Programs.parseFrom(bytes);
                    }
                }

                //还是走自已的
                if (programs == null) {
                    // Also reached when the host app returned null or empty bytes.
                    InputStream in = HttpRequest.get(reqUrl)
                            .setReadTimeout(6000)
                            .setConnectTimeout(6000)
                            .getInputStream();
                    try {
                        programs = ProgramOuterClass.Programs.parseFrom(in);
                    } finally {
                        // The stream is closed even when parsing throws.
                        AppUtil.closeQuietly(in);
                    }
                }

                //EPG不为空？
                if (programs != null && !programs.getProgramsList().isEmpty()) {
                    final String content = Base64.encodeToString(programs.toByteArray(), Base64.DEFAULT);
                    // Only non-empty results are cached, under day exactly as passed in.
                    EpgCache.saveEpgPb(EpgCache.getAppContext(), content, pid, day);
                    return content;
                }

                EpgLogger.info("EpgLogger", "ProgramOuterClass.Programs null/empty...");

                //确保PB
                //优先取原预约的EPG节目单
                if (TextUtils.isEmpty(host)) {
                    //兜底取能取到竟最新的EPG节目单
                    cache = EpgCache.loadRecentEpgPb(EpgCache.getAppContext(), pid, day);
                } else {
                    // Repeats the earlier lookup, so an empty fetch still ends in cached content
                    // or "", never null.
                    cache = EpgCache.loadEpgPb(EpgCache.getAppContext(), pid, day);
                }
                if (TextUtils.isEmpty(cache)) {
                    cache = "";
                }
            }
            // On a cache hit, this returns without any network request.
            return cache;
        } catch (Throwable exp) {
            EpgLogger.info("EpgLogger", "VaciEpgSpider exp===>" + Log.getStackTraceString(exp));
        }
        // null is returned only after an exception.
        return null;
    }
}
