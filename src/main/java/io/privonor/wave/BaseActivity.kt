package io.privonor.wave

import android.app.Activity

/**
 * The base of the SDK's own screens.
 */
internal open class BaseActivity : Activity()
