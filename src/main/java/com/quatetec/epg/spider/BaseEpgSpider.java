/*
 * Abstract base shared by both spiders, adding nothing to EpgProvider.
 */
package com.quatetec.epg.spider;

import com.quatetec.epg.provider.EpgProvider;

public abstract class BaseEpgSpider implements EpgProvider {
}
