package com.belnemex.yi.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtils {

    private static final int SCALE = 2;

    /**
     * Rounds down to two places, so a ratio below 1 never becomes 1.
     */
    public static double divide(double v1, double v2) {
        // DOWN cuts toward zero: 2 by 3 gives 0.66, and -2 by 3 gives -0.66. A zero v2 throws
        // ArithmeticException.
        return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), SCALE, RoundingMode.DOWN).doubleValue();
    }

    /**
     * Rounds half up to two places, so a float such as 0.29f times 100 gives 29.
     */
    public static double multiplication(double v1, double v2) {
        return BigDecimal.valueOf(v1).multiply(BigDecimal.valueOf(v2)).setScale(SCALE, RoundingMode.HALF_UP).doubleValue();
    }
}
