package com.quanevex.billing.google.v3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * The helper's connection to the store's in-app billing service: on connect it checks that
 * in-app purchases (API 3) are supported and reports the setup result.
 */
class IabHelper$1 implements ServiceConnection {
    public final IabHelper helper;
    public final IabHelper.OnIabSetupFinishedListener listener;

    public IabHelper$1(IabHelper helper, IabHelper.OnIabSetupFinishedListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        helper.service = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (helper.disposed) return;
        helper.service = IInAppBillingService.Stub.asInterface(binder);
        if (helper.service == null) {
            // Only a service in this process can be used; there is no proxy for a remote one.
            listener.handleSetupResult(new IabResult(3, "Billing service unavailable on device."));
            return;
        }
        String packageName = helper.context.getPackageName();
        try {
            int response = helper.service.isBillingSupported(3, packageName, "inapp");
            if (response != 0) {
                helper.inAppSupported = false;
                listener.handleSetupResult(new IabResult(response, "Error checking for billing v3 support."));
                return;
            }
            helper.inAppSupported = true;
            helper.setupDone = true;
            listener.handleSetupResult(new IabResult(0, "Setup successful."));
        } catch (RemoteException e) {
            listener.handleSetupResult(new IabResult(-1001, "RemoteException while setting up in-app billing."));
        }
    }
}
