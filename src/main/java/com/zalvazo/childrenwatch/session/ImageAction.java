/*
 * onClick opens a chooser that offers the gallery plus a camera capture into a fresh file, and
 * onActivityResult turns whichever came back into a ChatMessage sent through the container's
 * proxy. A gallery pick is copied into StorageUtil's folder first, so the message points at a
 * local file in either case.
 */
package com.zalvazo.childrenwatch.session;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.net.ChatMessage;
import com.zalvazo.childrenwatch.session.constant.RequestCode;
import com.zalvazo.childrenwatch.session.storage.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends a picture: the user takes a photo or picks one from the gallery; the file is kept under
 * StorageUtil's folder and handed to the screen as a ChatMessage whose sourceUrl is its path.
 */
public class ImageAction extends BaseAction {

    /**
     * Target file of the last camera capture; it must outlive onClick because the result arrives
     * in a later call, and as a non-transient field it is part of the serialized action.
     */
    private String cameraPath;

    public ImageAction() {
        super(android.R.drawable.ic_menu_gallery, R.string.helper_action_picture);
    }

    @Override
    public void onClick() {
        // A new timestamped name on each click, so a capture does not overwrite the file of an
        // earlier message.
        cameraPath = StorageUtil.getWritePath("IMG_" + System.currentTimeMillis() + ".jpg");
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPath)));
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        Intent chooser = Intent.createChooser(gallery, getActivity().getString(getTitleId()));
        // The camera intent joins the chooser as an extra choice next to the gallery intent, which
        // is the chooser's main target.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        getActivity().startActivityForResult(chooser, makeRequestCode(RequestCode.PICK_IMAGE));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RequestCode.PICK_IMAGE || resultCode != Activity.RESULT_OK) {
            return;
        }
        String path = null;
        // A gallery pick carries a content Uri; a capture written to EXTRA_OUTPUT may return no
        // data, so the file itself is checked instead, and an empty file counts as no photo.
        if (data != null && data.getData() != null) {
            path = copyPicked(data.getData());
        } else if (cameraPath != null && new File(cameraPath).length() > 0) {
            path = cameraPath;
        }
        if (path != null) {
            ChatMessage message = new ChatMessage();
            message.setSourceUrl(path);
            getContainer().proxy.sendMessage(message);
        }
    }

    private String copyPicked(Uri uri) {
        File file = new File(StorageUtil.getWritePath("IMG_" + System.currentTimeMillis() + ".jpg"));
        byte[] buffer = new byte[8192];
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            // Any failure while opening, reading or writing removes the partial copy and yields
            // null, so onActivityResult sends no message.
            file.delete();
            return null;
        }
    }
}
