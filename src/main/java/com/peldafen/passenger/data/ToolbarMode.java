/*
 * Names the two toolbar modes, HAMBURGER and BACK.
 */
package com.peldafen.passenger.data;

public enum ToolbarMode {
    HAMBURGER, BACK
}
