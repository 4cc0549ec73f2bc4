package com.peldafen.passenger;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.OrderBackEvent;
import com.peldafen.passenger.fragments.MainFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The launcher: it shows MainFragment and owns the Google API client that the screens use.
 */
public class MainActivity extends Activity {

    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments restored by super.onCreate already ask for the client.
        mGoogleApiClient = new GoogleApiClient.Builder(this).build();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new MainFragment()).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    /** The order screen takes back first; on its first step it closes the app. */
    @Override
    public void onBackPressed() {
        EventBus.getDefault().post(new OrderBackEvent(false));
    }

    @Subscribe
    public void onEvent(CloseAppEvent event) {
        finish();
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }
}
