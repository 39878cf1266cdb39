/*
 * Sends every register, unregister and send call through one in-process LocalBroadcastManager tied
 * to the application instance, so intents sent here reach only receivers registered here and never
 * other apps.
 */
package com.bravano.vvportal.util;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.bravano.vvportal.MyApplication;

/**
 * 应用内唯一的广播通道（进程内本地广播）
 */
public class ReceiverUtil {

    /**
     * Looked up on each call, which needs MyApplication.instance to be set before first use.
     */
    private static LocalBroadcastManager bus() {
        return LocalBroadcastManager.getInstance(MyApplication.instance);
    }

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        bus().registerReceiver(receiver, filter);
    }

    /** receiver为null（从未注册）时什么也不做 */
    public static void unregisterReceiver(BroadcastReceiver receiver) {
        if (receiver != null)
            bus().unregisterReceiver(receiver);
    }

    public static void sendBroadcast(Intent intent) {
        bus().sendBroadcast(intent);
    }
}
