/*
 * Registers the Stripe payments native module with React Native; each createNativeModules call
 * wraps a new StripePaymentsModule around the given context.
 */
package com.priverix.stripepayments;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StripePaymentsPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext context) {
        return Arrays.<NativeModule>asList(new StripePaymentsModule(context));
    }
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext context) {
        // The package supplies no native views, so this returns an empty list rather than null.
        return Collections.emptyList();
    }
}
