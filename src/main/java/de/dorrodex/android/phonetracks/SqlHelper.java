package de.dorrodex.android.phonetracks;

import java.util.List;

public class SqlHelper {
    public static String getWhereClause(List<String> phoneNumbers) {
        String whereClause = null;

        // An empty list yields a condition that is always false, so the query returns no notes
        // instead of all of them.
        if (phoneNumbers.size() == 0) {
            // dummy where clause which will return zero items
            whereClause = "1 = 0";
        } else if (phoneNumbers.size() == 1) {
            // simple case as it's only one number
            whereClause = "phone_number = '" + escape(phoneNumbers.get(0)) + "'";
        } else {
            // We got more than one phone number -> gnarf.
            StringBuilder whereClauseBuilder = new StringBuilder(0x2000);
            whereClauseBuilder.append("phone_number = '").append(escape(phoneNumbers.get(0))).append("'");
            for (int i = 1; i < phoneNumbers.size(); i++) {
                whereClauseBuilder.append(" OR phone_number =  '").append(escape(phoneNumbers.get(i))).append("'");
            }
            whereClause = whereClauseBuilder.toString();
        }
        return whereClause;
    }

    // Doubles single quotes so a value can sit inside an SQL string literal
    private static String escape(String value) {
        // A null number is concatenated into the clause as the text null inside quotes.
        return value == null ? null : value.replace("'", "''");
    }
}
