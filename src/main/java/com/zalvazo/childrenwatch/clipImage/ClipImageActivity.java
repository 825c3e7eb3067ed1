/*
 * Decodes the picture named in the intent, cuts out its centre square and shows it, keeping the
 * bitmap in mClipBitmap until the user chooses. Decoding happens once, in onCreate through
 * clipSquare. onClick then either writes the square as a JPEG and returns its path, or just
 * finishes.
 */
package com.zalvazo.childrenwatch.clipImage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalvazo.childrenwatch.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops a picture to its centre square for a head portrait. "Use" saves it and returns RESULT_OK
 * with the file's path as "crop_image"; "Cancel" or back returns RESULT_CANCELED.
 */
public class ClipImageActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String IMAGE_PATH = "image_path";
    /** Side of the saved square, in pixels; smaller pictures keep their size. */
    private static final int MAX_SIDE = 640;

    private Bitmap mClipBitmap;

    /**
     * The result arrives in the caller's onActivityResult under requestCode.
     */
    public static void startActivity(Activity activity, String imagePath, int requestCode) {
        Intent intent = new Intent(activity, ClipImageActivity.class);
        intent.putExtra(IMAGE_PATH, imagePath);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_image);
        String path = getIntent().getStringExtra(IMAGE_PATH);
        // A missing path is treated like an unreadable picture: a toast, then an immediate finish.
        mClipBitmap = path == null ? null : clipSquare(path);
        if (mClipBitmap == null) {
            Toast.makeText(getApplicationContext(), R.string.clip_image_unreadable, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.clip_image_view)).setImageBitmap(mClipBitmap);
        findViewById(R.id.clip_image_ok).setOnClickListener(this);
        findViewById(R.id.clip_image_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clip_image_ok) {
            // The file name is fixed, so each crop overwrites the previous one in the cache
            // folder, and callers must read the path before the next crop.
            File file = new File(getCacheDir(), "crop_image.jpg");
            try {
                FileOutputStream out = new FileOutputStream(file);
                mClipBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), R.string.clip_image_save_fail, Toast.LENGTH_SHORT).show();
                // On a write failure the screen stays open so the user can try again.
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra("crop_image", file.getPath()));
        }
        // Any other button reaches this point without setResult, which leaves the default
        // RESULT_CANCELED.
        finish();
    }

    /** The centre square of the picture at most MAX_SIDE wide; null when it can't be read. */
    private static Bitmap clipSquare(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Example: a 3000x2000 picture gives 2000 / 640 = 3; the decoder rounds this down to the
        // power of two 2 and decodes at 1500x1000.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / MAX_SIDE);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // At 1500x1000 the side is 1000 and the square starts at x 250, y 0; it is then scaled to
        // 640x640. A 500x400 picture keeps its 400x400 square.
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        return side > MAX_SIDE ? Bitmap.createScaledBitmap(square, MAX_SIDE, MAX_SIDE, true) : square;
    }
}
