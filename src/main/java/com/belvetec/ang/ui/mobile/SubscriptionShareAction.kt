/*
 * Lists the share methods for a subscription, each with the string resource for its label.
 */
package com.belvetec.ang.ui.mobile

import androidx.annotation.StringRes
import com.belvetec.ang.R

internal enum class SubscriptionShareAction(@param:StringRes val labelRes: Int) {
    QRCode(R.string.share_subscription_qrcode),
    Clipboard(R.string.share_subscription_clipboard)
}
