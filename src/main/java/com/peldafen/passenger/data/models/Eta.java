/*
 * A model of an arrival estimate: a duration whose value is a number of seconds.
 */
package com.peldafen.passenger.data.models;

import com.strongloop.android.loopback.Model;

/**
 * When the nearest taxi can be at a point.
 */
public class Eta extends Model {

    private Duration duration;

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public static class Duration {

        /** In seconds. */
        private Long value;

        /**
         * Boxed: null when the answer has no value, so check before unboxing.
         */
        public Long getValue() {
            return value;
        }

        public void setValue(Long value) {
            this.value = value;
        }
    }
}
