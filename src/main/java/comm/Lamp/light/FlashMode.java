/*
 * Two constants, FLASHLIGHT and STROBE, that name a flash mode.
 */
package comm.Lamp.light;

public enum FlashMode {
    FLASHLIGHT,
    STROBE
}
