/*
 * Stand-in for the JSR-135 RateControl interface, which MicroEmulator 2.0.4 does not ship.
 * Only the members SpriteManager calls; no MicroEmulator player hands one out, so it is never used at run time.
 */
package javax.microedition.media.control;

/**
 * Declares only setRate, unlike JSR-135, whose RateControl also declares getRate, getMinRate and
 * getMaxRate.
 */
public interface RateControl extends javax.microedition.media.Control {
    int setRate(int millirate);
}
