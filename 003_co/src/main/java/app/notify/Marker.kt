package app.notify

/**
 * Declares no members; marks the callback objects handed to the push requests.
 */
interface Marker
