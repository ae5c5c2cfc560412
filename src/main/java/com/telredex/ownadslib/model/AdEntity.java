/*
 * Groups advertised apps under an entity name. AdEntityView is the repository's snake_case form,
 * holding its apps as AdAppInfoView items that each convert through getModel.
 */
package com.telredex.ownadslib.model;

import java.util.ArrayList;
import java.util.List;

public class AdEntity {
    public String entityName;
    public ArrayList<AdAppInfo> adAppInfoList;

    public AdEntity(String entityName, ArrayList<AdAppInfo> adAppInfoList) {
        this.entityName = entityName;
        this.adAppInfoList = adAppInfoList;
    }

    /**
     * The entity as the ads repository describes it
     */
    public static class AdEntityView {
        public String entity_name;
        public List<AdAppInfo.AdAppInfoView> ad_apps;
    }
}
