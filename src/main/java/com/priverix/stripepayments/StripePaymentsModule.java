/*
 * Registers a React Native module that JavaScript finds under the name getName returns. Its
 * package-private constructor lets only code in the same package create it.
 */
package com.priverix.stripepayments;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * The Stripe payments native module as JavaScript sees it. It takes no payment and holds no key.
 */
public class StripePaymentsModule extends ReactContextBaseJavaModule {

    StripePaymentsModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "StripePayments";
    }
}
