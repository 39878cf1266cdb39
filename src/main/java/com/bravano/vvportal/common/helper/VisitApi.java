/*
 * Reports a visit to a service or news item, together with this device's id, through StatApi.
 */
package com.bravano.vvportal.common.helper;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.statistic.StatApi;

/**
 * 服务、新闻阅读上报
 */
public class VisitApi {

    public static void report(int serviceId, int serviceType) {
        StatApi.report("visit?id=" + serviceId + "&type=" + serviceType + "&device=" + MyApplication.instance.deviceId);
    }
}
