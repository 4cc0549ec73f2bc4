/*
 * The home screen fragment: it inflates fragment_main and, on first creation only, adds a
 * MapFragment tagged "map" and an OrderFragment into its map and order frames.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;

/**
 * The home screen: the map (child tagged "map") under the order screen.
 */
public class MainFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when restoring state, because the child fragment manager brings back its
        // children itself; adding them again would stack duplicates.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.map_frame, MapFragment.getInstance(), "map")
                    .add(R.id.order_frame, OrderFragment.getInstance())
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }
}
