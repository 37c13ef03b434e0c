/*
 * Contract for requesting a Remi's signal strength, answered through a listener.
 */
package com.app.urbanhello.activities.wifiChecker

interface IWifiCheckerInteractor {

    fun getRemiRSSI(listener : IWifiCheckerListener?)
}
