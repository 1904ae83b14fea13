/*
 * Builds SQL selection strings by appending to one StringBuilder through chained calls, starting
 * with where(field) and ending with toString. Each method appends its operator and value in call
 * order, with no grouping or parentheses. The String comparison methods wrap values in single
 * quotes and double any embedded quote. and, or and in insert their values as given.
 */
package com.obnetra.android.utilities;

import java.util.Collection;

public class CursorUtils {
        
    public static Where where(Object field) {
        return new Where(field);
    }

    public static class Where {
        private StringBuilder clause;

        public Where(Object field) {
            clause = new StringBuilder();
            clause.append(field);
        }

        public Where notlike(String value) {
            clause.append(" not like '");
            // Doubling quotes keeps the value a single SQL literal; for example, O'Neil becomes
            // 'O''Neil'.
            clause.append(value.replaceAll("'", "''"));
            clause.append("'");
            return this;
        }
        
        public Where eq(String value) {
            clause.append(" = '");
            clause.append(value.replaceAll("'", "''"));
            clause.append("'");
            return this;
        }
        
    	public Where noteq(String value) {
            clause.append(" <> '");
            clause.append(value.replaceAll("'", "''"));
            clause.append("'");
            return this;
        }

        public Where noteq(int value) {
            clause.append(" <> ");
            clause.append(value);
            return this;
        }

        public Where neq(String value) {
            clause.append(" != '");
            clause.append(value.replaceAll("'", "''"));
            clause.append("'");
            return this;
        }

        public Where eq(Long value) {
            clause.append(" = ");
            clause.append(value);
            return this;
        }

        public Where eq(int value) {
            clause.append(" = ");
            clause.append(value);
            return this;
        }
        
        /**
         * The value is appended as is, so it must already be a full condition; for example,
         * where("a").eq(1).and("b = 2") gives "a = 1 AND b = 2".
         */
        public Where and(String value) {
            clause.append(" AND ");
            clause.append(value);
            return this;
        }
             
        public Where or(String value) {
            clause.append(" OR ");
            clause.append(value);
            return this;
        }
        
        /**
         * Values are joined with CollectionUtils.str and inserted without quotes, so [1, 2] gives
         * " IN (1, 2)" and an empty collection gives " IN ()".
         */
        public <T> Where in(Collection<T> values) {
            clause.append(" IN (");
            clause.append(CollectionUtils.str(", ", values));
            clause.append(")");
            return this;
        }
        
        public String toString() {
            return clause.toString();
        }
    }
    
}
