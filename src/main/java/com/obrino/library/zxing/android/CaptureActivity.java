/*
 * Takes a photo with the device's camera app, reads a QR code from it as the watch SN, and asks
 * the server through deviceCheck which setup screen comes next. onCreate opens the camera once on
 * a fresh start. onActivityResult loads the picture from the shared file mPictureFile, shrunk if
 * large, decodes it with QRCodeReader, and then either shows a status message or calls
 * checkDevice. checkDevice's callback builds a BabyInfo, starts the next screen and closes this
 * one. A failure only updates the status line, leaving the scan button for another try.
 */
package com.obrino.library.zxing.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.umeng.analytics.MobclickAgent;
import com.zalvazo.childrenwatch.AppApplication;
import com.zalvazo.childrenwatch.ChildSexSeclectActivity;
import com.zalvazo.childrenwatch.IdentityVerificationSetActivity;
import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.ServerResultInfo;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans the QR code of a watch. The camera is the device's: a picture is taken through
 * ACTION_IMAGE_CAPTURE and its QR code, the watch SN, decoded with zxing. deviceCheck then tells
 * a watch nobody holds (code 0: the add wizard, ChildSexSeclectActivity) from one with an
 * administrator (code 1: IdentityVerificationSetActivity, for the code the watch shows). Both get
 * WATCH_INFO_KEY = BabyInfo (sn, watch phone, child's name) and "watch_add_mode" (default 1).
 * A picture without a QR code or an SN the server refuses leaves the screen open to scan again.
 */
public class CaptureActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code matched in onActivityResult; results that arrive under any other code are
     * ignored.
     */
    private static final int REQUEST_CAPTURE = 1;
    /** deviceCheck's code for a watch that has an administrator. */
    private static final int WATCH_HAS_ADMIN = 1;
    /** Pictures are decoded at most this many pixels wide or high. */
    private static final int MAX_PICTURE_SIDE = 1280;

    private TextView mStatusText;
    private ProgressBar mLoadPb;
    /**
     * One fixed file on external storage, reused by every scan; startCamera deletes it before each
     * capture, so an old picture is never decoded again.
     */
    private File mPictureFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        mStatusText = (TextView) findViewById(R.id.capture_status);
        mLoadPb = (ProgressBar) findViewById(R.id.capture_progress);
        findViewById(R.id.capture_scan).setOnClickListener(this);
        mPictureFile = new File(Environment.getExternalStorageDirectory(), "qr_capture.jpg");
        // Only on first creation: a restored instance waits for the pending camera result instead
        // of opening a second camera.
        if (savedInstanceState == null) {
            startCamera();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.capture_scan) {
            startCamera();
        }
    }

    private void startCamera() {
        // Deleting first keeps mPictureFile.length() at 0 until the camera writes it, so
        // loadPicture falls back to the returned thumbnail rather than to an earlier picture.
        mPictureFile.delete();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT asks the camera app to write the full-size picture to mPictureFile rather
        // than return only a small bitmap.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPictureFile));
        try {
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.capture_no_camera, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        // Leaving the camera without a picture closes the scanner.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        // loadPicture may return null, and decodeQrCode then returns null too, so a missing
        // picture and a picture without a code end in the same message.
        String sn = decodeQrCode(loadPicture(data));
        if (StringUtils.isEmpty(sn)) {
            showStatus(getResources().getString(R.string.capture_no_qr_code));
        } else {
            checkDevice(sn);
        }
    }

    /** The picture written to EXTRA_OUTPUT, or else the small one some cameras return as "data". */
    private Bitmap loadPicture(Intent data) {
        if (mPictureFile.length() > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the picture's size, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mPictureFile.getPath(), options);
            // The sample size is the whole-number ratio of the longer side to MAX_PICTURE_SIDE, at
            // least 1. For example, a 4000x3000 picture gives 4000 / 1280 = 3, while anything up
            // to 2559 pixels long gives 1 and is decoded at full size.
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / MAX_PICTURE_SIDE);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(mPictureFile.getPath(), options);
        }
        // Camera apps that ignore EXTRA_OUTPUT may put a small Bitmap under "data"; the instanceof
        // test also covers a missing or differently typed extra.
        if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            return (Bitmap) data.getExtras().get("data");
        }
        return null;
    }

    /** The text of the QR code in the picture, trimmed; null when there is none. */
    private static String decodeQrCode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel, with a row stride of width, the layout RGBLuminanceSource reads.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // HybridBinarizer turns the luminance into black and white by local blocks before
        // QRCodeReader searches for the code.
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // TRY_HARDER makes the reader search more thoroughly at the cost of speed; it runs only
        // once per picture.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new QRCodeReader().decode(binaryBitmap, hints).getText().trim();
        } catch (ReaderException e) {
            return null;
        }
    }

    private void checkDevice(final String sn) {
        // The decoded SN stays visible while the server check runs.
        mStatusText.setText(sn);
        mLoadPb.setVisibility(View.VISIBLE);
        AppServerManager.getInstance((AppApplication) getApplicationContext()).deviceCheck(new AppServerManager.PostDataCallback() {
            @Override
            public void PostDataSucc(Object datas) {
                mLoadPb.setVisibility(View.INVISIBLE);
                ServerResultInfo info = (ServerResultInfo) datas;
                BabyInfo babyInfo = new BabyInfo();
                babyInfo.setSn(sn);
                // The result object is optional: without it, only the sn is passed on, and the
                // phone and name stay unset.
                BabyInfo watch = info.getResultObj() == null ? null : BabyInfo.parseManual(info.getResultObj());
                if (watch != null) {
                    babyInfo.setPhone(watch.getPhone());
                    babyInfo.setUserName(watch.getUserName());
                }
                // Any result code other than WATCH_HAS_ADMIN, not only 0, leads to the add wizard.
                Intent intent = new Intent(CaptureActivity.this, info.getResultCode() == WATCH_HAS_ADMIN
                        ? IdentityVerificationSetActivity.class : ChildSexSeclectActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable(AppUtils.WATCH_INFO_KEY, babyInfo);
                // watch_add_mode is passed on unchanged from the intent that opened this screen,
                // or 1 when it is absent.
                bundle.putInt("watch_add_mode", getIntent().getIntExtra("watch_add_mode", 1));
                intent.putExtras(bundle);
                startActivity(intent);
                // Finishing here takes the scanner off the back stack, so pressing back on the
                // next screen does not return to it.
                finish();
            }

            @Override
            public void PostDataError(Object result) {
                mLoadPb.setVisibility(View.INVISIBLE);
                // AppApplication already shows the server's message of a failed call.
                String message = result == null ? null : ((ServerResultInfo) result).getResultMessage();
                if (StringUtils.isEmpty(message)) {
                    showStatus(getResources().getString(R.string.capture_device_refused));
                } else {
                    mStatusText.setText(message);
                }
            }
        }, sn);
    }

    /**
     * Sets the status line and also toasts the same text.
     */
    private void showStatus(String status) {
        mStatusText.setText(status);
        Toast.makeText(getApplicationContext(), status, Toast.LENGTH_SHORT).show();
    }
}
