// Stand-in for the outside data layer's result table processor: the limit on the cells (rows x columns) of one result table.
package com.zoho.data;

public class ResultTableProcessor
{
    static volatile long maxAllowedCells = -1;

    public static void setMaxAllowedCells(long cells)
    {
        maxAllowedCells = cells;
    }
}
