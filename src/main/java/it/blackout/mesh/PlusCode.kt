package it.blackout.mesh

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * The Plus Code (Open Location Code): the code of letters and numbers that names a patch of the
 * Earth, encoded and decoded on the device. Codes of up to 15 digits are handled.
 */
object PlusCode {

    /** The characters of the code, in the order of their values. */
    const val ALPHABET = "23456789CFGHJMPQRVWX"
    /**
     * Ten digits in five pairs, latitude then longitude; any digits past these come from the
     * 5-by-4 grid.
     */
    private const val PAIR_LENGTH = 10
    private const val SEPARATOR = '+'

    /** The code of the place with [length] digits, or null if the position or the length doesn't make sense. */
    fun encode(lat: Double, lon: Double, length: Int = DEFAULT_LENGTH): String? {
        if (!lat.isFinite() || !lon.isFinite()) return null
        // Keeps lon times LNG_PRECISION far inside the Long range: 1e9 × 8,192,000 is about
        // 8.2e15.
        if (abs(lon) > 1000000000.0) return null
        // Lengths below 10 must be even (whole pairs), 10 to 15 may be odd, and longer lengths are
        // cut to 15 digits.
        if (length < 2 || (length < PAIR_LENGTH && length % 2 == 1)) return null
        val (latVal, lonVal) = toIntegers(lat, lon)
        return encodeIntegers(latVal, lonVal, length)
    }

    /** The grid coordinates of the patch, both shifted to start at zero. */
    internal fun toIntegers(lat: Double, lon: Double): Pair<Long, Long> {
        val latClamped = lat.coerceIn(-90.0, 90.0)
        // Units of 1/25,000,000 degree shifted by 90 degrees: -90 maps to 0 and 90 to
        // 4,500,000,000.
        var latVal = floor(latClamped * LAT_PRECISION).toLong() + 2250000000L
        // Latitude 90 would land one past the grid, so it is pulled into the top cell.
        if (latVal < 0L) latVal = 0L else if (latVal >= 4500000000L) latVal = 4499999999L
        var lonVal = floor(lon * LNG_PRECISION).toLong() + 1474560000L
        // Longitude wraps around instead of being clamped.
        if (lonVal < 0L) lonVal = lonVal % 2949120000L + 2949120000L
        else if (lonVal >= 2949120000L) lonVal %= 2949120000L
        return latVal to lonVal
    }

    internal fun encodeIntegers(lat: Long, lon: Long, codeLength: Int): String {
        var latVal = lat
        var lonVal = lon
        val digits = min(codeLength, MAX_DIGITS)
        val code = StringBuilder()
        var pos = 0
        if (digits > PAIR_LENGTH) {
            repeat(GRID_ROWS) {
                // A grid digit is row × 4 + column, so 0 to 19; decode splits it back with / and %
                // by 4.
                code.append(ALPHABET[((latVal % GRID_ROWS) * GRID_COLUMNS + lonVal % GRID_COLUMNS).toInt()])
                latVal /= GRID_ROWS
                lonVal /= GRID_COLUMNS
            }
        } else {
            // Skip the grid part: five steps of 5 rows and of 4 columns.
            latVal /= 3125L
            lonVal /= 1024L
        }
        // Digits come out least significant first, longitude before latitude, and are reversed at
        // the end, so the separator appended after the first pair lands after the eighth digit.
        while (pos < PAIR_LENGTH) {
            code.append(ALPHABET[(lonVal % ALPHABET.length).toInt()])
            code.append(ALPHABET[(latVal % ALPHABET.length).toInt()])
            latVal /= ALPHABET.length
            lonVal /= ALPHABET.length
            if (pos == 0) code.append(SEPARATOR)
            pos += 2
        }
        val full = code.reverse().toString()
        // Short codes keep their leading digits and are padded with '0' up to the separator:
        // length 4 gives four digits, four '0' and '+'.
        val cut = if (codeLength < SEPARATOR_POSITION) {
            full.take(codeLength) + PADDING.toString().repeat(SEPARATOR_POSITION - codeLength) + SEPARATOR
        } else {
            full
        }
        // Keeps the separator: at least 9 characters, otherwise one more than the digit count.
        return cut.take(max(SEPARATOR_POSITION + 1, codeLength + 1))
    }

