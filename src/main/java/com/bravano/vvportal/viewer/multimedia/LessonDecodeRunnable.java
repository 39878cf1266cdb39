/*
 * Turns service.lessonFile into a per-lesson cache file by copying it to lesson_<id>.tmp and then
 * renaming that to lesson_<id>.audio, so the .audio name appears only with complete content. On
 * success it stores the file in service.audioFile and service.downloadedFile and broadcasts
 * lesson_audio_decode_success with the lesson id. On failure it logs and broadcasts
 * multimedia_play_btn_enable.
 */
package com.bravano.vvportal.viewer.multimedia;

import android.content.Intent;

import com.bravano.vvportal.logs.AppLogger;
import com.bravano.vvportal.util.ReceiverUtil;
import com.bravano.vvportal.viewer.course.model.LessonData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 把下载好的音频课时文件整理成可播放的缓存文件（先写临时文件再改名），
 * 完成后设置service.downloadedFile并发出lesson_audio_decode_success
 */
class LessonDecodeRunnable implements Runnable {
    private final MultimediaService service;
    private final LessonData lesson;
    private final File source;

    LessonDecodeRunnable(MultimediaService service, LessonData lesson) {
        this.service = service;
        this.lesson = lesson;
        // The source is captured at construction, so a later change to service.lessonFile does not
        // affect this run.
        this.source = service.lessonFile;
    }

    @Override
    public void run() {
        File dir = service.getCacheDir();
        File temp = new File(dir, "lesson_" + lesson.id + ".tmp");
        File audio = new File(dir, "lesson_" + lesson.id + ".audio");
        // Set before copying, so the service holds the temp path even if the copy fails.
        service.tempFile = temp;
        try {
            Files.copy(source.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // REPLACE_EXISTING overwrites files left by an earlier run for the same lesson id.
            Files.move(temp.toPath(), audio.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            AppLogger.logException(e);
            // 失败时只让播放按钮恢复可用
            ReceiverUtil.sendBroadcast(new Intent("multimedia_play_btn_enable"));
            return;
        }
        // Assigned only after the rename succeeds.
        service.audioFile = audio;
        service.downloadedFile = audio;
        Intent intent = new Intent("lesson_audio_decode_success");
        intent.putExtra("KEY_LESSON_ID", lesson.id);
        ReceiverUtil.sendBroadcast(intent);
    }
}
