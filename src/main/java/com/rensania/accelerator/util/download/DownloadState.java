/*
 * Five download states, each with a fixed int code for storage. valueOf(int) finds the state by
 * its code, while the enum's own valueOf(String) still finds it by name.
 */
package com.rensania.accelerator.util.download;

/**
 * 下载状态, stored as its int value (DownloadStateConverter).
 */
public enum DownloadState {
    WAITING(0), STARTED(1), FINISHED(2), STOPPED(3), ERROR(4);

    private final int value;

    DownloadState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static DownloadState valueOf(int value) {
        for (DownloadState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        // Any code with no matching state, such as 7, reads back as STOPPED.
        return STOPPED;
    }
}
