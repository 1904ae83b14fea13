/*
 * Small generic helpers for building lists, maps and sets, joining collections into strings, and
 * composing list and cursor transforms. Function is the core type: map, filter, mapCursor and
 * chain all return Function objects, so transforms can be built first and applied later, and then
 * links them in order. The cursor helpers walk rows from the first one. doMap also runs the
 * Procedure's postProcess hook once after the rows and always closes the cursor. Pair and
 * StringPair carry two values and feed toMap.
 */
package com.obnetra.android.utilities;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import junit.framework.Assert;

public class CollectionUtils {

        /**
         * Returns the varargs array itself, which gives a typed array literal; for example,
         * array("a", "b") gives a String[] of length 2.
         */
        public static <T> T[] array(T... something) {
                return something;
        }

        public static <T> ArrayList<T> newList() {
                return new ArrayList<T>();
        }

        /**
         * Copies the values in order into a new list sized to fit, so later changes to the list
         * leave the array alone.
         */
        public static <T> ArrayList<T> newList(T... values) {
                ArrayList<T> list = new ArrayList<T>(values.length);
                for (T val : values) {
                        list.add(val);
                }
                return list;
        }


        public static <T1, T2> HashMap<T1, T2> newMap() {
                return new HashMap<T1, T2>();
        }


        /**
         * Reads the arguments as key, value, key, value. With an odd count the last element is
         * dropped, so newMap(a, b, c) maps only a to b. A repeated key keeps the value from its
         * later pair.
         */
        public static <T> HashMap<T, T> newMap(T... pairs) {
                HashMap<T, T> map = new HashMap<T, T>();
                for (int i = 0; i < pairs.length / 2; i++) {
                        map.put(pairs[2 * i], pairs[2 * i + 1]);
                }
                return map;
        }

        public static <T> HashSet<T> newSet() {
                return new HashSet<T>();
        }

        /**
         * The returned function builds a new list by applying function to each element in order
         * and leaves the input list unchanged.
         */
        public static<T, R> Function<List<T>, List<R>> map(final Function<T, R> function) {
                return new Function<List<T>, List<R>>() {
                        @Override
                        public List<R> apply(List<T> list) {
                                List<R> results = CollectionUtils.newList();
                                for (T elem : list) {
                                        results.add(function.apply(elem));
                                }

                                return results;
                        }
                };
        }

        /**
         * A Filter already is a Function from list to list, so it is returned as is and can be
         * used beside map and chain.
         */
        public static<T> Function<List<T>, List<T>> filter(final Filter<T> filter) {
                return filter;
        }

        /**
         * Reads rows only from a non-null, open cursor that has a first row; otherwise the result
         * is an empty list. The cursor is moved but not closed. Because function receives the same
         * cursor object for every row, it must read the current row's values rather than keep the
         * cursor.
         */
        public static<R> Function<Cursor, List<R>> mapCursor(final Function<Cursor, R> function) {
                return new Function<Cursor, List<R>>() {
                        @Override
                        public List<R> apply(Cursor c) {
                                List<R> results = CollectionUtils.newList();
                                if (c != null && !c.isClosed() && c.moveToFirst()) {
                                        do {
                                                results.add(function.apply(c));
                                        } while (c.moveToNext());
                                }
                                return results;
                        }
                };

        }


        /**
         * Asserts that the cursor is open, runs operation on every row, then calls postProcess
         * once. The cursor is closed in all cases, so the caller must not use it afterward. Any
         * Throwable inside the try is logged and swallowed, so a failing row also skips
         * postProcess.
         */
        public static<R> void doMap(Procedure<Cursor> operation, Cursor cursor) {
            Assert.assertFalse(cursor == null || cursor.isClosed());
            try {
                if (cursor.moveToFirst()) {
                    do {
                        operation.apply(cursor);
                    } while (cursor.moveToNext());
                }
                operation.postProcess();
            } catch (Throwable throwable) {
                QLog.e(CollectionUtils.class.getSimpleName(), "Unhandled exception", throwable);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }


        }

        /**
         * Appends each element followed by the separator, then deletes the final separator; for
         * example, ", " and [1, 2, 3] give "1, 2, 3". A null collection, a null separator or an
         * empty collection gives an empty string.
         */
        public static <T> String str(String separator, Collection<T> collection) {
                StringBuilder sb = new StringBuilder();
                if (collection != null && separator != null && !collection.isEmpty()) {
                        for (T t : collection) {
                                sb.append(t).append(separator);
                        }
                        sb.delete(sb.length() - separator.length(), sb.length());
                }
                return sb.toString();

        }

        /**
         * Returns null for a null or empty list, which callers can't tell apart from a list whose
         * first element is null.
         */
        public static <T> T first(ArrayList<T> list) {
                if (list == null || list.size() <= 0) {
                        return null;
                } else {
                        return list.get(0);
                }
        }


        public static <A, B> Pair<A, B> pair(A a, B b) {
                return new Pair<A, B>(a, b);        
        }

        /**
         * When two pairs share a first value, the later pair's second value wins.
         */
        public static <A, B, P extends Pair<A, B>> HashMap<A, B> toMap(List<P> pairs) {
                HashMap<A, B> map = newMap();
                for (P pair : pairs) {
                        map.put(pair.first(), pair.second());
                }
                return map;
        }


        /**
         * The composed function applies first and feeds its result to then; for example, chaining
         * parse with doubling on "4" gives 8.
         */
        public static <A, B, C> Function<A, C> chain(final Function<A, B> first, final Function<B, C> then) {
                return new Function<A, C>() {
                                @Override
                                public C apply(A a) {
                                        return then.apply(first.apply(a));
                                }
                };
        }

        public static abstract class Function<A, B> {
                public abstract B apply(A a);

                /**
                 * f.then(g) gives a function that applies f before g, so transforms can be chained
                 * fluently.
                 */
                public <C> Function<A, C> then(Function<B, C> then) {
                        return CollectionUtils.chain(this, then);
                }
        }

        public static abstract class Filter<T> extends Function<List<T>, List<T>> {
            public abstract List<T> apply(List<T> checkList);                        
        }

        public static class StringPair extends Pair<String, String> {
                public StringPair(String first, String second) {
                        super(first, second);
                }
        }

        public static class Pair<A, B> {

                private A first;

                private B second;

                public Pair(A a, B b) {
                        first = a;
                        second = b;
                }

                public A first() {
                        return first;
                }

        public B second() {
                return second;
        }
    }

    /**
     * Callback for doMap: apply runs once per cursor row, and postProcess, which does nothing by
     * default, runs once after all rows.
     */
    public static abstract class Procedure<T> {
        public abstract void apply(T input);
        public void postProcess() {}
    }

}
