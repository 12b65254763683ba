package com.torsatra.pigeons

// Orders (id, rating) pairs by rating, highest first
class RatingComparator<T>: Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Only Pair<String, Double> elements work; anything else throws ClassCastException.
        val rating1 = (o1 as kotlin.Pair<String,Double>).second
        val rating2 = (o2 as kotlin.Pair<String,Double>).second
        return compareValues(rating2,rating1)
    }
}
