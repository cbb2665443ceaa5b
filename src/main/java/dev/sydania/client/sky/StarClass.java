/*
 * Names five star classes, declared in order from MICRO through MAJOR.
 */
package dev.sydania.client.sky;

public enum StarClass {
    MICRO,
    FAINT,
    MEDIUM,
    BRIGHT,
    MAJOR
}
