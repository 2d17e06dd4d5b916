/*
 * Holds the state of one image entry: a remote URL, a local File and an in-memory Bitmap, plus
 * four flags for upload failure, already uploaded, progress spinner and placeholder. Each field is
 * read and written through plain getters and setters with no checks, so callers must keep the
 * flags consistent with each other.
 */
package com.rensania.accelerator.bean;

import android.graphics.Bitmap;

import java.io.File;

public class ImageBean {
    private String netUrl;
    private File file;
    private Bitmap bitmap;
    private boolean isUploadFail; //是否上传错误
    private boolean isUploaded; //是否是已上传的图片
    private boolean isShowProgress; //是否显示圈圈；
    /**
     * All four flags default to false, so a new instance counts as not uploaded, not failed, with
     * no spinner and not a placeholder.
     */
    private boolean isPlaceholder;

    public String getNetUrl() {
        return netUrl;
    }

    public void setNetUrl(String netUrl) {
        this.netUrl = netUrl;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isUploadFail() {
        return isUploadFail;
    }

    public void setUploadFail(boolean uploadFail) {
        isUploadFail = uploadFail;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public void setUploaded(boolean uploaded) {
        isUploaded = uploaded;
    }

    public boolean isShowProgress() {
        return isShowProgress;
    }

    public void setShowProgress(boolean showProgress) {
        isShowProgress = showProgress;
    }

    public boolean isPlaceholder() {
        return isPlaceholder;
    }

    public void setPlaceholder(boolean placeholder) {
        isPlaceholder = placeholder;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
