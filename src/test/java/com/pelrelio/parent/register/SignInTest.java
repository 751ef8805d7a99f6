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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.attrs.InterfacePrefs;
import app.attrs.Md5Hasher;
import app.database.TestParent;
import rainbowdb.RainbowServer;

/** A returning parent signs in at the wizard's PIN page. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void aWrongPinIsRefusedAndAForgottenPinIsMailedAndSignsIn() throws Exception {
        String email = "register-back@example.com";
        RainbowServer server = TestParent.signInWithDevice(email, "regback1", "Kid", 0);
        InterfacePrefs prefs = InterfacePrefs.getInstance(RuntimeEnvironment.getApplication());
        // The address the wizard kept at the sign-up; leaving the home menu asks for the PIN at the next start.
        prefs.setAccountName(email);
        prefs.setInicioPhoneKid(true);
        Wizard w = Wizard.start();
        SplashPhoneKid kid = w.kid;
        w.awaitPage(7);

        // A wrong PIN is refused, and the page tells the attempts left.
        ((TextView) kid.findViewById(R.id.nameTb)).setText("0000");
        kid.findViewById(R.id.loginButton).performClick();
        TextView retries = kid.findViewById(R.id.loginRetries);
        await(() -> {
            Wizard.tick(100);
            return retries.getVisibility() == View.VISIBLE;
        });
        assertEquals(kid.getString(R.string.two_attempts_left), retries.getText().toString());
        assertFalse(AuthSyncManager.hasSession());
        // The data layer refuses sign-ins less than half a second apart.
        Thread.sleep(600);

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
