// Stand-in for the sibling app's identity-number check: only the member this project calls.
// Type "CN01" (resident identity card) is checked: 18 characters with a valid birth date and
// check character, or 15 digits. Other types and blank numbers give null (not checked).
package kd.sihc.soebs.business.cadre.file;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class HspmIdentityServiceImpl {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARS = "10X98765432";

    public Boolean validIdentityCardNo(Object credentialsType, String credentialsTypeNumber, String number) {
        if (!"CN01".equals(credentialsTypeNumber) || number == null || number.trim().isEmpty()) {
            return null;
        }
        String no = number.trim().toUpperCase();
        if (no.length() == 15) {
            return no.matches("\\d{15}") && validBirthday("19" + no.substring(6, 12));
        }
        if (no.length() != 18 || !no.matches("\\d{17}[\\dX]") || !validBirthday(no.substring(6, 14))) {
            return Boolean.FALSE;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (no.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_CHARS.charAt(sum % 11) == no.charAt(17);
    }

    private static boolean validBirthday(String yyyyMMdd) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            format.parse(yyyyMMdd);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
