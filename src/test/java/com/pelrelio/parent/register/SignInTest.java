package com.pelrelio.parent.register;

import static app.database.TestServer.await;
import static com.pelrelio.parent.register.Wizard.dialog;
import static com.pelrelio.parent.register.Wizard.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.pelrelio.parent.R;
import com.pelrelio.sync.AuthSyncManager;
import com.pelrelio.sync.DeviceRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.attrs.InterfacePrefs;
import app.attrs.Md5Hasher;
import app.database.TestParent;
import app.database.TestServer;
import rainbowdb.RainbowServer;

/** A returning parent signs in at the wizard's PIN page, or with a scan of their device on a phone new to them. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final InterfacePrefs prefs = InterfacePrefs.getInstance(RuntimeEnvironment.getApplication());

    /** Types the PIN on the login page and signs in; the button is enabled again once the sign-in is refused. */
    private static void signIn(SplashPhoneKid kid, String pin) throws Exception {
        ((TextView) kid.findViewById(R.id.nameTb)).setText(pin);
        View button = kid.findViewById(R.id.loginButton);
        button.performClick();
        assertFalse(button.isEnabled());
        await(() -> {
            Wizard.tick(100);
            return button.isEnabled() || kid.isFinishing();
        });
        // The data layer refuses sign-ins less than half a second apart.
        Thread.sleep(600);
    }

    @Test
    public void aParentNewToThePhoneScansTheirLinkedDeviceAndTheirPinOpensTheHomeMenu() throws Exception {
        String email = "register-phone@example.com", serial = "cREGPHONE" + "0".repeat(23) + "1";
        RainbowServer server = TestServer.start();
        server.users.set(email, RainbowServer.object("passwd", Md5Hasher.md5KeyedHash(email, TestParent.PIN), "uid", "uid-regphone"));
        server.put("devices/" + serial, TestParent.json("{'secbase': 'regphones', 'givenname': 'Kid', 'homeactive': 'uid-regphone'}"));
        server.put("settings/regphones", TestParent.json("{'fdays': 7}"));
        server.put("dp/" + email + "/de/" + serial, TestParent.json("true"));
        Wizard w = Wizard.start();
        w.toScan(email);
        w.scan(serial);
        w.awaitPage(5);
        w.enterPin(TestParent.PIN);
        w.opened();
        assertEquals(serial, DeviceRepository.SELECTED);
        assertFalse(prefs.isInicioPhoneKid());
        w.controller.pause().stop().destroy();
    }

    @Test
    public void withTheSessionLeftOnAWrongPinKeepsTheAccountAndTheRightPinOpensTheHomeMenu() throws Exception {
        String email = "register-live@example.com";
        TestParent.signInWithDevice(email, "reglive1", "Kid", 0);
        // As the home menu leaves the phone after Back twice: the session on, the next start asks for the PIN.
        prefs.setAccountName(email);
        prefs.setInicioPhoneKid(true);
        Wizard w = Wizard.open();
        w.awaitPage(7);

        // Refused: the account and its device stay. A start that finds the session on counts no
        // attempt, so the page names the attempts left from the second refusal on.
        signIn(w.kid, "0000");
        assertEquals(email, prefs.getAccountName());
        assertEquals("[reglive1]", new DeviceRepository(w.kid).getDevices().toString());
        signIn(w.kid, "0000");
        TextView retries = w.kid.findViewById(R.id.loginRetries);
        assertEquals(View.VISIBLE, retries.getVisibility());
        assertEquals(w.kid.getString(R.string.two_attempts_left), retries.getText().toString());

        signIn(w.kid, TestParent.PIN);
        w.opened();
        assertTrue(AuthSyncManager.hasSession());
        w.controller.pause().stop().destroy();
    }

    @Test
    public void aWrongPinIsRefusedAndAForgottenPinIsMailedAndSignsIn() throws Exception {
        String email = "register-back@example.com";
        RainbowServer server = TestParent.signInWithDevice(email, "regback1", "Kid", 0);
        // The address the wizard kept at the sign-up; leaving the home menu asks for the PIN at the next start.
        prefs.setAccountName(email);
        prefs.setInicioPhoneKid(true);
        Wizard w = Wizard.start();
        SplashPhoneKid kid = w.kid;
        w.awaitPage(7);

        // A wrong PIN is refused, and the page tells the attempts left.
        signIn(kid, "0000");
        TextView retries = kid.findViewById(R.id.loginRetries);
        assertEquals(View.VISIBLE, retries.getVisibility());
        assertEquals(kid.getString(R.string.two_attempts_left), retries.getText().toString());
        assertFalse(AuthSyncManager.hasSession());

        // A forgotten PIN: a new one is mailed to the account's address, made the PIN, and signs in.
        kid.findViewById(R.id.forgotPin).performClick();
        type(dialog(), R.id.recoverEmail, email);
        await(() -> server.mailedPins.has(email));
        w.awaitPage(5);
        String pin = server.mailedPins.path(email).asText();
        kid.b3.performClick();
        type(dialog(), R.id.nameTb, pin);
        w.opened();
        assertTrue(AuthSyncManager.hasSession());
        assertEquals(Md5Hasher.md5KeyedHash(email, pin), server.users.path(email).path("passwd").asText());
        assertEquals(pin, prefs.getPin());
        w.controller.pause().stop().destroy();
    }
}
