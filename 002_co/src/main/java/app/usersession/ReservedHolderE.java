/*
 * Declares an empty final class with no fields or methods.
 */
package app.usersession;

public final class ReservedHolderE {
}
