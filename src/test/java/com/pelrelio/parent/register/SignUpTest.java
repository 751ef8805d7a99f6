package com.pelrelio.parent.register;

import static app.database.TestServer.await;
import static com.pelrelio.parent.register.Wizard.dialog;
import static com.pelrelio.parent.register.Wizard.tick;
import static com.pelrelio.parent.register.Wizard.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.parent.Main2Activity;
import com.pelrelio.parent.MainOption;
import com.pelrelio.parent.R;
import com.pelrelio.sync.AuthSyncManager;
import com.pelrelio.sync.DeviceRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.database.TestParent;
import app.database.TestServer;
import rainbowdb.RainbowServer;

/** A new parent goes through the wizard's pages to the home menu of the scanned device. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Test
    public void aNewParentSignsUpWithTheScannedDeviceAndItsHomeMenuOpens() throws Exception {
        String email = "register-new@example.com", serial = "cREGNEW" + "0".repeat(25) + "1";
        RainbowServer server = TestServer.start();
        server.put("devices/" + serial, TestParent.json("{'secbase': 'regnews', 'givenname': 'Kid', 'kindhome': 1}"));
        server.put("settings/regnews", TestParent.json("{'fdays': 7}"));
        Wizard w = Wizard.start();
        SplashPhoneKid kid = w.kid;
        assertEquals(0, kid.pager.getCurrentItem());

        // The welcome page goes on with a swipe; the terms page waits for both texts and its check.
        w.swipe(300, 100);
        assertEquals(1, kid.pager.getCurrentItem());
        w.page(1, R.id.pageTerms).performClick();
        assertTrue(((TextView) dialog().findViewById(R.id.htmlText)).getText().toString().contains("Terms of use"));
        dialog().findViewById(R.id.confirm).performClick();
        w.check(1);
        assertEquals(View.GONE, kid.b3.getVisibility());
        w.page(1, R.id.pagePrivacy).performClick();
        assertTrue(((TextView) dialog().findViewById(R.id.htmlText)).getText().toString().contains("Privacy policy"));
        dialog().findViewById(R.id.confirm).performClick();
        kid.b3.performClick();
        tick(500);

        // The permissions: the camera, then the location.
        assertEquals(2, kid.pager.getCurrentItem());
        w.check(2);
        kid.b3.performClick();
        w.grant(Manifest.permission.CAMERA, 10001);
        w.grant(Manifest.permission.ACCESS_FINE_LOCATION, 1003);

        // The QR step asks for the address, then scans; a code that is no device's is refused.
        assertEquals(3, kid.pager.getCurrentItem());
        w.check(3);
        kid.b2.performClick();
        type(dialog(), R.id.nameTb, email);
        w.scan("https://example.com/");
        assertEquals(kid.getString(R.string.invalid_code), ShadowToast.getTextOfLatestToast());
        // The scanner opens again, and its button lets the code be typed. No such parent: a PIN is mailed.
        w.scan(null);
        Dialog typed = dialog();
        ((TextView) typed.findViewById(R.id.code_field)).setText(serial);
        typed.findViewById(R.id.save_button).performClick();
        await(() -> server.mailedPins.has(email));
        w.awaitPage(5);
        assertEquals(kid.getString(R.string.page_pin_mailed), ((TextView) w.page(5, R.id.pinText)).getText().toString());

        // Back at the QR step, the scanner opens again and reads the device's picture.
        String firstPin = server.mailedPins.path(email).asText();
        kid.b1.performClick();
        tick(500);
        assertEquals(3, kid.pager.getCurrentItem());
        w.check(3);
        kid.b2.performClick();
        type(dialog(), R.id.nameTb, email);
        w.scan(serial);
        await(() -> !server.mailedPins.path(email).asText(firstPin).equals(firstPin));
        w.awaitPage(5);

        // The mailed PIN creates the parent, with the device linked.
        String pin = server.mailedPins.path(email).asText();
        w.enterPin(pin);
        await(() -> server.users.has(email));
        assertTrue(server.get("dp/" + email + "/de/" + serial).asBoolean());

        // The parent goes on to the home menu, signed in with that PIN once the device list is read.
        w.page(5, R.id.openMain).performClick();
        Intent main = w.opened();
        assertTrue(AuthSyncManager.hasSession());
        assertEquals(serial, DeviceRepository.SELECTED);
        await(() -> server.get("family/" + serial + "/age").asInt() == 2);
        w.controller.pause().stop().destroy();

        ActivityController<Main2Activity> home = Robolectric.buildActivity(Main2Activity.class, main).setup();
        ListView list = home.get().findViewById(R.id.mainList);
        await(() -> {
            tick(100);
            return list.getCount() > 1;
        });
        assertEquals(kid.getString(R.string.qml), ((MainOption) list.getItemAtPosition(0)).getNombre());
        assertEquals("Kid", ((TextView) home.get().getSupportActionBar().getCustomView().findViewById(R.id.toolbarRightAction)).getText().toString());
        home.pause().stop().destroy();
    }

    @Test
    public void aWrongMailedPinWaitsForTheDeviceOnceAndScanAgainGoesBackToTheScan() throws Exception {
        String email = "register-wrong@example.com", serial = "cREGWRONG" + "0".repeat(23) + "1";
        RainbowServer server = TestServer.start();
        server.put("devices/" + serial, TestParent.json("{'secbase': 'regwrongs', 'givenname': 'Kid'}"));
        List<String> checks = new ArrayList<>();
        RainbowServer.Function check = server.functions.get("checkdeviceserial");
        server.functions.put("checkdeviceserial", (srv, body, user) -> {
            checks.add(String.valueOf(user));
            return check.call(srv, body, user);
        });
        Wizard w = Wizard.start();
        SplashPhoneKid kid = w.kid;
        w.toScan(email);
        w.scan(serial);
        await(() -> server.mailedPins.has(email));
        w.awaitPage(5);
        String pin = server.mailedPins.path(email).asText();
        w.enterPin(pin.equals("0000") ? "1111" : "0000");

        // The device's node is there: one check of its serial, which a caller without a session is refused.
        // Its refusal shows the offline notice; Scan again comes after it, as on a device.
        w.awaitPage(8);
        await(() -> kid.getString(R.string.no_internet_connection).equals(ShadowToast.getTextOfLatestToast()));
        tick(3000);
        assertEquals(List.of("null"), checks);
        assertFalse(server.users.has(email));

        // Scan again goes back to the QR step, and stays there; Back goes on back.
        ViewGroup page = (ViewGroup) kid.pagerAdapter.getFragment(8).requireView();
        page.getChildAt(page.getChildCount() - 1).performClick();
        w.awaitPage(3);
        tick(3000);
        assertEquals(3, kid.pager.getCurrentItem());
        kid.b1.performClick();
        w.awaitPage(2);
        w.controller.pause().stop().destroy();
    }
}
