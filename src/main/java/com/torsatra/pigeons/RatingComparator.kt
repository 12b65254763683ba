package com.torsatra.pigeons

// Orders (id, rating) pairs by rating, highest first
class RatingComparator : Comparator<kotlin.Pair<String, Double>> {
    override fun compare(o1: kotlin.Pair<String, Double>, o2: kotlin.Pair<String, Double>): Int {
        val rating1 = o1.second
        val rating2 = o2.second
        return compareValues(rating2,rating1)
    }
}
