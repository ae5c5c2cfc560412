/*
 * Three case categories, each with a string resource id for its title.
 */
package com.belbelix.caseopener.model.types;

import com.belbelix.caseopener.R;

public enum  CaseType {

    CASES(R.string.case_type_case),
    SOUVENIRS(R.string.case_type_souvenirs),
    SPECIAL(R.string.case_type_special);

    public final int title;

    CaseType(int title) {
        this.title = title;
    }

}
