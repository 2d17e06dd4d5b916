/*
 * Stores a DownloadState as an INTEGER column through its value() and reads it back with
 * DownloadState.valueOf; null passes through unchanged both ways.
 */
package com.rensania.accelerator.util.download;

import android.database.Cursor;

import org.xutils.db.converter.ColumnConverter;
import org.xutils.db.sqlite.ColumnDbType;

/**
 * DownloadState <-> INTEGER column (registered in DbUtils).
 */
public class DownloadStateConverter implements ColumnConverter<DownloadState> {

    @Override
    public DownloadState getFieldValue(Cursor cursor, int index) {
        // Checks isNull first, since getInt reads a null column as 0.
        return cursor.isNull(index) ? null : DownloadState.valueOf(cursor.getInt(index));
    }

    @Override
    public Object fieldValue2DbValue(DownloadState fieldValue) {
        return fieldValue == null ? null : fieldValue.value();
    }

    @Override
    public ColumnDbType getColumnDbType() {
        return ColumnDbType.INTEGER;
    }
}
