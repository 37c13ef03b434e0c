/*
 * Process-wide mutable holder for the in-app billing processor and its licence key.
 */
package com.app.urbanhello.managers

import com.anjlab.android.iab.v3.BillingProcessor

object InAppPurchaseManager {
    var pubLicence: String = "YOUR_PLAY_LICENSE_PUBLIC_KEY"
    var bp: BillingProcessor? = null

}
