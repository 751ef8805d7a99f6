package app.misc;

/**
 * Marker type that NullBridge implements; it declares no members.
 */
interface Bridge {}
