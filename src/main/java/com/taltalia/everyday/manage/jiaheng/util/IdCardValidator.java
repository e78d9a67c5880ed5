/*
 * Validates an id number in three stages, each returning false on failure: a regex for the overall
 * shape, a strict parse of the embedded birth date, and a weighted checksum whose remainder
 * indexes CHECK_CHARS. The only state is the two constant tables, and each call builds its own
 * date format.
 */
package com.taltalia.everyday.manage.jiaheng.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Checks an 18-digit resident id card number: 17 digits and a digit or X, a birth date
 * (yyyyMMdd at positions 7-14) that exists and is not in the future, and the ISO 7064 MOD 11-2
 * check digit. Null or empty input is invalid.
 */
public class IdCardValidator {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARS = "10X98765432";

    public boolean validate(String idCard) {
        if (idCard == null || !idCard.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Non-lenient parsing makes impossible dates such as 20230230 throw ParseException instead
        // of rolling over into March.
        format.setLenient(false);
        try {
            Date birthday = format.parse(idCard.substring(6, 14));
            if (birthday.after(new Date())) {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
        }
        // Remainder 0 maps to '1', 2 maps to 'X' and 10 maps to '2'. A lowercase x passes the
        // regex and is uppercased here before the comparison.
        return Character.toUpperCase(idCard.charAt(17)) == CHECK_CHARS.charAt(sum % 11);
    }
}
