// Stand-in for the billing configuration: holds no key, since the billing stand-in talks to no store.
package inapp.utils;

public class InAppBillingConfigs {

    public static final String google_key = "";
}
