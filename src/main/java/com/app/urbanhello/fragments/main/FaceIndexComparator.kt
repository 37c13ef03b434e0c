package com.app.urbanhello.fragments.main

import com.app.urbanhello.models.Face

internal class FaceIndexComparator<T> : Comparator<T> {

    /**
     * Orders faces by index. A null face or null index sorts first.
     */
    override fun compare(first: T, second: T): Int {
        return compareValues((first as Face?)?.index, (second as Face?)?.index)
    }
}
