package app.automation

/** Drop entries with zero (or negative) duration. */
fun Map<String, Long>.filterPositive(): Map<String, Long> = filterValues { it > 0L }
