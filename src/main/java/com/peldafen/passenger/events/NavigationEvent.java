package com.peldafen.passenger.events;

import android.os.Bundle;

import com.peldafen.passenger.data.NavigationType;

/**
 * Opens another screen: the fragment named by a string resource, in a container, with enter,
 * exit, pop enter and pop exit animations and its arguments.
 */
public class NavigationEvent {

    public final NavigationType mType;
    public final int mFragmentName;
    public final int mContainerId;
    public final int[] mAnimations;
    public final boolean mAddToBackStack;
    public final Bundle mBundle;

    public NavigationEvent(NavigationType type, int fragmentName, int containerId, int[] animations, boolean addToBackStack, Bundle bundle) {
        mType = type;
        mFragmentName = fragmentName;
        mContainerId = containerId;
        mAnimations = animations;
        mAddToBackStack = addToBackStack;
        mBundle = bundle;
    }
}
