/*
 * Holds a column's name, type, size, decimal digits and nullability, filled in through setters;
 * only the name, the type and the drop flag can be read back here. Setting a size also marks that
 * the column has one, so clearing that mark needs setHasSize(false) after setColumnSize.
 */
package com.elvovia.noah.entities.jdbc.metadata;

/**
 * One table column: as a field requests it, or as the database reports it.
 */
public class ColumnDescription {
    String columnName;
    String columnType;
    int columnSize;
    boolean hasSize;
    int decimalDigits;
    int nullable;
    boolean toBeDropped;

    public ColumnDescription() {
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    public void setColumnSize(int columnSize) {
        this.columnSize = columnSize;
        this.hasSize = true;
    }

    public void setDecimalDigits(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    /**
     * Sets the mark alone, without touching the stored size.
     */
    public void setHasSize(boolean hasSize) {
        this.hasSize = hasSize;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnType() {
        return columnType;
    }

    public boolean isToBeDropped() {
        return toBeDropped;
    }
}
