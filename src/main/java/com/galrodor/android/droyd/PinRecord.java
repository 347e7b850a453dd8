/*
 * Mutable field holder for one pin, read and written directly by the pin screens.
 */
package com.galrodor.android.droyd;

public class PinRecord
{
    long id = -1;
    String label = null;
    String category = null;
    String note = null;
    String icon = null;
    long time = 0;
    double lon = 0.0, lat = 0.0;
    double scale = 0.0;
}
