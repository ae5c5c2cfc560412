/*
 * Plain data holder with public fields for a case: name, price, icon, type and two long arrays.
 */
package com.belbelix.caseopener.model.views;

import com.belbelix.caseopener.model.types.CaseType;

public class CaseView {
    public String name;
    public float price;
    public String icon;
    public CaseType type;
    public long[] knife;
    public long[] guns;

}
