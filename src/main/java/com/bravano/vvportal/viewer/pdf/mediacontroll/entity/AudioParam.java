/*
 * Carries one audio request from MediaController to MediaPlayerService as a Serializable intent
 * extra. Each map in paramList describes one segment.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 交给 MediaPlayerService 的一个音频热区：每段的文件、起止时间（毫秒）、密码和媒体id
 */
public class AudioParam implements Serializable {
    /**
     * Link id of the hotspot; MediaController copies link.id here. mediaType is set to 1 there for
     * page audio.
     */
    public int linkId;
    public int mediaType;
    public ArrayList<HashMap<String, String>> paramList = new ArrayList<>();
}
