package com.inet.lib.list;

import java.util.ArrayList;

/**
 * An ordered list of pairs. Unlike a map the same first value can occur more than once.
 *
 * @param <F> the type of the first values
 * @param <S> the type of the second values
 */
public class PairList<F, S> extends ArrayList<PairList.Pair<F, S>> {

    /**
     * Serialization id of the list; it stays fixed while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * An entry of a {@link PairList}.
     *
     * @param <F> the type of the first value
     * @param <S> the type of the second value
     */
    public static class Pair<F, S> {

        /**
         * Both values are final, so a pair never changes after creation; to change an entry,
         * replace the pair in the list.
         */
        private final F first;

        private final S second;

        /**
         * Create a pair.
         *
         * @param first the first value
         * @param second the second value
         */
        public Pair( F first, S second ) {
            // No null check, so either value may be null.
            this.first = first;
            this.second = second;
        }

        /**
         * The first value.
         *
         * @return the value
         */
        public F getFirst() {
            return first;
        }

        /**
         * The second value.
         *
         * @return the value
         */
        public S getSecond() {
            return second;
        }
    }
}
