/*
 * Holds three consent flags (do-not-sell, COPPA, user consent), each read once from
 * SharedPrefRepository at construction and then cached. Getters read only the cache. Each setter
 * writes the new value through to the repository, updates the cache, and then calls every
 * registered listener with a snapshot of all three values.
 */
package io.privonor.wave

internal class ConsentPreferences(
    private val sharedPrefRepository: SharedPrefRepository,
) {
    private val listeners: MutableSet<(ConsentStatus) -> Unit> = mutableSetOf()
    /**
     * Null means the key was never stored, so callers can tell "not set" from an explicit false;
     * coppa and hasUserConsent follow the same pattern.
     */
    private var doNotSell: Boolean? = if (sharedPrefRepository.contains("io.privonor.wave.DO_NOT_SELL_PREFERENCE")) {
        sharedPrefRepository.getBoolean("io.privonor.wave.DO_NOT_SELL_PREFERENCE", default = false)
    } else {
        null
    }

    private var coppa: Boolean? = if (sharedPrefRepository.contains("io.privonor.wave.COPPA_PREFERENCE")) {
        sharedPrefRepository.getBoolean("io.privonor.wave.COPPA_PREFERENCE", default = false)
    } else {
        null
    }

    private var hasUserConsent: Boolean? = if (sharedPrefRepository.contains("io.privonor.wave.HAS_USER_CONSENT_PREFERENCE")) {
        sharedPrefRepository.getBoolean("io.privonor.wave.HAS_USER_CONSENT_PREFERENCE", default = false)
    } else {
        null
    }

    fun getDoNotSell(): Boolean? = doNotSell

    fun getCoppa(): Boolean? = coppa

    fun addListener(listener: (ConsentStatus) -> Unit) {
        listeners.add(listener)
    }

    fun getHasUserConsent(): Boolean? = hasUserConsent

    fun setDoNotSell(doNotSell: Boolean) {
        // An unchanged value returns early, with no write and no notification. A first call on a
        // null field always goes through, since null never equals a Boolean.
        if (this.doNotSell == doNotSell) return
        sharedPrefRepository.putBoolean("io.privonor.wave.DO_NOT_SELL_PREFERENCE", doNotSell)
        this.doNotSell = doNotSell
        notifyListeners()
    }

    private fun notifyListeners() {
        val currentStatus = ConsentStatus(
            doNotSell = getDoNotSell(),
            coppa = getCoppa(),
            hasUserConsent = getHasUserConsent(),
        )
        // Listeners run synchronously, and each one gets the same snapshot. The same lambda
        // instance added twice is held and called once, because the set drops duplicates.
        listeners.forEach { listener ->
            listener(currentStatus)
        }
    }

    fun setHasUserConsent(hasUserConsent: Boolean) {
        if (this.hasUserConsent == hasUserConsent) return
        sharedPrefRepository.putBoolean("io.privonor.wave.HAS_USER_CONSENT_PREFERENCE", hasUserConsent)
        this.hasUserConsent = hasUserConsent
        notifyListeners()
    }

    fun setCoppa(coppa: Boolean) {
        if (this.coppa == coppa) return
        sharedPrefRepository.putBoolean("io.privonor.wave.COPPA_PREFERENCE", coppa)
        this.coppa = coppa
        notifyListeners()
    }
}
