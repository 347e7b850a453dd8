package com.galrodor.map.geomap.gui;

/**
 * A mouse event on the map-component.
 */
public class MouseEvent
{
/* ***************************************************************** */
/* *********************** Constant definitions ******************** */
/* ***************************************************************** */

// mouse buttons
public static final int BUTTON_LEFT = 0;
public static final int BUTTON_RIGHT = 1;
public static final int BUTTON_MIDDLE = 2;
public static final int BUTTON_MULTI = 3;
public static final int BUTTON_WHEEL_UP = 4;
public static final int BUTTON_WHEEL_DOWN = 5;

// Typing the mouse event
public static final int TYPE_MOVE = 0;
public static final int TYPE_PRESS = 1;
public static final int TYPE_RELEASE = 2;
public static final int TYPE_ENTER = 3;
public static final int TYPE_EXIT = 4;
public static final int TYPE_CLICK = 5;

/* ***************************************************************** */
/* *********************** Member declarations ********************* */
/* ***************************************************************** */

public int type;
public int button;
/**
 * Point events set only this pair; pos_x2 and pos_y2 stay 0 unless a rubberband or two-point
 * constructor sets them.
 */
public double pos_x, pos_y;     // mouse position (at the beginning of rubberband)
public double pos_x2,pos_y2;    // second mouse position (end of rubberband)

/**
 * Stays 0 except in the two constructors that take a count.
 */
public int click_count = 0;

/** Default mouse event, setting the type to 0, button to 0, and the position to (0,0). */
public MouseEvent()
{ }

/** Point event, the second coord stays unset. */
public MouseEvent(double x,double y)
{
        // A point event is always a left button move.
        button = MouseEvent.BUTTON_LEFT;
        type = MouseEvent.TYPE_MOVE;
        pos_x = x;
        pos_y = y;
}

/** Rubberband event. */
public MouseEvent(double x1,double y1,double x2,double y2)
{
        // A rubberband event uses BUTTON_MULTI as its button code.
        button = MouseEvent.BUTTON_MULTI;
        type = MouseEvent.TYPE_MOVE;
        pos_x = x1;
        pos_y = y1;
        pos_x2 = x2;
        pos_y2 = y2;
}

/** Mouse event of this type. */
public MouseEvent(int type)
{
        // The button stays 0, which is BUTTON_LEFT, and the position stays (0,0).
        this.type = type;
}

public MouseEvent(int type,int button,double x1,double y1,int click_count)
{
        this.type = type;
        this.button = button;
        pos_x = x1;
        pos_y = y1;
        this.click_count = click_count;
}

public MouseEvent(int type,int button,double x1,double y1,double x2,double y2,int click_count)
{
        this.type = type;
        this.button = button;
        pos_x = x1;
        pos_y = y1;
        pos_x2 = x2;
        pos_y2 = y2;
        this.click_count = click_count;
}

/**
 * click_count is not printed.
 */
public String toString()
{
        StringBuffer buffer = new StringBuffer();

        buffer.append("MouseEvent: type=");
        buffer.append(type);
        buffer.append(" button=");
        buffer.append(button);
        buffer.append(" pos=(");
        buffer.append(pos_x);
        buffer.append(',');
        buffer.append(pos_y);
        buffer.append(")");
        buffer.append(" pos2=(");
        buffer.append(pos_x2);
        buffer.append(',');
        buffer.append(pos_y2);
        buffer.append(")");

        return(buffer.toString());
}

} // End: MouseEvent
