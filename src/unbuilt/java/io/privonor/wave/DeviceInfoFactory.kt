/*
 * Builds the OpenRTB device object for bid requests from a DeviceInfoProvider and a
 * GooglePlayServicesDataProvider. getDevice is the entry point: it brackets each build with start
 * and finish analytics events. When feature-flagged overrides are present it builds afresh through
 * createDevice. Otherwise it reuses cachedDevice and refreshes the fields that change.
 * createDevice fills the mostly static fields and calls createDeviceExt, which gathers CPU,
 * memory, battery, screen and audio readings and sends its own pair of analytics events.
 * cachedDevice is the only state kept between calls.
 */
package io.privonor.wave

import android.os.Build
import io.privonor.wave.Analytics.LogCategory
import io.privonor.wave.api.third_party.iab.openrtb.v2.AndroidExt
import io.privonor.wave.api.third_party.iab.openrtb.v2.BidRequest
import io.privonor.wave.api.third_party.iab.openrtb.v2.ConnectionType
import io.privonor.wave.api.third_party.iab.openrtb.v2.DeviceExt
import io.privonor.wave.api.third_party.iab.openrtb.v2.DeviceInfo
import io.privonor.wave.api.third_party.iab.openrtb.v2.DeviceType

/**
 * Both providers are queried on every getDevice call, not only the first, because the screen size,
 * connection type, ext and ifa are read again each time.
 */
