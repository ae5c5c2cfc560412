/*
 * Exposes one shared, fixed Date instance built from a constant millisecond value.
 */
package com.appodeal.sdk;

import java.util.Date;

public final class a_2
{
    public static final Date a = new Date(1565854931330L);
}
