/*
 * Declares the IM service permission name as a string constant.
 */
package com.meltaria.tribapp;

public final class Manifest
{
    public static final class permission
    {
        public static final String TRIBM_SERVICE="com.meltaria.tribapp.im.TRIBM_SERVICE";
    }
}
