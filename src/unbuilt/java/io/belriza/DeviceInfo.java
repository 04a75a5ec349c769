/*
 * Answers on-demand queries about the device, the app package, locale, screen and network,
 * computing each value on call from the Context passed in. The only stored state is the static
 * alias table and the single instance. getNetworkType tries the capabilities check on M and later
 * and falls back to NetworkInfo; cellular networks are always resolved through
 * getActiveNetworkType and then getCellularGeneration by subtype. Country and language values are
 * normalized to upper-case and lower-case codes, and empty results become null. Only getScreenSize
 * also consults BelriZa's current activity, through getContext.
 */
package io.belriza;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import io.belriza.model.AppVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide singleton reached through getInstance(). It collects device, app, locale and
 * network details from a Context passed in by the caller.
 */
class DeviceInfo {

    /**
     * Alias country codes mapped to the code reported instead. A null value makes getCountryCode
     * return null for that alias.
     */
    private static final Map<String, String> countryAliases;

    /**
     * Static initializers run in textual order, so INSTANCE is built before the static block fills
     * countryAliases; the implicit constructor does not read the map, so nothing sees it as null.
     */
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    static {
        // A HashMap is used because it accepts null values, which the aliases mapped to null
        // depend on; the map is filled once here and only read afterwards.
        Map<String, String> map = new HashMap<>();
        map.put("AC", "GB");
        map.put("CP", "FR");
        map.put("CQ", "GB");
        map.put("DG", "GB");
        map.put("EA", "ES");
        map.put("EU", null);
        map.put("EZ", null);
        map.put("FX", "FR");
        map.put("IC", "ES");
        map.put("SU", "RU");
        map.put("TA", "GB");
        map.put("UK", "GB");
        map.put("UN", null);
        countryAliases = map;
    }

    /**
     * Can be null when no activity is resumed or remembered.
     */
    private Context getContext() {
        return BelriZa.getCurrentActivity();
    }

    /**
     * A new list is built on each call, and getLanguage2 reads only its first entry.
     */
    private List<Locale> getLocales(Context context) {
        List<Locale> systemLocales = new ArrayList<>();
        Configuration configuration = context.getResources().getConfiguration();

        // Before N only the single configuration.locale exists. From N the whole list is copied in
        // preference order.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // configuration.locale is the only source below N, so the list then holds exactly one
            // entry.
            systemLocales.add(configuration.locale);
        } else {
            LocaleList localeList = configuration.getLocales();
            int localeCount = localeList.size();
            for (int i = 0; i < localeCount; i++) {
                systemLocales.add(localeList.get(i));
            }
        }

