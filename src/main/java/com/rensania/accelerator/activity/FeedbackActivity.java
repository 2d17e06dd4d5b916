/*
 * Keeps the pictures as ImageBean rows in the picture adapter, where each row is either the
 * trailing add cell or a picture with its upload state: in progress, uploaded with a URL, or
 * failed. A pick goes from onActivityResult to addPic, which scales and saves the image and hands
 * it to upPic; delete and re-upload act on the same rows. submit reads those states and refuses
 * while any upload runs, and onResponseObject handles only its answer.
 */
package com.rensania.accelerator.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.rensania.accelerator.R;
import com.rensania.accelerator.adapter.FeedbackPicAdapter;
import com.rensania.accelerator.bean.ActFeedBackData;
import com.rensania.accelerator.bean.ApiUrls;
import com.rensania.accelerator.bean.ImageBean;
import com.rensania.accelerator.util.AppUtils;
import com.rensania.accelerator.util.HttpRequestUtil;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.jni.ProxyCreator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈: text, optional screenshots and a contact. Each picked picture is uploaded at once to
 * UP_PIC (the JPEG as base64 text in the payload; the reply's info is its URL), and the submit
 * sends the text with the URLs of the uploaded pictures to UP_FEEDBACK. Extra TAG_FEEDBACK_UP_DATA
 * (ActFeedBackData JSON) names the activity the feedback is about. A successful submit answers
 * RESULT_OK.
 */
public class FeedbackActivity extends BaseWithAccDiologActivity implements View.OnClickListener {
    public static final String TAG_FEEDBACK_UP_DATA = "feedback_up_data";

    /**
     * Request ids for the shared helper; only UP_FEEDBACK answers arrive in onResponseObject,
     * because each picture upload listens on a helper of its own.
     */
    private static final int UP_FEEDBACK = 0;
    private static final int UP_PIC = 1;
    /**
     * Activity request code for the picker, numbered apart from the request ids, so sharing the
     * value 1 with UP_PIC does not collide.
     */
    private static final int REQUEST_PICK_PIC = 1;
    /**
     * Also the grid's column count, so a full set of pictures fills one row.
     */
    private static final int MAX_PIC = 3;
    /**
     * Pictures are scaled down (by powers of two) until the longer side is at most this.
     */
    private static final int MAX_SIDE = 1280;

    private EditText etContent;
    private EditText etContact;
    private View tvSubmit;
    private FeedbackPicAdapter picAdapter;
    /**
     * Null when the extra is missing or empty.
     */
    private ActFeedBackData actData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        String upData = getIntent().getStringExtra(TAG_FEEDBACK_UP_DATA);
        if (!TextUtils.isEmpty(upData)) {
            actData = mGsonTool.parseResultJson(upData, ActFeedBackData.class);
        }
        initWidget();
    }

    private void initWidget() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        tvSubmit = findViewById(R.id.tv_submit);
        tvSubmit.setOnClickListener(this);
        etContent = findViewById(R.id.et_content);
        etContact = findViewById(R.id.et_contact);

        RecyclerView rvPic = findViewById(R.id.rv_pic);
        picAdapter = new FeedbackPicAdapter(this);
        picAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Only the add cell opens the picker; tapping a picture does nothing.
                if (((ImageBean) adapter.getData().get(position)).isPlaceholder()) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_PICK_PIC);
                }
            }
        });
        picAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                ImageBean item = (ImageBean) adapter.getData().get(position);
                switch (view.getId()) {
                    case R.id.tvReUpload:
                        // Retry sends the same cached JPEG again.
                        upPic(item);
                        break;
                    case R.id.flDelete:
                        picAdapter.getData().remove(item);
                        if (item.getFile() != null) {
                            // The cached JPEG is deleted with its row, and resetPlaceholder brings
                            // the add cell back: with three pictures there is none, and deleting
                            // one leaves two plus the add cell.
                            item.getFile().delete();
                        }
                        resetPlaceholder();
                        break;
                }
            }
        });
        rvPic.setLayoutManager(new GridLayoutManager(this, MAX_PIC));
        rvPic.setAdapter(picAdapter);
        resetPlaceholder();
    }

    /**
     * The "add" cell stays last, and only while fewer than MAX_PIC pictures are in the list.
     */
    private void resetPlaceholder() {
        List<ImageBean> list = picAdapter.getData();
        // Walking backwards keeps indexes valid while rows are removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).isPlaceholder()) {
                list.remove(i);
            }
        }
        // Example: [a, b] gets the add cell as its third row; [a, b, c] gets none, so no more
        // pictures can be picked.
        if (list.size() < MAX_PIC) {
            ImageBean placeholder = new ImageBean();
            placeholder.setPlaceholder(true);
            list.add(placeholder);
        }
        picAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI is ignored.
        if (requestCode == REQUEST_PICK_PIC && resultCode == RESULT_OK && data != null && data.getData() != null) {
            addPic(data.getData());
        }
    }

    /**
     * Reads the picked picture scaled down, keeps it as a JPEG in the cache dir and uploads it.
     */
    private void addPic(Uri uri) {
        Bitmap bitmap = null;
        // The file stays in the cache dir until its row is deleted; nothing else in this class
        // removes it.
        File file = new File(getCacheDir(), "feedback_" + System.currentTimeMillis() + ".jpg");
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size, without pixels, so the sample size can be
            // chosen before a full decode.
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int sampleSize = 1;
            // Example: 4000x3000 gives 4000 > 1280, then 2000 > 1280, then 1000, so sampleSize is
            // 4 and the picture decodes near 1000x750. If the size cannot be read, outWidth and
            // outHeight are -1 and sampleSize stays 1.
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
                sampleSize *= 2;
            }
            // New options turn the bounds-only mode off; the stream is opened again because the
            // first pass has read from it.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap != null) {
                OutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            LogUtis.e("addPic", "" + e.getMessage());
            bitmap = null;
        }
        // Any caught failure, as well as an undecodable picture, leaves bitmap null, so the toast
        // runs and no row is added.
        if (bitmap == null) {
            toast("图片读取失败");
            return;
        }
        ImageBean bean = new ImageBean();
        bean.setBitmap(bitmap);
        bean.setFile(file);
        List<ImageBean> list = picAdapter.getData();
        // The picker is only opened from the add cell, which is last, so the picture goes just
        // before it. Example: [a, b, add] becomes [a, b, c, add], and resetPlaceholder then drops
        // the add cell since three pictures are held.
        list.add(list.size() - 1, bean);
        resetPlaceholder();
        upPic(bean);
    }

    /**
     * A picture whose file cannot be read is marked failed without a request; otherwise it is
     * shown in progress before the post, and the listener clears progress and sets it uploaded
     * with the returned URL, or failed.
     */
    private void upPic(final ImageBean bean) {
        byte[] bytes;
        try {
            bytes = readFile(bean.getFile());
        } catch (IOException e) {
            bean.setUploadFail(true);
            picAdapter.notifyDataSetChanged();
            return;
        }
        bean.setShowProgress(true);
        bean.setUploadFail(false);
        bean.setUploaded(false);
        picAdapter.notifyDataSetChanged();

        JSONObject jObj = new JSONObject();
        try {
            jObj.put("userid", AppUtils.getUserId(this));
            jObj.put("phone", AppUtils.getPhone(this));
            jObj.put("filename", bean.getFile().getName());
            // NO_WRAP keeps the base64 text on one line, with no line breaks inside the JSON
            // string.
            jObj.put("img", Base64.encodeToString(bytes, Base64.NO_WRAP));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        // One request helper per picture, so each answer finds its own picture.
        HttpRequestUtil upRequestUtil = new HttpRequestUtil(this);
        upRequestUtil.setOnGetResponseDataListener(new HttpRequestUtil.OnGetResponseDataListener() {
            @Override
            public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
                LogUtis.e("UP_PIC", "" + beanData);
                bean.setShowProgress(false);
                // Any non-empty text reply counts as the picture's URL; a missing or empty one
                // counts as a failure.
                if (isRequestOk && beanData != null && !TextUtils.isEmpty((String) beanData)) {
                    bean.setNetUrl((String) beanData);
                    bean.setUploaded(true);
                    bean.setUploadFail(false);
                } else {
                    bean.setUploaded(false);
                    bean.setUploadFail(true);
                }
                picAdapter.notifyDataSetChanged();
            }
        });
        upRequestUtil.postRequest(ApiUrls.UP_PIC, params, String.class, UP_PIC);
    }

    /**
     * Reads the whole file into memory in 8 KB chunks; the finally closes the stream even when a
     * read throws.
     */
    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private void submit() {
        String content = etContent.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            toast("请输入反馈内容");
            return;
        }
        StringBuilder imgs = new StringBuilder();
        for (ImageBean item : picAdapter.getData()) {
            if (item.isPlaceholder()) {
                continue;
            }
            // One upload still running stops the whole submit, so no URL is lost by sending too
            // early.
            if (item.isShowProgress()) {
                toast("图片上传中，请稍候");
                return;
            }
            // Pictures whose upload failed are left out.
            if (item.isUploaded() && !TextUtils.isEmpty(item.getNetUrl())) {
                // URLs are joined by commas: a uploaded as u1, b failed and c uploaded as u2 give
                // "u1,u2".
                if (imgs.length() > 0) {
                    imgs.append(",");
                }
                imgs.append(item.getNetUrl());
            }
        }
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("userid", AppUtils.getUserId(this));
            jObj.put("phone", AppUtils.getPhone(this));
            jObj.put("content", content);
            jObj.put("contact", etContact.getText().toString().trim());
            jObj.put("imgs", imgs.toString());
            // The act_ fields are sent only when the screen was opened with TAG_FEEDBACK_UP_DATA.
            if (actData != null) {
                jObj.put("act_versionid", actData.getAct_versionid());
                jObj.put("act_type", actData.getAct_type());
                jObj.put("act_url", actData.getAct_url());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtis.e("UP_FEEDBACK", jObj.toString());
        String sPost = ProxyCreator.getProxyInterface().encOrDecPostData(jObj.toString(), true);
        Map<String, Object> params = new HashMap<>();
        params.put("info", sPost);
        // The button stays disabled until the answer arrives, so a second tap cannot send the
        // feedback twice while the first is pending.
        tvSubmit.setEnabled(false);
        requestUtil.postRequest(ApiUrls.UP_FEEDBACK, params, String.class, UP_FEEDBACK);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_submit:
                submit();
                break;
        }
    }

    @Override
    public void onResponseObject(Object beanData, int requestId, boolean isRequestOk) {
        if (requestId == UP_FEEDBACK) {
            // The button is enabled again on both outcomes; on failure the reply object is shown
            // as the toast text and the screen stays open.
            tvSubmit.setEnabled(true);
            if (isRequestOk) {
                toast("提交成功");
                setResult(RESULT_OK);
                finish();
            } else {
                toast((String) beanData);
            }
        }
    }
}
