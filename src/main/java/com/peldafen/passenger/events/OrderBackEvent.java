package com.peldafen.passenger.events;

/**
 * Back was pressed; mDidBack tells whether the sender already handled it.
 */
public class OrderBackEvent {

    public final boolean mDidBack;

    public OrderBackEvent(boolean didBack) {
        mDidBack = didBack;
    }
}
