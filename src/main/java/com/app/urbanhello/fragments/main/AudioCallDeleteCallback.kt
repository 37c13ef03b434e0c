/*
 * Deletes, each in the background, every AudioCall a Parse query returns; when the query reports
 * an error, nothing is deleted.
 */
package com.app.urbanhello.fragments.main

import com.app.urbanhello.models.AudioCall
import com.parse.FindCallback
import com.parse.ParseException

/**
 *
 * AudioCallDeleteCallback class.
 *
 * Supprime les appels audio trouvés.
 */
 object AudioCallDeleteCallback: FindCallback<AudioCall>{
     override fun done(audioCalls: MutableList<AudioCall>?, e: ParseException?) {
         if (e == null) {
             for (call in audioCalls!!) {
                 // Each delete is fired without a callback, so a failed delete goes unreported.
                 call.deleteInBackground()
             }
         }
     }
 }
