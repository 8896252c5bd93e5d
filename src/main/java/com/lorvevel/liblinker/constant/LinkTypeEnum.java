/*
 * Names the kinds of physical link: SPP or GATT, or UNKNOWN.
 */
package com.lorvevel.liblinker.constant;

public enum LinkTypeEnum {
    UNKNOWN,
    SPP,
    GATT
}
