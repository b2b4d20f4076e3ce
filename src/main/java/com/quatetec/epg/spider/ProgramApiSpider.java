/*
 * Fetches one channel's programmes for a day from a JSON HTTP API, converts them to a
 * ProgramOuterClass.Programs protobuf and returns it Base64-encoded. A cached protobuf for the
 * channel and date is returned first if present. Fresh results are saved to EpgCache both as
 * protobuf and as the raw JSON array. An empty host or a missing content list gives null, and any
 * exception is logged and also gives null.
 */
package com.quatetec.epg.spider;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import api.live.ProgramOuterClass;

import com.quatetec.epg.util.AppUtil;
import com.quatetec.epg.util.EpgCache;
import com.quatetec.epg.util.EpgLogger;
import com.quatetec.epg.util.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgramApiSpider extends BaseEpgSpider {
    /**
     * A format template with two %s slots, filled with the host part and then the date.
     */
    private static final String urlTemplate = AppUtil.decodeBase64("aHR0cDovL2xpdmUubWlndXZpZGVvLmNvbS9saXZlL3YyL3R2LXByb2dyYW1zLWRhdGEvJXMvJXM=");

    @Override
    public String fetchEpg(String channelId, String host, String day) {
        // The cache lookup uses this before it is defaulted, so an empty day is looked up under an
        // empty date.
        String effectiveDate = day;
        try {
            if (!TextUtils.isEmpty(host)) {
                if (host.contains("//")) {
                    host = host.split("//")[1];
                }
                //优先取原预约的EPG节目单
                String cache = EpgCache.loadEpgPb(EpgCache.getAppContext(), channelId, effectiveDate);
                if (!TextUtils.isEmpty(cache)) {
                    return cache;
                }

                if (TextUtils.isEmpty(effectiveDate)) {
                    effectiveDate = AppUtil.getEpgDate(EpgCache.getAppContext());
                }
                String url = String.format(urlTemplate, host, effectiveDate);
                String json = HttpRequest.get(url)
                        .setConnectTimeout(4000)
                        .setReadTimeout(4000)
                        .body();
                // Expects body.program[0].content to be an array. A missing body or program
                // throws, is caught below and yields null.
                JSONObject result = new JSONObject(json);
                JSONObject body = result.optJSONObject("body");
                JSONArray program = body.optJSONArray("program");
                JSONArray jsonArray = program.optJSONObject(0).optJSONArray("content");
                if (jsonArray != null && jsonArray.length() > 0) {
                    List<ProgramOuterClass.Program> programList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String title = obj.optString("contName");

                        // Times arrive as millisecond strings. A non-numeric value throws and
                        // aborts the whole fetch, returning null.
                        long endTime = Long.parseLong(obj.optString("endTime"));
                        long startTime = Long.parseLong(obj.optString("startTime"));

                        programList.add(ProgramOuterClass.Program.newBuilder()
                                .setName(title)
                                .setStart((int) (startTime / 1000))
                                .setEnd((int) (endTime / 1000))
                                .build());
                    }
                    if (programList.isEmpty()) {
                        EpgLogger.info("EpgLogger", "ProgramOuterClass.Programs null/empty...");
                        cache = EpgCache.loadEpgPb(EpgCache.getAppContext(), channelId, day);
                        if (TextUtils.isEmpty(cache)) {
                            cache = "";
                        }
                        return cache;
                    }
                    ProgramOuterClass.Programs programs = ProgramOuterClass.Programs.newBuilder()
                            .setPid(channelId)
                            .setDate(effectiveDate)
                            .addAllPrograms(programList)
                            .build();
                    // Base64.DEFAULT wraps the output with line breaks, and the same string is
                    // cached and returned.
                    final String content = Base64.encodeToString(programs.toByteArray(), Base64.DEFAULT);
                    // Saved under effectiveDate, so a later call passing that date explicitly hits
                    // the cache.
                    EpgCache.saveEpgPb(EpgCache.getAppContext(), content, channelId, effectiveDate);
                    try {
                        // A failure saving the JSON copy is ignored, so the protobuf is still
                        // returned.
                        EpgCache.saveEpgJson(EpgCache.getAppContext(), jsonArray.toString(), channelId, effectiveDate);
                    } catch (Throwable ignore) {
                    }
                    return content;
                }
            }
        } catch (Throwable exp) {
            EpgLogger.info("EpgLogger", "VaciEpgSpider exp===>" + Log.getStackTraceString(exp));
        }
        return null;
    }
}
