/*
 * Stand-in for the M3G API (JSR 184), which no registry serves. The game only creates it.
 */
package javax.microedition.m3g;

public class RayIntersection {
}
