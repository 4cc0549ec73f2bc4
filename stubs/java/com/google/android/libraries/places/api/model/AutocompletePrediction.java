// Stand-in for the Google Places SDK's prediction model (its client is not served here): the members the app uses.
package com.google.android.libraries.places.api.model;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {

    private final String mPlaceId;
    private final String mFullText;

    private AutocompletePrediction(String placeId, String fullText) {
        mPlaceId = placeId;
        mFullText = fullText;
    }

    public static Builder builder(String placeId) {
        return new Builder(placeId);
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    /** The stand-in keeps no match offsets, so the text comes back unstyled. */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return mFullText;
    }

    public static final class Builder {

        private final String mPlaceId;
        private String mFullText = "";

        private Builder(String placeId) {
            mPlaceId = placeId;
        }

        public Builder setFullText(String fullText) {
            mFullText = fullText;
            return this;
        }

        public AutocompletePrediction build() {
            return new AutocompletePrediction(mPlaceId, mFullText);
        }
    }
}
