package app.battery.util

import java.math.BigDecimal

object DecimalRounder {

    fun roundToOneDecimal(num: Double): Double {
        // ROUND_UP rounds away from zero: 31.51 gives 31.6. BigDecimal(double) keeps the exact
        // binary value, so 0.1 becomes 0.2.
        return BigDecimal(num).setScale(1, BigDecimal.ROUND_UP).toDouble()
    }

    fun roundToTwoDecimals(value: String): Double {
        // The string is parsed exactly: "1.231" gives 1.24.
        return BigDecimal(value).setScale(2, BigDecimal.ROUND_UP).toDouble()
    }
}
