/*
 * Builds one REST adapter for the backend_url resource and hands it to the driver, order, ETA and
 * company managers, which all share it. The single instance lives in a static field set by init,
 * which Application.onCreate calls; getDefault returns null before then.
 */
package com.peldafen.passenger.data.managers;

import android.content.Context;

import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.APIError;
import com.strongloop.android.loopback.RestAdapter;

/**
 * The backend at the backend_url setting, by subject. Its HTTP errors come as APIError.
 */
public class Backend {

    private static Backend sDefault;

    private final DriverManager mDriverManager;
    private final OrderManager mOrderManager;
    private final EtaManager mEtaManager;
    private final CompanyManager mCompanyManager;

    private Backend(Context context) {
        RestAdapter adapter = new RestAdapter(context, context.getString(R.string.backend_url)) {
            @Override
            protected Throwable errorFor(int statusCode, String body) {
                return APIError.fromResponse(statusCode, body);
            }
        };
        mDriverManager = new DriverManager(adapter);
        mOrderManager = new OrderManager(adapter);
        mEtaManager = new EtaManager(adapter);
        mCompanyManager = new CompanyManager(adapter);
    }

    /**
     * Each call replaces the instance, and with it every manager.
     */
    public static void init(Context context) {
        sDefault = new Backend(context);
    }

    public static Backend getDefault() {
        return sDefault;
    }

    public DriverManager getDriverManager() {
        return mDriverManager;
    }

    public OrderManager getOrderManager() {
        return mOrderManager;
    }

    public EtaManager getEtaManager() {
        return mEtaManager;
    }

    public CompanyManager getCompanyManager() {
        return mCompanyManager;
    }
}
