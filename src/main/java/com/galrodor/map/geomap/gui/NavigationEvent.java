package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

public class NavigationEvent
{
/** Navigation Event type: a new target transform is about to be approached by animation. */
public final static int TYPE_NEW_TARGET_TRANSFORM = 0;
/** Navigation Event type: intermediate transform during animation or drag move. */
public final static int TYPE_INTERMEDIATE_TRANSFORM = 1;
/** Navigation Event type: a new transformation is set. */
public final static int TYPE_NEW_TRANSFORM = 2;

/**
 * Stays -1 when the event is built with the no-argument constructor.
 */
public int type = -1;
/**
 * Not copied; drag moves pass the live transformation, so listeners must not keep or change it.
 */
public DrawPointTransformation transform = null;

public NavigationEvent()
{
}

public NavigationEvent(int type,DrawPointTransformation transform)
{
        this.type = type;
        this.transform = transform;
}

} // End: NavigationEvent
