/*
 * Subclasses GunType without adding any fields or methods.
 */
package com.belbelix.caseopener.model.views;

import com.belbelix.caseopener.model.GunType;

public class GunTypeView extends GunType{
}