    /** The patch named by the code. Null unless it's a valid full code. */
    fun decode(code: String): Area? {
        if (!isFull(code)) return null
        val cleaned = upper(code).filter { it != SEPARATOR && it != PADDING }.take(MAX_DIGITS)
        val digits = cleaned.map { ALPHABET.indexOf(it).toLong() }
        var latVal = -2250000000L
        var lonVal = -1474560000L
        // Twenty times the first cell, which is 20 degrees: 500,000,000 latitude units and
        // 163,840,000 longitude units. Each step divides before adding.
        var latPlace = 10000000000L
        var lonPlace = 3276800000L
        var i = 0
        // A full valid code carries 2, 4, 6, 8 or at least 10 digits, so digits[i + 1] always
        // exists here.
        while (i < minOf(digits.size, PAIR_LENGTH)) {
            latPlace /= ALPHABET.length
            lonPlace /= ALPHABET.length
            latVal += digits[i] * latPlace
            lonVal += digits[i + 1] * lonPlace
            i += 2
        }
        while (i < digits.size) {
            latPlace /= GRID_ROWS
            lonPlace /= GRID_COLUMNS
            latVal += (digits[i] / GRID_COLUMNS) * latPlace
            lonVal += (digits[i] % GRID_COLUMNS) * lonPlace
            i++
        }
        // The high edges add the last cell size: after ten digits that is 3,125 and 1,024 units,
        // 0.000125 degree each way.
        return Area(
            latLo = latVal / LAT_PRECISION.toDouble(),
            lonLo = lonVal / LNG_PRECISION.toDouble(),
            latHi = (latVal + latPlace) / LAT_PRECISION.toDouble(),
            lonHi = (lonVal + lonPlace) / LNG_PRECISION.toDouble(),
            length = digits.size,
        )
    }

    /** Well-formed and not garbled: the characters, the separator, the padding all in the right place. */
    fun isValid(code: String): Boolean {
        if (code.length < 2) return false
        val upper = upper(code)
        val sep = upper.indexOf(SEPARATOR)
        if (sep < 0 || sep != upper.lastIndexOf(SEPARATOR) || sep % 2 != 0 || sep > SEPARATOR_POSITION) return false
        // In a full code the first digit covers 20 degrees of latitude (9 values) and the second
        // 20 of longitude (18 values).
        if (sep == SEPARATOR_POSITION && (ALPHABET.indexOf(upper[0]) > 8 ||
                ALPHABET.indexOf(upper[1]) > 17)) return false
        var padding = false
        for (idx in 0 until sep) {
            val c = upper[idx]
            if (ALPHABET.indexOf(c) < 0 && c != PADDING) return false
            if (padding) {
                if (c != PADDING) return false
            } else if (c == PADDING) {
                // Padding is allowed only in full-position codes, must start on a pair boundary,
                // and runs up to the separator.
                if (sep < SEPARATOR_POSITION || idx != 2 && idx != 4 && idx != 6) return false
                padding = true
            }
        }
        if (upper.length > sep + 1) {
            // A padded code ends at the separator, and a single digit after it is not allowed.
            if (padding || upper.length == sep + 2) return false
            for (idx in sep + 1 until upper.length) if (ALPHABET.indexOf(upper[idx]) < 0) return false
        }
        return true
    }

    /** Valid and with the separator in its full position: the code names a patch on its own. */
    fun isFull(code: String): Boolean = isValid(code) && code.indexOf(SEPARATOR) == SEPARATOR_POSITION

    /** The patch and its centre. */
    data class Area(val latLo: Double, val lonLo: Double, val latHi: Double, val lonHi: Double, val length: Int) {
        /**
         * Capped so a cell on the north or east edge doesn't report a centre beyond 90 or 180.
         */
        val center: Spot
            get() = Spot(
                minOf(latLo + (latHi - latLo) / 2, 90.0),
                minOf(lonLo + (lonHi - lonLo) / 2, 180.0),
            )
    }

    /** Upper case for ASCII letters only; every other character stays as it is. */
    private fun upper(value: String): String =
        String(CharArray(value.length) { idx -> value[idx].let { if (it in 'a'..'z') it - 32 else it } })

    private const val SEPARATOR_POSITION = 8
    private const val PADDING = '0'
    private const val GRID_ROWS = 5
    private const val GRID_COLUMNS = 4
    private const val MAX_DIGITS = 15
    private const val LAT_PRECISION = 2500L * 10000L
    private const val LNG_PRECISION = 8192000L
    const val DEFAULT_LENGTH = 10
}
