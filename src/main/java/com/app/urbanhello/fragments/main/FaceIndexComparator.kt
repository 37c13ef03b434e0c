/*
 * Sorts faces by ascending index, with a null face placed first.
 */
package com.app.urbanhello.fragments.main

import com.app.urbanhello.models.Face

internal class FaceIndexComparator : Comparator<Face?> {

    override fun compare(first: Face?, second: Face?): Int {
        return compareValues(first?.index, second?.index)
    }
}