        return systemLocales;
    }

    /**
     * Returns the non-localized label when one is set, else the string behind labelRes, else null;
     * a missing ApplicationInfo also gives null.
     */
    String getAppLabel(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        if (applicationInfo != null) {
            int id = applicationInfo.labelRes;
            CharSequence nonLocalizedLabel = applicationInfo.nonLocalizedLabel;
            String nonLocalizeLabel = nonLocalizedLabel != null ? nonLocalizedLabel.toString() : null;
            // The resource label is only looked up when there is no non-localized label. A
            // labelRes of 0 means there is no label resource.
            if (id != 0 && nonLocalizeLabel == null) {
                // The string is resolved against the context's current configuration, so a
                // localized label follows the active locale.
                nonLocalizeLabel = context.getString(id);
            }
            return nonLocalizeLabel;
        }

        return null;
    }

    AppVersion getAppVersion(Context context) {
        String packageName = context.getPackageName();
        PackageInfo pInfo = null;
        try {
            // Flags 0 asks for no extra package details; only versionName and the version code are
            // read.
            pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A failed package lookup leaves pInfo null, so both fields come back empty.
        if (pInfo != null) {
            String appVersion = pInfo.versionName;
            String buildNumber;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The low 32 bits go into major and the high 32 bits into minor. Example:
                // 0x0000000200000005 gives "2.5", and 0x0000000000000005 gives "5".
                long fullBuildNumber = pInfo.getLongVersionCode();
                int major = (int) (fullBuildNumber & 0xFFFFFFFFL);
                // The unsigned shift brings the high word down without sign extension before the
                // cast.
                int minor = (int) (fullBuildNumber >>> 32);
                if (minor > 0) {
                    buildNumber = minor + "." + major;
                } else {
                    buildNumber = String.valueOf(major);
                }
            } else {
                //noinspection deprecation
                buildNumber = "" + pInfo.versionCode;
            }
            return new AppVersion(appVersion, buildNumber);
        }

        // getAppVersion never returns null, so callers need no null check.
        return new AppVersion("", "");
    }

    ConnectionType getNetworkType(Context context) {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service means no network information at all, which is reported as UNKNOWN,
            // not OFFLINE.
            if (connectivity == null) return ConnectionType.UNKNOWN;

            // The capabilities API exists from M. An UNKNOWN result there still falls back to the
            // NetworkInfo lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectionType networkType = getNetworkTypeFromCapabilities(
                        connectivity
                );
                // For cellular, getNetworkTypeFromCapabilities has already asked NetworkInfo; if
                // that gave UNKNOWN, the call below asks again.
                if (networkType != ConnectionType.UNKNOWN) return networkType;
            }

            return getActiveNetworkType(connectivity);
        } catch (RuntimeException ignored) {
            // Any RuntimeException thrown while querying, SecurityException included, ends as
            // UNKNOWN instead of reaching the caller.
            return ConnectionType.UNKNOWN;
        }
    }

    /**
     * Retrieves ISO country code from the {@link TelephonyManager}.
     *
     * @param context the context to use to resolve {@link TelephonyManager}.
     * @return country code as ISO as returned by {@link TelephonyManager#getNetworkCountryIso()} or normalized known aliases to a country code.
     */
    String getCountryCode(Context context) {
        // getSystemService can return null; countryCode then starts as null and is returned as
        // null.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = manager != null ? manager.getNetworkCountryIso() : null;
        // An empty value becomes null. Locale.ROOT keeps upper-casing independent of the default
        // locale, for example Turkish dotted i.
        countryCode = StringUtils.isEmpty(countryCode) ? null : countryCode.toUpperCase(Locale.ROOT);
        // containsKey is used rather than checking get() for null, so aliases mapped to null
        // return null instead of the raw code. A null countryCode is not a key, so null passes
        // through.
        if (countryAliases.containsKey(countryCode)) {
            // Example: a network ISO of "uk" is upper-cased to "UK" and returned as "GB", "eu"
            // returns null, and "de" is not a key, so it comes back as "DE".
            return countryAliases.get(countryCode);
        }
        return countryCode;
    }

    /**
     * Retrieves the language code of the first system locale in lower case.
     *
     * @param context the context to use to resolve the application resources.
     * @return the default system language.
     */
    String getLanguage2(Context context) {
        List<Locale> locales = getLocales(context);
        // Returns null when there are no locales or the first locale has an empty language.
        if (locales.isEmpty()) return null;

        // Locale.getLanguage returns an empty string when a locale has no language, which is why
        // the empty check follows.
        String language = locales.get(0).getLanguage();
        return StringUtils.isEmpty(language) ? null : language.toLowerCase(Locale.ROOT);
    }

    DeviceType getDeviceType(Context context) {
        // The isTablet resource is resolved against the current configuration, so the result
        // follows resource qualifiers.
        return context.getResources().getBoolean(R.bool.isTablet)
                ? DeviceType.TABLET
                : DeviceType.PHONE;
    }

    Point getScreenSize(Context context) {
        // Stays (0,0) when neither a display nor a window manager can be obtained.
        Point point = new Point(0, 0);

        // From R, Context.getDisplay() throws UnsupportedOperationException for contexts not tied
        // to a display. That case falls through to the WindowManager path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Display display = context.getDisplay();
                if (display != null) {
                    // getRealSize writes the full display size in pixels into point, with system
                    // bars included.
                    display.getRealSize(point);
                    // Returning here skips the WindowManager path, so on R and later getContext is
                    // not consulted when a display is found.
                    return point;
                }
            } catch (UnsupportedOperationException e) {
                // ignore and fall back to traditional method
            }
        }

        // The current activity is preferred over the given context for the WindowManager lookup.
        Context activityContext = getContext();
        // From here on, context refers to the current activity when one exists; the given context
        // is used only when no activity is available.
        context = activityContext != null ? activityContext : context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) return point;

        // getDefaultDisplay is deprecated from R, but on R and later this path runs only when
        // getDisplay gave null or threw.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) display.getRealSize(point);
        return point;
    }

    /**
     * Always returns the same eagerly created instance, with no lazy initialization or locking.
     */
    static DeviceInfo getInstance() {
        return INSTANCE;
    }

    String getAndroidId(Context context) {
        // Settings.Secure.getString returns null when the setting is absent; getAndroidIdOrDefault
        // covers that case.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    String getBuildId() {
        return Build.ID;
    }

    String getCpuArch() {
        // The os.arch property wins. Otherwise the first entry of SUPPORTED_ABIS, the most
        // preferred ABI, is used, or null if the list is empty.
        String arch = System.getProperty("os.arch");
        if (arch != null) {
            return arch;
        }
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis.length > 0) {
            return abis[0];
        }
        return null;
    }

    String getModel() {
        return Build.MODEL;
    }

    String getDevice() {
        return Build.DEVICE;
    }

    String getProduct() {
        return Build.PRODUCT;
    }

    int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Retrieves connection type based on NetworkType.
     *
     * @param connectivity ConnectivityManager.
     * @return connection type.
     */
    private ConnectionType getActiveNetworkType(ConnectivityManager connectivity) {
        @SuppressWarnings("deprecation")
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        // No active network gives UNKNOWN. An active network that is not connected gives OFFLINE.
        if (activeNetwork == null) return ConnectionType.UNKNOWN;

        if (!activeNetwork.isConnected()) return ConnectionType.OFFLINE;

        switch (activeNetwork.getType()) {
            // All mobile variants are classified by subtype into a cellular generation.
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                // Example: a TYPE_MOBILE network with subtype NETWORK_TYPE_LTE gives CELLULAR_4G.
                return getCellularGeneration(activeNetwork.getSubtype());

            case ConnectivityManager.TYPE_BLUETOOTH: return ConnectionType.BLUETOOTH;

            // default shares a branch with TYPE_DUMMY in the middle of the switch; its position
            // does not matter because every case returns, so any unlisted type gives UNKNOWN.
            case ConnectivityManager.TYPE_DUMMY:
            default: return ConnectionType.UNKNOWN;

            case ConnectivityManager.TYPE_ETHERNET: return ConnectionType.ETHERNET;

            case ConnectivityManager.TYPE_VPN: return ConnectionType.VPN;

            case ConnectivityManager.TYPE_WIFI: return ConnectionType.WIFI;
        }
    }

    String getAndroidIdOrDefault(Context context, String def) {
        String value = getAndroidId(context);
        // def is returned only when ANDROID_ID is null. An empty string is passed through.
        return value != null ? value : def;
    }

    // Uses APIs available from API level 23.
    private ConnectionType getNetworkTypeFromCapabilities(ConnectivityManager connectivity) {
        // A null network or null capabilities yields UNKNOWN, which makes getNetworkType fall back
        // to NetworkInfo.
        Network network = connectivity.getActiveNetwork();
        if (network == null) return ConnectionType.UNKNOWN;

        NetworkCapabilities networkCapabilities = connectivity.getNetworkCapabilities(network);
        if (networkCapabilities == null) return ConnectionType.UNKNOWN;

        // Cellular delegates to the NetworkInfo path to obtain the generation from the subtype.
        // Transports are checked in this order, so VPN is reported only when none of cellular,
        // Wi-Fi, Bluetooth or Ethernet is present.
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return getActiveNetworkType(connectivity);
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return ConnectionType.WIFI;
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            return ConnectionType.BLUETOOTH;
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return ConnectionType.ETHERNET;
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return ConnectionType.VPN;
        }
        else return ConnectionType.UNKNOWN;
    }

    private ConnectionType getCellularGeneration(
            int networkType
    ) {
        // Subtypes not listed, including IWLAN, map to CELLULAR_UNKNOWN rather than UNKNOWN.
        switch (networkType) {
            // NetworkType 20
            case TelephonyManager.NETWORK_TYPE_NR: return ConnectionType.CELLULAR_5G;

            case TelephonyManager.NETWORK_TYPE_GSM: // = 16
            case TelephonyManager.NETWORK_TYPE_IDEN: // = 11
            case TelephonyManager.NETWORK_TYPE_CDMA: // = 4
            case TelephonyManager.NETWORK_TYPE_1xRTT: // = 7
            case TelephonyManager.NETWORK_TYPE_GPRS: // = 1
            case TelephonyManager.NETWORK_TYPE_EDGE: // = 2
                return ConnectionType.CELLULAR_2G;

            case TelephonyManager.NETWORK_TYPE_EHRPD: // = 14
            case TelephonyManager.NETWORK_TYPE_HSUPA: // = 9
            case TelephonyManager.NETWORK_TYPE_HSPA: // = 10
            case TelephonyManager.NETWORK_TYPE_HSDPA: // = 8
            case TelephonyManager.NETWORK_TYPE_EVDO_B: // = 12
            case TelephonyManager.NETWORK_TYPE_HSPAP: // = 15
            case TelephonyManager.NETWORK_TYPE_UMTS: // = 3 (WCDMA - 3g)
            case TelephonyManager.NETWORK_TYPE_EVDO_0: // = 5 (NETWORK_TYPE_CDMA - 3g)
            case TelephonyManager.NETWORK_TYPE_EVDO_A: // = 6 (NETWORK_TYPE_CDMA - 3g)
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: // = 17
                return ConnectionType.CELLULAR_3G;

            case TelephonyManager.NETWORK_TYPE_LTE: // = 13
                return ConnectionType.CELLULAR_4G;

            case TelephonyManager.NETWORK_TYPE_IWLAN: // = 18
                // undefined data connection
            default:
                // CELLULAR_UNKNOWN keeps the fact that the network is cellular even when its
                // generation cannot be told.
                return ConnectionType.CELLULAR_UNKNOWN;
        }
    }
}
