package app.auth;

/**
 * Type of the AuthOptions constructor's second argument, which is always null and never read.
 */
final class AuthOptionsAccessor {}
