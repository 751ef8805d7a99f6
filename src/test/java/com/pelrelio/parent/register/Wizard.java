package com.pelrelio.parent.register;

import static app.database.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelrelio.parent.Main2Activity;
import com.pelrelio.parent.R;
import com.pelrelio.sync.AuthSyncManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import app.database.TestParent;
import app.database.TestServer;

/**
 * The wizard as a test drives it: started from the launcher Intent with no account signed in, on
 * the test's own sync session, against the stand-in server; its pages, dialogs, the scanner
 * stand-in and the permission answers used as a parent and Android would.
 */
final class Wizard {
    final ActivityController<SplashPhoneKid> controller;
    final SplashPhoneKid kid;

    private Wizard(ActivityController<SplashPhoneKid> controller) {
        this.controller = controller;
        this.kid = controller.get();
    }

    /** Starts the launcher and lets the first seconds pass, in which it checks for an account. */
    static Wizard start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestServer.start();
        AuthSyncManager.refreshClient();
        await(() -> !AuthSyncManager.hasSession());
        TestParent.newSession(context);
        return open();
    }

    /** Starts the launcher on the session that the app has, as a start after the home menu does. */
    static Wizard open() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Wizard wizard = new Wizard(Robolectric.buildActivity(SplashPhoneKid.class, launch).setup());
        tick(5000);
        return wizard;
    }

    /** From the welcome page: the terms and privacy accepted, the permissions granted, the address given at the QR step. */
    void toScan(String email) {
        swipe(300, 100);
        page(1, R.id.pageTerms).performClick();
        dialog().findViewById(R.id.confirm).performClick();
        page(1, R.id.pagePrivacy).performClick();
        dialog().findViewById(R.id.confirm).performClick();
        check(1);
        kid.b3.performClick();
        tick(500);
        check(2);
        kid.b3.performClick();
        grant(Manifest.permission.CAMERA, 10001);
        grant(Manifest.permission.ACCESS_FINE_LOCATION, 1003);
        check(3);
        kid.b2.performClick();
        type(dialog(), R.id.nameTb, email);
    }

    /** Types the PIN into the PIN page's dialog. */
    void enterPin(String pin) {
        check(5);
        kid.b3.performClick();
        type(dialog(), R.id.nameTb, pin);
    }

    /** Lets the main looper's clock run on, as time passes on a device. */
    static void tick(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types the text into the dialog's field and confirms. */
    static void type(Dialog dialog, int field, String text) {
        ((TextView) dialog.findViewById(field)).setText(text);
        dialog.findViewById(R.id.confirm).performClick();
        tick(500);
    }

    View page(int page, int id) {
        return kid.pagerAdapter.getFragment(page).requireView().findViewById(id);
    }

    void awaitPage(int page) throws Exception {
        await(() -> {
            tick(100);
            return kid.pager.getCurrentItem() == page;
        });
    }

    /** A swipe across the pager from one x to another. */
    void swipe(float from, float to) {
        long now = SystemClock.uptimeMillis();
        kid.pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 100, 0));
        kid.pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, to, 100, 0));
        kid.pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, to, 100, 0));
        tick(500);
    }

    /** Ticks the page's check box, afresh where it was ticked before. */
    void check(int page) {
        CheckBox box = (CheckBox) page(page, R.id.pageCheck);
        box.setChecked(false);
        box.performClick();
    }

    /** Answers the wizard's last permission request with a grant. */
    void grant(String permission, int request) {
        assertEquals(permission, shadowOf(kid).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        kid.onRequestPermissionsResult(request, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        tick(500);
    }

    /**
     * Runs the scanner stand-in that the wizard started on a picture of a QR code of the text
     * (with none, presses its "type the code" button), and hands its answer back.
     */
    void scan(String text) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(kid).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        File picture = new File(kid.getFilesDir(), CaptureActivity.PICTURE);
        picture.delete();
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 240; x++) {
                for (int y = 0; y < 240; y++) {
                    image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
                }
            }
            ImageIO.write(image, "png", picture);
        }
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        if (text == null) {
            ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0).performClick();
        }
        shadowOf(kid).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        tick(500);
    }

    /** The Intent of the home menu, once the wizard started it. */
    Intent opened() throws Exception {
        Intent[] main = {null};
        await(() -> {
            tick(100);
            for (Intent next; (next = shadowOf(kid).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && Main2Activity.class.getName().equals(next.getComponent().getClassName())) {
                    main[0] = next;
                }
            }
            return main[0] != null;
        });
        return main[0];
    }
}
