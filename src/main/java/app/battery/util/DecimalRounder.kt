package app.battery.util

import java.math.BigDecimal

object DecimalRounder {

    fun roundToOneDecimal(num: Double): Double {
        // ROUND_UP rounds away from zero: 31.51 gives 31.6. BigDecimal.valueOf reads the double's
        // shortest decimal form, so 31.6 stays 31.6.
        return BigDecimal.valueOf(num).setScale(1, BigDecimal.ROUND_UP).toDouble()
    }

    fun roundToTwoDecimals(value: String): Double {
        // The string is parsed exactly: "1.231" gives 1.24.
        return BigDecimal(value).setScale(2, BigDecimal.ROUND_UP).toDouble()
    }
}
