/*
 * Reports the device's two-letter country code to JavaScript as the deviceCountry constant,
 * computed once when getConstants runs. getCurrentCountry tries the SIM country first, then the
 * network country on non-CDMA phones, and falls back to the country of the configured locale.
 */
package com.bririno;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PhoneModule extends ReactContextBaseJavaModule {

    private static ReactApplicationContext reactContext;

    PhoneModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
      return "RNPhoneModule";
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("deviceCountry", getCurrentCountry());
        return constants;
    }


    private String getCurrentCountry(){
        try {
            final TelephonyManager tm = (TelephonyManager) getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            // The ISO code usually arrives in lower case, so "us" becomes "US"; Locale.US keeps
            // the upper-casing independent of the device language.
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toUpperCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // network country is only used on non-CDMA phones

                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toUpperCase(Locale.US);
                }
            }
        }
        catch (Exception e) { }
        // Reached when telephony throws or gives no two-letter code; Locale.getCountry returns an
        // empty string if the locale has no country.
        return getReactApplicationContext().getResources().getConfiguration().locale.getCountry();
    }
}
