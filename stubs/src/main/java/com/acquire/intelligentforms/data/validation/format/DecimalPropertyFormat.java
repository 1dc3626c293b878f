/* Stand-in for the forms host: formats a decimal amount for display with given symbols. */
package com.acquire.intelligentforms.data.validation.format;

import java.math.BigDecimal;

public class DecimalPropertyFormat
{
    /** Groups the integer digits by three with the digit group symbol and keeps the decimals. */
    public static String formatForClient(String p_value, String p_decimalSymbol, String p_digitGroupSymbol)
    {
        String plain = new BigDecimal(p_value.trim()).toPlainString();
        String sign = plain.startsWith("-") ? "-" : "";
        String digits = plain.substring(sign.length());
        int point = digits.indexOf('.');
        String integer = point < 0 ? digits : digits.substring(0, point);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < integer.length(); i++)
        {
            if (i > 0 && (integer.length() - i) % 3 == 0)
            {
                result.append(p_digitGroupSymbol);
            }
            result.append(integer.charAt(i));
        }
        if (point >= 0)
        {
            result.append(p_decimalSymbol).append(digits.substring(point + 1));
        }
        return sign + result;
    }
}
