package com.quatetec.epg.provider;

public interface EpgProvider {
    /**
     * 获取指定节目单指定日期的Epg
     *
     * @param pid    节目单ID
     * @param host   上游地址
     * @param day    日期
     */
    String fetchEpg(String pid, String host, String day);
}
