package com.galrodor.map.geomap.render;

/**
 * An AnimationTask for animations of a given duration.
 */
public abstract class TimedAnimationTask extends AnimationTask { 
/** Duration of the animation in ms. */
  protected long duration = 0;
  /**
   * This stays -1 only until the constructor sets it to the current time.
   */
  protected long start_time = -1;
  protected boolean done = false;
  
  int frames = 0;
  
/**
 * Constructs an AnimationTask and sets the start time to to now.
 */
  public TimedAnimationTask(AnimationRenderable a) {
    super(a);
    setStartTimeNow();
  }
  
/**
 * Sets the duration of the animation in ms.
 */
  public void setDuration(long duration) {
    this.duration = duration;
  }
  
/**
 * Resets the starting time.
 */
  public void setStartTimeNow() {
    // This does not clear done, so a finished task stays finished.
    start_time = System.currentTimeMillis();
  }

/**
 * Prints average frame rate.
 * Does nothing in this implementation.
 */
  protected void printFPS() {
  }

/**
 * Tests if animation is done or needs more frames.
 * @return <code>true</code> if animation done.
 */
  public boolean hasMoreFrames() {
    return !done;
  }

/**
 * Prepares the next frame.
 * Computes the frame (in)dependent progress state and calls the abstract
 * callback.
 * @param context The RenderContext to use.
 * @param engine The RenderEngine to use.
 * @see #hasMoreFrames
 */
  public void prepareNextFrame(RenderContext context, RenderEngine engine) {
    if (!done) {
      frames++;
      long t = System.currentTimeMillis();
      // Example: with duration 500 and 250 ms elapsed, progress is 0.5.
      long diff = t - start_time;
      double progress = (double)diff / (double)duration;
      // The value is clamped so the last callback gets exactly 1.0. After that, done makes further
      // calls do nothing.
      if (progress >= 1.0) {
        progress = 1.0;
        done = true;
      }
      prepareNextFrame(context, engine, progress, diff);
    }
  }

/**
 * Abstract callback for animation task to prepare the next frame.
 * @param context The RenderContext to use.
 * @param engine The RenderEngine to use.
 * @param progress Current progress of the animation [0.0, 1.0]
 * @param tdiff Time in ms since start of the animation.
 */
  public abstract void prepareNextFrame(RenderContext context, RenderEngine engine, double progress, long tdiff);
}
