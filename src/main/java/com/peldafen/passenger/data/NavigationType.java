/*
 * Names the one way of moving between screens, REPLACEFRAGMENT.
 */
package com.peldafen.passenger.data;

public enum NavigationType {
    REPLACEFRAGMENT
}
