/*
 * Holds a country name and country code in two public fields.
 */
package com.belbelix.caseopener.model;

public class IPLocale {

    public String country;
    public String countryCode;

}
