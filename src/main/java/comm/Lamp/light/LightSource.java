/*
 * Chooses what StrobeRunnable switches: the LED only, the screen only, or both.
 */
package comm.Lamp.light;

public enum LightSource {
    LED,
    SCREEN,
    SCREEN_AND_LED
}
