package com.tordezo.coolchat.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathExtend {

    /**
     * v1 / v2 as text with exactly scale decimal places, rounded half up: 1250 / 100 gives "12.50".
     */
    public static String divide(double v1, double v2, int scale) {
        return new BigDecimal(Double.toString(v1))
                .divide(new BigDecimal(Double.toString(v2)), scale, RoundingMode.HALF_UP)
                .toPlainString();
    }
}
