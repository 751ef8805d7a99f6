package com.google.firebase.auth;

/** Plain stand-in: Firebase is not served here, so this only lets the Firebase half of the code
 * build, with the members it calls, none of which works; the app runs on RainbowDB (DatabaseManager). */
public class FirebaseAuthException extends Exception {
}
