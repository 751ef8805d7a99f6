package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelrelio.parent.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Plain stand-in for the scanner activity of the zxing Android app, which is not served: the camera
 * is a device. It decodes one picture with zxing core instead: the Intent's data Uri, else the file
 * {@link #PICTURE} in the app's files directory. A QR code found answers RESULT_OK with its text in
 * the "codeqr" extra; a picture without one answers RESULT_CANCELED. With no picture it waits, like
 * a camera with nothing in view: its button answers 100 (type the code by hand), Back cancels.
 */
public class CaptureActivity extends Activity {
    public static final String PICTURE = "scan.png";
    public static final int RESULT_TYPE_CODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        File file = new File(getFilesDir(), PICTURE);
        if (uri == null && !file.exists()) {
            Button type = new Button(this);
            type.setText(R.string.scanner_type_code);
            type.setOnClickListener(v -> {
                setResult(RESULT_TYPE_CODE);
                finish();
            });
            setContentView(type);
            return;
        }
        try (InputStream in = uri != null ? getContentResolver().openInputStream(uri) : new FileInputStream(file)) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            int width = picture.getWidth(), height = picture.getHeight();
            int[] pixels = new int[width * height];
            picture.getPixels(pixels, 0, width, 0, 0, width, height);
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
            setResult(RESULT_OK, new Intent().putExtra("codeqr", text));
        } catch (Exception noCode) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
