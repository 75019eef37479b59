/*
 * Pairs one grid row's column values with its selection flag.
 */
package com.zenlatec.classes;

import java.util.Map;

class GridRow
{
    Map<String, String> data;
    boolean isSelected = false;

    GridRow(Map<String, String> data)
    { this.data = data; }
}
