/*
 * Declares a final class with no declared members, so nothing can subclass it.
 */
package talvator.DMRTAK;

public final class EmptyHolder {}
