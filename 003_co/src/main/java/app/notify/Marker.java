package app.notify;

/**
 * Declares no members, so any class can implement it without adding methods.
 * Marks the callback objects handed to the push requests.
 */
public interface Marker {
}
