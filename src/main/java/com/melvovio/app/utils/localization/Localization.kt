package com.melvovio.app.utils.localization

import com.melvovio.app.utils.LocalizationUtils

/**
 * The text under the key, or the key itself when there is none.
 */
fun str(key: String): String = LocalizationUtils.strings.getText(key)
