package it.blackout.mesh

/**
 * Turns a stream of RSSI readings into what the finder screen shows: a band,
 * a trend and a coarse tick count, with no number to read as a distance.
 */
object FinderMath {

    /** The bands, in the order of their levels. */
    enum class Band(val word: String, val level: Int, val code: Char) {
        NOT_IN_REACH("Not in reach", 0, '-'),
        FAR("Far", 1, 'F'),
        NEAR("Near", 2, 'N'),
        VERY_CLOSE("Very close", 3, 'V'),
        HERE("Here", 4, 'H');

        /**
         * Throws NoSuchElementException for a level outside 0..4; the tracker only produces levels
         * in that range.
         */
        companion object { fun of(level: Int) = entries.first { it.level == level } }
    }

    /** Trend, only given when there are both recent and older readings. */
    enum class Trend(val line: String, val code: Char) {
        STRONGER("Signal getting stronger", '+'),
        WEAKER("Signal getting weaker", '-'),
        STEADY("Signal steady", '=')
    }

    data class Step(val second: Long, val band: Band, val trend: Trend?, val smoothed: Double?, val ticks: Int)

    /** Maps a smoothed RSSI to a fill count out of [TICKS]; 0 without a reading. */
    fun ticks(s: Double?): Int {
        if (s == null) return 0
        /**
         * -95 dBm gives no ticks and -55 or stronger fills all 36; for example, -75 gives 0.5,
         * which is 18 ticks.
         */
        val fraction = ((s + 95.0) / 40.0).coerceIn(0.0, 1.0)
        return Math.round(fraction * TICKS).toInt()
    }

    /** Runs a [Tracker] over a list of (second, RSSI) readings. */
    fun trace(readings: List<Pair<Long, Int?>>): List<Step> {
        val tracker = Tracker()
        return readings.map { (second, rssi) -> tracker.step(second, rssi) }
    }

    /** Readings outside this range are ignored as noise. */
    fun valid(dbm: Int): Boolean = dbm in MIN_DBM until MAX_DBM + 1

    /**
     * The live instrument: one [step] per sample, keeping the recent readings,
     * the smoothed value and the current band level between calls.
     */
    class Tracker {
        private val kept = ArrayDeque<Pair<Long, Int>>()
        private var s: Double? = null
        private var level = 0 // 0 means: no reading at all, yet or still
        private var hold = 0

        fun step(second: Long, dbm: Int?): Step {
            val fresh = dbm != null && valid(dbm)
            if (fresh) kept.addLast(second to dbm)
            // Everything left in here is younger than GAP_S.
            while (kept.isNotEmpty() && second - kept.first().first >= GAP_S) kept.removeFirst()
            // An emptied window resets all state, so the next valid reading starts smoothing again
            // from its own median.
            if (kept.isEmpty()) {
                s = null
                level = 0
                hold = 0
                return Step(second, Band.NOT_IN_REACH, null, null, 0)
            }
            if (fresh) {
                // Never empty here, because the fresh reading itself is 0 seconds old.
                val medianValue = median(kept.filter { second - it.first < MEDIAN_OF }.map { it.second })
                // Each update moves 30% toward the median; for example, s = -80 and median -70
                // give -77.
                s = s?.let { 0.7 * it + 0.3 * medianValue } ?: medianValue
            }
            // Without a new sample, the last smoothed value stays standing.
            val reading = s ?: kept.last().second.toDouble()
            // Steps without a new sample still count toward the hold while the standing value is
            // at HERE strength.
            hold = if (reading >= HERE_FROM) hold + 1 else 0
            // HERE is only reached after HERE_HOLD readings in a row at that strength.
            val raw = levelOf(reading)
            // Until the hold reaches HERE_HOLD, a HERE-strength reading shows as VERY_CLOSE.
            val rung = minOf(raw, if (hold >= HERE_HOLD) 4 else 3)
            // The level climbs at once, but only drops once the reading falls
            // MARGIN below the lower edge of the current band.
            level = when {
                level == 0 || rung > level -> rung
                // A drop goes straight to the raw band. For example, level 4 holds at -62 and only
                // drops once the reading is below -63.
                raw < level && reading < lowerEdge(level) - MARGIN -> raw
                else -> level
            }
            return Step(second, Band.of(level), trend(second), reading, ticks(reading))
        }

        /** Average of the last TREND_S seconds minus the average of the older readings. */
        private fun trend(second: Long): Trend? {
            val recent = kept.filter { second - it.first < TREND_S }.map { it.second }
            val earlier = kept.filter { second - it.first >= TREND_S }.map { it.second }
            // No trend while every kept reading is under 5 seconds old, or none is.
            if (recent.isEmpty() || earlier.isEmpty()) return null
            val delta = recent.average() - earlier.average()
            return when {
                delta >= TREND_DB -> Trend.STRONGER
                delta <= -TREND_DB -> Trend.WEAKER
                else -> Trend.STEADY
            }
        }
    }

    /** Range of readings taken as valid. */
    const val MIN_DBM = -110
    const val MAX_DBM = -20

    /** Seconds of readings the median is taken over before smoothing. */
    const val MEDIAN_OF = 5

    /** Seconds counted as recent for the trend, and the difference that makes one. */
    const val TREND_S = 5
    const val TREND_DB = 4.0

    /** Lower edges of the bands. */
    const val NEAR_FROM = -82
    const val VERY_CLOSE_FROM = -70
    const val HERE_FROM = -60

    /** Readings in a row at HERE strength before HERE is shown. */
    const val HERE_HOLD = 3

    /** How far below a band's lower edge the reading must fall before the level drops. */
    const val MARGIN = 3.0

    /** After this many seconds without a reading, the source is not in reach. */
    const val GAP_S = 10

    const val TICKS = 36

    private fun levelOf(s: Double) = when {
        s >= HERE_FROM -> 4
        s >= VERY_CLOSE_FROM -> 3
        s >= NEAR_FROM -> 2
        else -> 1
    }

    /** The lower edge of a band level. */
    private fun lowerEdge(level: Int) = when (level) {
        4 -> HERE_FROM.toDouble()
        3 -> VERY_CLOSE_FROM.toDouble()
        2 -> NEAR_FROM.toDouble()
        else -> Double.NEGATIVE_INFINITY
    }

    /**
     * An even count averages the middle two; for example, [-80, -70] gives -75.0.
     */
    fun median(xs: List<Int>): Double {
        require(xs.isNotEmpty())
        val ordered = xs.sorted()
        val half = ordered.size / 2
        return if (ordered.size % 2 == 1) ordered[half].toDouble()
        else (ordered[half - 1] + ordered[half]) / 2.0
    }
}
