/*
 * Cupboard entity for a case, with the id mapped to the standard _id column. It also provides a
 * converter that stores long arrays as comma-separated TEXT and reads them back.
 */
package com.belbelix.caseopener.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.belbelix.caseopener.model.types.CaseType;

import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.convert.EntityConverter;
import nl.qbusict.cupboard.convert.FieldConverter;

public class Case implements BaseColumns {
    @Column("_id")
    public Long id;
    public String name;
    public String icon;
    public CaseType type;
    public float price;
    public long[] knife;
    public long[] guns;

    public Case() {
    }

    public Case(String name, String icon, CaseType type, float price, long[] knife, long[] guns) {
        this.name = name;
        this.icon = icon;
        this.type = type;
        this.price = price;
        this.knife = knife;
        this.guns = guns;
    }

    /**
     * Writes {3, 7, 12} as "3,7,12" and parses it back to the same three values. An empty array is
     * written as "", and on reading, "" splits to a single empty element, which is returned as
     * long[0].
     */
    public static final FieldConverter<long[]> CONVERTER_GUN_LIST = new FieldConverter<long[]>() {
        @Override
        public long[] fromCursorValue(Cursor cursor, int columnIndex) {
            String[] sArr = cursor.getString(columnIndex).split(",");
            if (sArr.length == 1 && sArr[0].isEmpty()) return new long[0];
            long[] calcArr = new long[sArr.length];
            for (int i = 0; i < calcArr.length; i++)
                calcArr[i] = Long.parseLong(sArr[i]);
            return calcArr;
        }

        @Override
        public void toContentValue(long[] longs, String key, ContentValues contentValues) {
            if (longs.length == 0)
                contentValues.put(key, "");
            else {
                StringBuilder sb = new StringBuilder();
                for (long l : longs) sb.append(l).append(",");
                // Drops the comma appended after the last value, so "3,7,12," becomes "3,7,12".
                sb.setLength(sb.length() - 1);
                contentValues.put(key, sb.toString());
            }
        }

        @Override
        public EntityConverter.ColumnType getColumnType() {
            return EntityConverter.ColumnType.TEXT;
        }
    };

}
