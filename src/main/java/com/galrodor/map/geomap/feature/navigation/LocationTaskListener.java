/*
 * Callback that reports whether a getLocation request finished successfully.
 */
package com.galrodor.map.geomap.feature.navigation;

public interface LocationTaskListener
{
public void finished(boolean success);
}
