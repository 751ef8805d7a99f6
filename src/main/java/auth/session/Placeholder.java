/*
 * Declares an empty class with no fields or methods.
 */
package auth.session;

public class Placeholder {

}
