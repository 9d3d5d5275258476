/*
 * Collects a report about a host: the user picks one of five reasons, the fifth taking free text
 * from a box, may attach one picked image, and submits. initViews builds a Report holding the
 * host_id extra and an empty screenshot list, and onCheckedChanged writes the label of reasons one
 * to four into it. On submit, onClick checks the input and shows the progress dialog. It then
 * either encodes the picked image and hands it to uploadScreenshot, whose success stores the
 * returned URL and calls submitReport, or calls submitReport directly. Only a successful send
 * closes the screen.
 */
package com.ixdelin.mobile.module.live.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.api.CommonApi;
import com.ixdelin.mobile.module.common.listeners.TextWatcherAdapter;
import com.ixdelin.mobile.module.common.utils.ImageUtils;
import com.ixdelin.mobile.module.common.utils.LogUtil;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.UrlUtils;
import com.ixdelin.mobile.module.common.multi_image_selector.ImageSelector;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.models.Report;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class ReportActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private ImageView screenshotView;
    /**
     * Shared by all five radio buttons as their button image; onCheckedChanged swaps them by hand
     * on every change instead of relying on a state list.
     */
    private Drawable normalDrawable;
    /**
     * Tinted once in initViews with the highlight color, so the same tinted instance marks
     * whichever reason is checked.
     */
    private Drawable checkedDrawable;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private RadioButton radioButton4;
    private RadioButton radioButton5;
    private RadioGroup radioGroup;
    private ProgressDialog progressDialog;
    private EditText problemEdit;
    /**
     * Paths returned by the image selector; empty means no screenshot, and only the first entry is
     * previewed and uploaded.
     */
    private ArrayList<String> selectedImagePaths;
    private Context context;

    /**
     * Created in initViews and filled in as the user works. Content is set when reasons one to
     * four are checked, and is copied from the text box at submit time for the fifth. The
     * screenshot list is filled by a successful upload.
     */
    private Report report;

    /**
     * When the system says a rationale is due, the permission request is only made after the user
     * accepts a dialog showing the rationale; Cancel leaves it unrequested. Otherwise it is
     * requested at once. The answer comes back in onRequestPermissionsResult under requestCode.
     */
    private void requestPermissionWithRationale(final String permission, String rationale, final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new AlertDialog.Builder(ReportActivity.this)
                    .setTitle(R.string.permission_dialog_title)
                    .setMessage(rationale)
                    .setPositiveButton(R.string.permission_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(ReportActivity.this,
                                    new String[]{permission},
                                    requestCode);
                        }
                    })
                    .setNegativeButton(R.string.permission_dialog_cancel, null)
                    .create()
                    .show();
        } else {
            ActivityCompat.requestPermissions(ReportActivity.this,
                    new String[]{permission},
                    requestCode);
        }
    }

    private void uploadScreenshot(byte[] fileBytes) {
        // With no bytes, the dialog is dismissed and the method returns without calling
        // submitReport, so the report is not sent in this case.
        if (fileBytes == null || fileBytes.length == 0) {
            progressDialog.dismiss();
            return;
        }
        LogUtil.log("start uploadFile");
        CommonApi.getInstance().uploadFile(fileBytes, new CommonApi.UploadCallback<ResponseBody>() {

            @Override
            public void onError(Throwable error) {
                // A failed upload ends the attempt here; the report is not sent without its
                // screenshot, and the screen stays open for another try.
                LogUtil.showToast(context, R.string.mlive_report_submit_fail);
                progressDialog.dismiss();
            }

            @Override
            public void onSuccess(ResponseBody responseBody) {
                // A response that can't be read or has no url is only logged, and the report is
                // still sent, with its screenshot list left as it was.
                try {
                    JSONObject jsonObject = new JSONObject(new String(responseBody.bytes()));
                    LogUtil.log("uploadFile jsonObject : " + jsonObject);
                    String url = jsonObject.getString("url");
                    url = UrlUtils.getFullUrl(url);
                    ArrayList<String> urls = new ArrayList<>();
                    urls.add(url);
                    // A one-element list replaces any URL stored by an earlier attempt.
                    report.setScreenshotUrl(urls);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after both a parsed and an unparsed response, so one upload leads to
                // exactly one send.
                submitReport();
            }
        });
    }

    private byte[] bitmapToBytes(Bitmap sourceBitmap) {
        // extractThumbnail scales and center-crops to exactly the screen's width and height, so
        // the upload always has screen dimensions whatever the source's aspect ratio. PNG is
        // lossless and ignores the quality value of 100.
        Bitmap bitmap = ThumbnailUtils.extractThumbnail(sourceBitmap, ScreenUtils.getScreenWidth(this), ScreenUtils.getScreenHeight(this));
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    private void initViews() {
        // Must run after setContentView because every view below is looked up by id. The Report is
        // created before any listener is attached, because those listeners write to it.
        context = this;
        report = new Report();
        // A missing host_id extra yields 0.
        report.setSysUserId(getIntent().getIntExtra("host_id", 0));
        report.setScreenshotUrl(new ArrayList<String>());
        initToolbar();
        radioButton1 = (RadioButton) findViewById(R.id.radio_1);
        radioButton2 = (RadioButton) findViewById(R.id.radio_2);
        radioButton3 = (RadioButton) findViewById(R.id.radio_3);
        radioButton4 = (RadioButton) findViewById(R.id.radio_4);
        radioButton5 = (RadioButton) findViewById(R.id.radio_5);
        radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(this);
        normalDrawable = context.getResources().getDrawable(R.drawable.ic_pay_normal);
        checkedDrawable = context.getResources().getDrawable(R.drawable.ic_pay_selected);
        // tint the selected indicator with the highlight color
        checkedDrawable.setColorFilter(context.getResources().getColor(R.color.text_color_high_light), PorterDuff.Mode.SRC_ATOP);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.mlive_report_uploading));
        progressDialog.setCanceledOnTouchOutside(false);

        problemEdit = (EditText) findViewById(R.id.edit_problem);
        // The cursor stays hidden until the fifth reason is chosen; showSoftKeyboard and
        // hideSoftKeyboard toggle it with the keyboard.
        problemEdit.setCursorVisible(false);
        final TextView countView = (TextView) findViewById(R.id.edit_count);
        problemEdit.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length against 140, for example "12/140" after twelve
                // characters; nothing here stops longer input.
                countView.setText(s.length() + "/" + 140);
            }
        });
        // Tapping the box checks the fifth reason, which makes onCheckedChanged focus the box and
        // open the keyboard. If that reason is already checked, setChecked does not fire the
        // listener again.
        problemEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioButton5.setChecked(true);
            }
        });

        selectedImagePaths = new ArrayList<>();
        screenshotView = (ImageView) findViewById(R.id.image);
        Button submitButton = (Button) findViewById(R.id.btn_submit);

        submitButton.setOnClickListener(this);
        screenshotView.setOnClickListener(this);
    }

    private void initToolbar() {
        // The up arrow just finishes the screen, dropping any unsent report.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.mlive_report_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void submitReport() {
        // Reasons one to four already put their label into the report when checked. For the fifth,
        // the text is read only now, so edits made up to the tap on submit are included.
        if (radioButton5.isChecked()) {
            report.setContent(problemEdit.getText().toString());
        }
        LiveApiClient.getInstance().sendReport(report, new LiveApiClient.ResultCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                // Only success closes the screen; on error it stays open with the choices intact,
                // so submit can be tapped again.
                LogUtil.showToast(context, R.string.mlive_report_submit_success);
                progressDialog.dismiss();
                finish();
            }

            @Override
            public void onError(Throwable error) {
                LogUtil.showToast(context, R.string.mlive_report_submit_fail);
                progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        initViews();
    }

    /**
     * Shows the keyboard for the text box; a keyboard already shown stays.
     */
    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(problemEdit, InputMethodManager.SHOW_FORCED);
        // The cursor shows only while the keyboard is asked for, matching the hidden cursor set in
        // initViews.
        problemEdit.setCursorVisible(true);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(problemEdit.getWindowToken(), 0);
        problemEdit.setCursorVisible(false);
    }

    public void openImagePicker() {
        // READ_EXTERNAL_STORAGE exists from API 16 on, so only those versions check it. Without
        // it, the picker is not opened; request code 101 lets onRequestPermissionsResult reopen it
        // once granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionWithRationale(Manifest.permission.READ_EXTERNAL_STORAGE,
                    getString(R.string.permission_rationale), 101);
        } else {
            // The selector opens with a camera option in single-choice mode, preselecting the
            // current paths; its result returns under request code 2.
            ImageSelector.create(this)
                    .showCamera(true)
                    .singleChoice()
                    .selected(selectedImagePaths)
                    .start(this, 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                ArrayList<String> paths = data.getStringArrayListExtra("select_result");
                // Only a confirmed pick with at least one path replaces the selection; a cancel or
                // an empty result keeps the earlier image.
                if (paths != null && !paths.isEmpty()) {
                    selectedImagePaths.clear();
                    selectedImagePaths.addAll(paths);
                    // The preview is decoded at about 60dp square; the full screen-size decode
                    // happens only at submit.
                    screenshotView.setImageBitmap(ImageUtils.decodeBitmap(selectedImagePaths.get(0), ScreenUtils.dpToPx(context, 60), ScreenUtils.dpToPx(context, 60)));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 101 is the code used by openImagePicker; a denial or an interrupted request leaves the
        // picker closed.
        if (requestCode == 101) {
            // an interrupted request delivers empty results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // All five are reset first, because the button images are set by hand and the previously
        // checked one must lose its mark.
        radioButton1.setButtonDrawable(normalDrawable);
        radioButton2.setButtonDrawable(normalDrawable);
        radioButton3.setButtonDrawable(normalDrawable);
        radioButton4.setButtonDrawable(normalDrawable);
        radioButton5.setButtonDrawable(normalDrawable);
        if (checkedId == R.id.radio_1) {
            radioButton1.setButtonDrawable(checkedDrawable);
            report.setContent(radioButton1.getText().toString());
        } else if (checkedId == R.id.radio_2) {
            radioButton2.setButtonDrawable(checkedDrawable);
            report.setContent(radioButton2.getText().toString());
        } else if (checkedId == R.id.radio_3) {
            radioButton3.setButtonDrawable(checkedDrawable);
            report.setContent(radioButton3.getText().toString());
        } else if (checkedId == R.id.radio_4) {
            radioButton4.setButtonDrawable(checkedDrawable);
            report.setContent(radioButton4.getText().toString());
        } else if (checkedId == R.id.radio_5) {
            radioButton5.setButtonDrawable(checkedDrawable);
            // The fifth reason stores no content here; submitReport reads the typed text when the
            // report is sent.
            problemEdit.requestFocus();
        }
        // A checkedId of -1 (selection cleared) leaves every button unmarked and hides the
        // keyboard.
        if (checkedId == R.id.radio_5) {
            showSoftKeyboard();
        } else {
            hideSoftKeyboard();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image) {
            openImagePicker();
        } else if (v.getId() == R.id.btn_submit) {
            // Submit is refused when no reason is checked (-1), or when the fifth is checked but
            // the box is empty.
            if (radioGroup.getCheckedRadioButtonId() == -1
                    || (radioButton5.isChecked() && TextUtils.isEmpty(problemEdit.getText().toString()))) {
                LogUtil.showToast(context, R.string.mlive_report_submit_empty_content);
            } else {
                progressDialog.show();
                if (!selectedImagePaths.isEmpty()) {
                    // The first picked image is decoded at screen size, cropped and PNG-encoded on
                    // this thread, then uploaded; submitReport runs only after the upload reports
                    // back.
                    byte[] fileBytes = bitmapToBytes(ImageUtils.decodeBitmap(selectedImagePaths.get(0), ScreenUtils.getScreenWidth(this), ScreenUtils.getScreenHeight(this)));
                    uploadScreenshot(fileBytes);
                } else {
                    submitReport();
                }
            }
        }
    }
}
