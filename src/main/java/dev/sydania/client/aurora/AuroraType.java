/*
 * Aurora kind; render passes GLOBAL to the shader as a 0-or-1 flag.
 */
package dev.sydania.client.aurora;

public enum AuroraType {
    POLAR,
    GLOBAL
}
