package com.draroria.sdk.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class RemondroidUtils {
    /**
     * The country code of the SIM, upper case, or the default locale's when the device has no SIM
     * country.
     */
    public static String getCountry(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager == null ? null : telephonyManager.getSimCountryIso();
        if (country == null || country.isEmpty()) {
            return Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.US);
    }
}
