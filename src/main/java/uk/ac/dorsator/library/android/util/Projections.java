/*
 * Builds a cursor projection array from Column objects. Each Column pairs a column name with the
 * index it is expected to have, so code reading a cursor can use pos().
 */
package uk.ac.dorsator.library.android.util;

import com.google.common.base.Preconditions;

/**
 * Utility for building projections in a less painful way.
 */
public class Projections {

    private Projections() {}




    /**
     * The output order follows the argument order, not pos(). For example,
     * projection(column(0,"a"), column(1,"b")) gives {"a","b"}, so columns must be passed in pos
     * order.
     */
    public static String[] projection(Column ...columns) {
        String [] projection = new String[columns.length];
        for (int i = 0; i < projection.length; i++) {
            projection[i] = columns[i].column();
        }
        return projection;
    }

    public static Column column(int position, String name) {
        return new DefaultColumn(position, name);
    }

    public static interface Column {
        String column();
        int pos();
    }


    /**
     * Pairs a projection column name with its position in the projection.
     */
    private static final class DefaultColumn implements Column {

        private final int mIndex;
        private final String mColumn;

        DefaultColumn(int i, String column) {
            mIndex = i;
            // A null name is rejected when the column is created.
            mColumn = Preconditions.checkNotNull(column);
        }

        @Override
        public final String column() {
            return mColumn;
        }

        @Override
        public int pos() {
            return mIndex;
        }
    }
}
