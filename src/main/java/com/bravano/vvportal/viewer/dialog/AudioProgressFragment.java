/*
 * Dialog showing the elapsed and total time of the page audio that is playing, with a seek bar and
 * a pause button, driven only by broadcasts. onStart registers for info and progress responses and
 * then asks for info. The info response sets the start offset, duration, link id and URL index.
 * After that, progress broadcasts update the display only when their link id matches. Dragging the
 * bar broadcasts an absolute seek time, and onStop unregisters the receiver.
 */
package com.bravano.vvportal.viewer.dialog;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.util.ReceiverUtil;
import com.ecnup.afIkuh2.R;

/**
 * 正在播放的页面音频的进度：拖动跳转、暂停。数据来自 MediaPlayerService 的广播。
 */
public class AudioProgressFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {
    private TextView timeText;
    private SeekBar seekBar;
    private int start;
    private int duration;
    /**
     * Stays -1 until the first info response arrives; progress broadcasts are applied only when
     * their link id equals this value.
     */
    private int linkId = -1;
    private int urlIndex;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.bravano.vvportal.viewer.media.audio.info.response".equals(intent.getAction())) {
                // {start, current, duration, volume, linkId, urlIndex}
                String[] info = intent.getStringArrayExtra("KEY_SEARCH_ONE_PAGE_RESULT");
                start = Integer.parseInt(info[0]);
                duration = Integer.parseInt(info[2]);
                linkId = Integer.parseInt(info[4]);
                urlIndex = Integer.parseInt(info[5]);
                // The bar counts from the start offset, not from zero: start 5000 and duration
                // 65000 give a maximum of 60000. The value is clamped at 0 if duration is below
                // start.
                seekBar.setMax(Math.max(duration - start, 0));
                showTime(Integer.parseInt(info[1]));
            } else if (intent.getIntExtra("KEY_AUDIO_PARAM_LINK_ID", -1) == linkId) {
                // Any other action here is a progress response. A missing time falls back to
                // start, which shows as 0.
                showTime(intent.getIntExtra("KEY_AUDIO_PARAM_CURRENT_TIME", start));
            }
        }
    };

    public static AudioProgressFragment newInstance() {
        return new AudioProgressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        timeText = new TextView(getActivity());
        root.addView(timeText);
        seekBar = new SeekBar(getActivity());
        seekBar.setOnSeekBarChangeListener(this);
        root.addView(seekBar);
        Button pause = new Button(getActivity());
        pause.setText(R.string.pdf_pause);
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReceiverUtil.sendBroadcast(new Intent("com.bravano.vvportal.viewer.media.audio.pause"));
            }
        });
        root.addView(pause);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.bravano.vvportal.viewer.media.audio.info.response");
        filter.addAction("com.bravano.vvportal.viewer.media.audio.progress.response");
        ReceiverUtil.registerReceiver(receiver, filter);
        // The request is sent after registering, so the info response cannot arrive before the
        // receiver is listening.
        ReceiverUtil.sendBroadcast(new Intent("com.bravano.vvportal.viewer.media.audio.info.request"));
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so no broadcast reaches a stopped dialog.
        ReceiverUtil.unregisterReceiver(receiver);
        super.onStop();
    }

    /**
     * The time is shown relative to start in whole seconds because of integer division: start
     * 5000, current 12500 and duration 65000 show 7 of 60.
     */
    private void showTime(int current) {
        seekBar.setProgress(current - start);
        timeText.setText(getString(R.string.pdf_audio_time, (current - start) / 1000, (duration - start) / 1000));
    }

    /** 音频暂停或播完，关闭进度 */
    public void onAudioPaused() {
        // Allows dismissal even after the host has saved its state, where a plain dismiss would
        // throw.
        dismissAllowingStateLoss();
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // showTime also moves the bar through setProgress with fromUser false. Without this check,
        // every progress update would broadcast a seek back to the player.
        if (fromUser) {
            // Converts the relative bar value back to absolute time: progress 7500 with start 5000
            // seeks to 12500.
            ReceiverUtil.sendBroadcast(new Intent("com.bravano.vvportal.viewer.media.audio.change.time")
                    .putExtra("KEY_AUDIO_PARAM_CHANGE_TIME", start + progress)
                    .putExtra("KEY_AUDIO_PARAM_LINK_ID", linkId)
                    .putExtra("KEY_AUDIO_PARAM_URL_INDEX", urlIndex));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
