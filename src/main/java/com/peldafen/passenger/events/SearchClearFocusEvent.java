/*
 * Carries no data; any meaning rests on the event type alone.
 */
package com.peldafen.passenger.events;

public class SearchClearFocusEvent {
}