internal class DeviceInfoFactory(
    private val deviceInfoProvider: DeviceInfoProvider,
    private val googlePlayServicesDataProvider: GooglePlayServicesDataProvider
) {

    /**
     * Holds the first device built without overrides. Later calls copy it and refresh only the
     * fields that change.
     */
    private var cachedDevice: BidRequest.Device? = null
    /**
     * screenSize is null only on the override path when the caller gave no screen, and then the
     * override or the provider's own size fills it.
     */
    private fun createDevice(limitAdTracking: Boolean, screenSize: Size? = null): BidRequest.Device {
        // Each identifier is read once and passed to both hash functions, so the two hashes in a
        // pair always come from the same reading.
        val bidRequestDeviceAdvertisingId = deviceInfoProvider.advertisingId()
        val bidRequestDeviceAndroidId = deviceInfoProvider.androidId()
        val bidRequestDeviceMacAddress = deviceInfoProvider.macAddress()
        // Each override is used only while FeatureFlags is enabled and the override is non-null.
        // Otherwise the real provider value applies, or for the screen the size the caller gave.
        val screen = DeviceOverrides.screenSize().takeIf { FeatureFlags.isEnabled() } ?: screenSize ?: deviceInfoProvider.screenSize()
        // dnt, js and os are constants. devicetype is TABLET only when the override, or else the
        // provider, reports a tablet, and MOBILE in every other case.
        return BidRequest.Device(
            dnt = 0,
            w = screen.width,
            h = screen.height,
            ua = deviceInfoProvider.userAgent(),
            language = DeviceOverrides.language().takeIf { FeatureFlags.isEnabled() } ?: deviceInfoProvider.language(),
            make = deviceInfoProvider.make(),
            model = DeviceOverrides.model().takeIf { FeatureFlags.isEnabled() } ?: deviceInfoProvider.model(),
            os = "Android",
            osv = DeviceOverrides.osVersion().takeIf { FeatureFlags.isEnabled() } ?: deviceInfoProvider.osVersion(),
            hwv = deviceInfoProvider.hardwareVersion(),
            connectiontype = deviceInfoProvider.connectionState().toConnectionType(),
            didsha1 = HashUtils.sha1(bidRequestDeviceAdvertisingId),
            didmd5 = HashUtils.md5(bidRequestDeviceAdvertisingId),
            dpidsha1 = HashUtils.sha1(bidRequestDeviceAndroidId),
            dpidmd5 = HashUtils.md5(bidRequestDeviceAndroidId),
            macsha1 = HashUtils.sha1(bidRequestDeviceMacAddress),
            macmd5 = HashUtils.md5(bidRequestDeviceMacAddress),
            ppi = (DeviceOverrides.dpi().takeIf { FeatureFlags.isEnabled() } ?: deviceInfoProvider.dpi()).toInt(),
            devicetype = if (DeviceOverrides.isTablet().takeIf { FeatureFlags.isEnabled() } ?: deviceInfoProvider.isTablet()) DeviceType.TABLET else DeviceType.MOBILE,
            mccmnc = deviceInfoProvider.networkOperator(),
            carrier = DeviceOverrides.carrier().takeIf { FeatureFlags.isEnabled() } ?: deviceInfoProvider.carrier(),
            js = 1,
            ifa = googlePlayServicesDataProvider.advertisingId(limitAdTracking),
            ext = createDeviceExt(limitAdTracking)
        )
    }

    /**
     * Sends start and finish analytics events. The duration is the difference between two
     * TimeProvider.now() readings.
     */
    private fun createDeviceExt(limitAdTracking: Boolean): DeviceExt {
        // The tags list is built once and shared by the start and finish events, so both events
        // carry the same DeviceInfo category tag.
        val categories = arrayOf(LogCategory.DeviceInfo)
        val startTime = TimeProvider.now()
        val tags = categories.map { it.toJoeLogTag() }
        Analytics.event("DeviceInfo extra info creation was started").tags(tags)
            .data(mapOf(LogKey.StartTime.toString() to startTime)).send()
        // cpuInfo and memoryInfo may return null, and the safe calls below then leave every CPU
        // and memory field null instead of failing.
        val currentCPUInfo = deviceInfoProvider.cpuInfo()
        val memoryInfo = deviceInfoProvider.memoryInfo()
        // memoryUsed is totalMem minus availMem, for example 4000 total and 1500 available give
        // 2500. screenResolution is width times height, so 1080 by 2400 gives 2592000, and
        // screenPixels() is read separately for each of its four uses.
        val deviceExt = DeviceExt(
            androidExt = AndroidExt(
                sdkVersion = Build.VERSION.SDK_INT,
                lat = googlePlayServicesDataProvider.isLimitAdTrackingEnabled(limitAdTracking)
            ),
            deviceInfo = DeviceInfo(
                cpuDevice = currentCPUInfo?.first?.toFloat(),
                cpuCores = currentCPUInfo?.second,
                memorySpace = memoryInfo?.totalMem,
                memoryUsed = memoryInfo?.let { it.totalMem - it.availMem },
                memoryFree = memoryInfo?.availMem,
                isCharging = deviceInfoProvider.isCharging(),
                isPowerSaveMode = deviceInfoProvider.isPowerSaveMode(),
                isRooted = deviceInfoProvider.isRooted(),
                batteryLevel = deviceInfoProvider.batteryLevel(),
                storageSpace = deviceInfoProvider.storageBytes(),
                screenResolution = deviceInfoProvider.screenPixels().first * deviceInfoProvider.screenPixels().second,
                screenResolutionWidth = deviceInfoProvider.screenPixels().first,
                screenResolutionHeight = deviceInfoProvider.screenPixels().second,
                ringerMode = deviceInfoProvider.ringerMode(),
                volume = deviceInfoProvider.volume(),
                brightness = deviceInfoProvider.brightness()
            )
        )
        val finishEvent = Analytics.event("DeviceInfo extra info creation was finished").tags(tags)
        // Adding to an empty map just yields these two entries. Duration is the elapsed
        // TimeProvider time and includes both provider reads and the start event.
        val durations = emptyMap<LogKey, Long>() +
            mapOf(LogKey.StartTime to startTime, LogKey.Duration to TimeProvider.now() - startTime)
        // Keys become strings here, matching the string key used in the start event.
        finishEvent.data(durations.mapKeys { it.key.toString() }).send()
        return deviceExt
    }

    /**
     * With the defaults, limitAdTracking is false and the screen comes from an override or the
     * provider.
     */
    fun getDevice(limitAdTracking: Boolean = false, screen: Size? = null): BidRequest.Device {
        val categories = arrayOf(LogCategory.DeviceInfo)
        val startTime = TimeProvider.now()
        val tags = categories.map { it.toJoeLogTag() }
        Analytics.event("DeviceInfo creation was started").tags(tags)
            .data(mapOf(LogKey.StartTime.toString() to startTime)).send()
        // With overrides active, the device is rebuilt on every call and never cached, so override
        // changes take effect at once.
        val device = if (FeatureFlags.isEnabled() && DeviceOverrides.hasOverrides()) {
            // The caller's screen, possibly null, goes straight to createDevice, where an active
            // screen override takes precedence over it.
            createDevice(limitAdTracking = limitAdTracking, screenSize = screen)
        } else {
            // Computed before the cache check, so the caller's screen wins over the provider both
            // for the first build and for every refresh.
            val finalScreen = screen ?: deviceInfoProvider.screenSize()
            // Screen size, connection type, ext and ifa are refreshed on each call. Every other
            // field keeps its value from the first build.
            cachedDevice?.copy(
                w = finalScreen.width,
                h = finalScreen.height,
                connectiontype = deviceInfoProvider.connectionState().toConnectionType(),
                ext = createDeviceExt(limitAdTracking),
                ifa = googlePlayServicesDataProvider.advertisingId(limitAdTracking)
            ) ?: createDevice(limitAdTracking = limitAdTracking, screenSize = finalScreen).also {
                // Only this branch stores a device, so a build made while overrides were active is
                // never cached. The stored ext and ifa remain from the first build but are
                // replaced in each later copy.
                cachedDevice = it
            }
        }
        // This timing spans the whole getDevice call, including createDeviceExt and its own nested
        // start and finish events.
        val finishEvent = Analytics.event("DeviceInfo creation was finished").tags(tags)
        val durations = emptyMap<LogKey, Long>() +
            mapOf(LogKey.StartTime to startTime, LogKey.Duration to TimeProvider.now() - startTime)
        finishEvent.data(durations.mapKeys { it.key.toString() }).send()
        return device
    }

    /**
     * Exhaustive mapping. A new ConnectionState or Generation value will fail to compile until it
     * is mapped here.
     */
    private fun ConnectionState.toConnectionType(): ConnectionType = when (this) {
        ConnectionState.Ethernet -> ConnectionType.ETHERNET
        ConnectionState.Unknown -> ConnectionType.CONNECTION_UNKNOWN
        ConnectionState.Wifi -> ConnectionType.WIFI
        is ConnectionState.Cellular -> when (generation) {
            // A cellular link of unknown generation maps to CELL_UNKNOWN, which is kept separate
            // from CONNECTION_UNKNOWN for a connection whose type is unknown.
            ConnectionState.Cellular.Generation.UNKNOWN -> ConnectionType.CELL_UNKNOWN
            ConnectionState.Cellular.Generation.TWO -> ConnectionType.CELL_2G
            ConnectionState.Cellular.Generation.THREE -> ConnectionType.CELL_3G
            ConnectionState.Cellular.Generation.FOUR -> ConnectionType.CELL_4G
            ConnectionState.Cellular.Generation.FIVE -> ConnectionType.CELL_5G
        }
    }
}
