/*
 * A package-private Bridge implementation that declares no members of its own.
 */
package app.misc;

class NullBridge implements Bridge {}
