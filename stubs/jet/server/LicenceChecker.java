/*
 * Stand-in for the licence check: it always answers that this server runs on a virtual licence
 * that has expired. Nothing changes that answer.
 */
package jet.server;

public class LicenceChecker
{
    public static boolean isVirtual() { return true; }
    public static String checkExpired() { return "expired"; }
}
