/*
 * AWT component that draws one of two images and fires an ActionEvent carrying its command string.
 * A mouse press switches to the selected state and repaints with the selected image. A release
 * returns to the normal state and fires the action only if the release point still lies inside the
 * button. Listeners are chained with AWTEventMulticaster, and painting goes through a RenderEngine
 * that wraps the AWT Graphics.
 */
package com.galrodor.map.geomap.gui.awt.skin;

import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;

public class ImageButton
extends Component
{
   static final int STATE_NORMAL = 0;
   static final int STATE_OVER = 1;
   static final int STATE_SELECTED = 2;

   /**
    * Current visual state; paint draws nothing for any value other than STATE_NORMAL or
    * STATE_SELECTED.
    */
   int state = STATE_NORMAL;
   public RenderImage normal_image;
   RenderImage selected_image;
   transient ActionListener actionListener;

   private static final long serialVersionUID = -6440584068806172966L;
   String command;

   public ImageButton(RenderImage normal, RenderImage selected)
   throws Exception
   {
      super();
      // The button takes its size from the normal image, so a null normal image throws
      // NullPointerException here.
      setSize(normal.getWidth(),normal.getHeight());
      normal_image = normal;
      selected_image = selected;
      // Enabling mouse events makes AWT deliver them to processMouseEvent even when no
      // MouseListener is registered.
      enableEvents(AWTEvent.MOUSE_EVENT_MASK);
   }
   
   public ImageButton(RenderImage normal, RenderImage selected, String command)
   throws Exception
   {
      super();
      setSize(normal.getWidth(),normal.getHeight());
      this.command = command;
      normal_image = normal;
      selected_image = selected;
      enableEvents(AWTEvent.MOUSE_EVENT_MASK);
   }

   /**
    * The parameter is a RenderImage, not a java.awt.Image, so this does not override
    * ImageObserver.imageUpdate. Once ALLBITS is set it repaints and returns false, meaning no
    * further updates are needed; otherwise it returns true.
    */
   public boolean imageUpdate(RenderImage img, int infoflags, int x, int y, int width, int height)
   {
      boolean result;
      if ((infoflags & ImageObserver.ALLBITS) != 0)
      {
         repaint();
         result = false;
      }
      else
      {
         result = true;
      }
      return result;
   }
   
   public void update(Graphics g)
   {
	   paint(g);
   }

   public void paint(Graphics g)
   {
      paint(new RenderEngineGraphics(g,getWidth(),getHeight()));
   }

   public Dimension getPreferredSize()
   {
      return normal_image != null
         ? new Dimension(normal_image.getWidth(), normal_image.getHeight())
         : super.getPreferredSize();
   }

   public void paint(RenderEngine engine)
   {
      if (state == STATE_NORMAL)
         engine.renderImage(normal_image,0,0);
      else if (state == STATE_SELECTED)
         engine.renderImage(selected_image,0,0);
   }

  public synchronized void addActionListener(ActionListener l)
  {
    // Null listeners are ignored; others are appended to the multicaster chain held in
    // actionListener.
    if (l != null) actionListener = AWTEventMulticaster.add(actionListener, l);
  }
  public synchronized void removeActionListener(ActionListener l)
  {
    if (l != null)
    	actionListener = AWTEventMulticaster.remove(actionListener, l);
  }
  protected void processEvent(AWTEvent e)
  {
    // ActionEvents go to the listener chain, and every other event goes to the default Component
    // handling.
    if (e instanceof ActionEvent)
       processActionEvent((ActionEvent) e);
    else
       super.processEvent(e);
  }
  protected void processActionEvent(ActionEvent e)
  {
    if (actionListener != null) actionListener.actionPerformed(e);
  }
  /**
   * Only presses and releases are handled, and super is never called, so registered MouseListeners
   * receive none of these events.
   */
  public void processMouseEvent(MouseEvent e)
  {
      if (e.getID() == MouseEvent.MOUSE_PRESSED)
      {
         state = STATE_SELECTED;
         repaint();
      }
      else if (e.getID() == MouseEvent.MOUSE_RELEASED)
      {
         state = STATE_NORMAL;
         // Dragging off the button before release resets the image but fires no action.
         if (contains(e.getX(),e.getY()))
            processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
         repaint();
      }
  }
}
