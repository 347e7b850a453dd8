package com.galrodor.map.geomap.render;

import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.ThreadSafeEnumeration;

import java.util.Vector;

/**
 The RenderableStack renders a list of {@link com.galrodor.map.geomap.render.Renderable}
 objects. It contains a stack representing the rendering order of a list of
 <code>Renderable</code> objects.
 */
public class RenderableStack extends Renderable implements RenderableListener {
  /**
   * Element 0 is rendered first and later elements paint over it, so the front of the stack ends
   * up underneath.
   */
  protected Vector renderables = new Vector();

/**
 * Disposes this Renderable.
 */
  public void dispose() {
    // Iteration stops at the first null returned by nextObject. Children are disposed before this
    // stack itself.
    ObjectEnumeration e = ThreadSafeEnumeration.vectorElements(renderables);
    Renderable r;
    while ((r = (Renderable)e.nextObject()) != null)
      r.dispose();
    super.dispose();
  }

/**
 * Adds a Renderable object in front of the stack.
 * The given <code>Renderable</code> is added to the front of the stack
 * rendering stack.
 * @param r The <code>Renderable</code> to add.
 * @see #removeRenderable
 */
  public void addRenderableFront(Renderable r) {
    // Unlike addRenderable there is no duplicate check here. Registering as a listener lets the
    // child's events reach handleRenderableEvent.
    r.addRenderableListener(this);
    // Index 0 is rendered first, so the new entry lies beneath all existing ones.
    renderables.insertElementAt(r, 0);
    requestRendering();
  }

/**
 * Adds a Renderable object at the end/top of the stack.
 * The given <code>Renderable</code> is added to the end/top of the stack
 * rendering stack. Calling this method with a Renderable that has
 * previously already been added has no effect.
 * @param r The <code>Renderable</code> to add.
 * @see #removeRenderable
 */
  public void addRenderable(Renderable r) {
    // The duplicate check keeps a child from being registered as a listener twice and from
    // rendering twice per pass.
    if (renderables.indexOf(r) < 0) {
      r.addRenderableListener(this);
      renderables.addElement(r);
      requestRendering();
    }
  }

/**
 * Removes a Renderable from the stack.
 * The given <code>Renderable</code> is removed from the rendering stack.
 * Calling this method with a Renderable that has previously not been added
 * has no effect.
 * @param r The <code>Renderable</code> to remove.
 * @see #addRenderable
 */
  public void removeRenderable(Renderable r) {
    // Unregistering stops a removed child from forwarding events. A redraw is requested even if r
    // was not in the stack.
    r.removeRenderableListener(this);
    renderables.removeElement(r);
    requestRendering();
  }

/**
 * Tests if a Renderable is already in the rendering stack.
 * @param r The <code>Renderable</code> to test.
 * @return <code>true</code> if the <code>Renderable</code> is in stack.
 */
  public boolean containsRenderable(Renderable r) {
    return renderables.indexOf(r) >= 0;
  }

/**
 * This method returns all Renderables of this RenderableStack.
 * @return an Enumerations of Renderables.
 */
  public ObjectEnumeration getRenderables() {
    return ThreadSafeEnumeration.vectorElements(renderables);
  }

/**
 * Callback method when the contents of a Renderable in the stack changes.
 * The event is passed on to the listeners of this stack.
 */
  public void handleRenderableEvent(RenderableEvent e) {
    fireRenderableEvent(e);
  }

/**
 * Tests if at least one Renderable requests further rendering.
 * @return true if at least one Renderable returns true in Renderable.isRenderingRequested
 * @see com.galrodor.map.geomap.render.Renderable#isRenderingRequested()
 */
  public boolean isRenderingRequested() {
    // Returns true at the first child that asks; this stack's own request is checked only when no
    // child asks.
    ObjectEnumeration e = ThreadSafeEnumeration.vectorElements(renderables);
    Renderable r;
    while ((r = (Renderable)e.nextObject()) != null)
      if (r.isRenderingRequested())
        return true;
    return super.isRenderingRequested();
  }

/**
 * Renders the data managed by this Renderable.
 * @param c The <code>RenderContext</code> to use.
 * @param engine The <code>RenderEngine</code> to use.
 */
  protected void render(RenderContext c, RenderEngine engine) {
    ObjectEnumeration e = ThreadSafeEnumeration.vectorElements(renderables);
    Renderable r;
    while ((r = (Renderable)e.nextObject()) != null)
      r.performRendering(c, engine);
  }
}
