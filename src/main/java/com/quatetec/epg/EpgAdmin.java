/*
 * Resolves EPG content for a channel id and date by choosing among fetchers. Ids starting with
 * cntv_ go straight to ProtoEpgSpider. Other ids are looked up in a mapping that is loaded once
 * from the Base64-encoded "ids" resource. The mapped host strings each pick a provider through
 * ProviderFactory and are tried in order. Ids with no mapping fall back to ProtoEpgSpider with no
 * host. init passes the context to EpgCache.init, and getEpg, setDebug and the spiders all read a
 * context back through EpgCache.getAppContext.
 */
package com.quatetec.epg;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quatetec.epg.provider.EpgProvider;
import com.quatetec.epg.spider.ProtoEpgSpider;
import com.quatetec.epg.util.AppUtil;
import com.quatetec.epg.util.EpgCache;
import com.quatetec.epg.util.EpgLogger;
import com.quatetec.epg.util.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpgAdmin {
    /**
     * Starts true; setProxyBlock also copies each new value into HttpRequest's default, so the two
     * stay in step only when changed through this class.
     */
    private static boolean proxyBlocked = true;
    /**
     * Channel id to an ordered list of host strings. It is filled on the first getEpg call that
     * finds it empty. If loading throws before any entry is put, it stays empty and loading is
     * tried again on the next call.
     */
    private static final Map<String, List<String>> idMappings = new HashMap<>();

    /**
     * Returns "" for an empty pid. Otherwise it returns Base64 protobuf content, or "" when every
     * mapped host fails. For cntv_ and unmapped ids it returns whatever ProtoEpgSpider returns,
     * which may be null.
     */
    public static String getEpg(String pid, String day) {
        EpgLogger.info("EpgLogger", "EpgAdmin getEpg,channelId:" + pid + ",date:" + day);
        String epg = "";

        if (!TextUtils.isEmpty(pid)) {

            //为空默认今日的
            if (TextUtils.isEmpty(day)) {
                // An empty day is replaced before any fetcher runs, so all of them receive a
                // concrete date.
                day = AppUtil.getEpgDate(EpgCache.getAppContext());
            }

            //API ID
            if (pid.startsWith("cntv_")) {
                // Passing a null host makes ProtoEpgSpider use its most-recent cache lookup rather
                // than the exact-date one.
                return new ProtoEpgSpider().fetchEpg(pid, null, day);
            }

            //ID Mapping
            if (idMappings.isEmpty()) {
                try {
                    // The resource text is Base64-decoded into a JSON array of one-key objects,
                    // for example [{"abc":["h1","h2"]}], which maps "abc" to [h1, h2].
                    String originContent = AppUtil.readResource("ids", true);
                    EpgLogger.info("EpgLogger", "loadIdMatcher idsContent gzip ======>\n" + originContent);
                    String idsContent = AppUtil.decodeBase64(originContent);
                    EpgLogger.info("EpgLogger", "loadIdMatcher idsContent parsed======>\n" + idsContent);
                    JSONArray jsonArray = new JSONArray(idsContent);
                    for (int p = 0, len = jsonArray.length(); p < len; p++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(p);
                        if (jsonObject != null) {
                            // After the loop, key holds the last key the iterator returned, so
                            // each object is expected to carry a single id.
                            String key = "";
                            Iterator<String> it = jsonObject.keys();
                            while (it.hasNext()) {
                                key = it.next();
                            }
                            JSONArray nameArr = jsonObject.optJSONArray(key);
                            if (nameArr != null) {
                                int nameSize = nameArr.length();
                                // Objects with an empty host array are skipped, so a stored list
                                // is never empty.
                                if (nameSize > 0) {
                                    List<String> nameList = new ArrayList<>(nameSize);
                                    for (int q = 0; q < nameSize; q++) {
                                        nameList.add(nameArr.get(q).toString());
                                    }
                                    idMappings.put(key, nameList);
                                }
                            }
                        }
                    }
                    EpgLogger.info("EpgLogger", "loadIdMatcher MAPPINGS size======>" + idMappings.size());
                } catch (Throwable exp) {
                    EpgLogger.info("EpgLogger", "loadIdMatcher exp======>" + Log.getStackTraceString(exp));
                }
            }

            List<String> list = idMappings.get(pid);
            if (list != null && !list.isEmpty()) {
                // Hosts are tried in list order, and the first non-empty result is returned.
                for (String host : list) {
                    EpgProvider provider = ProviderFactory.getProvider(host);
                    // A host with an unknown prefix yields no provider, so epg stays "" for that
                    // iteration.
                    if (provider != null) {
                        epg = provider.fetchEpg(pid, host, day);
                    }
                    if (TextUtils.isEmpty(epg)) {
                        epg = "";
                    }
                    EpgLogger.info("EpgLogger", "MAPPINGS getEpgContent:" + epg);
                    if (!TextUtils.isEmpty(epg)) {
                        return epg;
                    }
                }
                // A mapped id whose hosts all fail returns "" and does not reach the server
                // fallback below.
                return "";
            } else {
                EpgLogger.info("EpgLogger", "MAPPINGS no has data with channelId:" + pid);
            }

            // Reached only for unmapped ids, where epg is still "".
            if (TextUtils.isEmpty(epg)) {
                EpgLogger.info("EpgLogger", "ids no has data with channelId:" + pid + ",start load server...");

                EpgProvider provider = new ProtoEpgSpider();
                epg = provider.fetchEpg(pid, null, day);
            }
        }
        return epg;
    }

    /**
     * EpgCache must be initialised first, because EpgHttpInvokerAdmin.init takes its class loader
     * from EpgCache.getAppContext.
     */
    public static void init(Context context) {
        EpgCache.init(context);
        EpgHttpInvokerAdmin.init();
    }

    public static boolean isProxyBlock() {
        return proxyBlocked;
    }

    public static void setDebug(boolean value) {
        // Reads the context from EpgCache, so this belongs after init.
        EpgLogger.init(EpgCache.getAppContext(), value);
    }

    public static void setProxyBlock(boolean value) {
        proxyBlocked = value;
        HttpRequest.setDefaultProxyBlock(proxyBlocked);
    }
}
