/**
 * Declares one interface constant, originX, implicitly public static final and fixed at 0.
 */
interface Updatable {
    int originX = 0;
}
