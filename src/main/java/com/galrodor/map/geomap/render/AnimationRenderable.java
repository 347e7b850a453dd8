/*
 * Adds an optional animation task that keeps rendering requested until the task reports no more
 * frames. Each pass prepares a frame in the prolog, and in the epilog it either asks listeners to
 * check again or ends the task.
 */
package com.galrodor.map.geomap.render;

public abstract class AnimationRenderable extends Renderable {
	protected AnimationTask animation_task = null;

	public	void	clearAnimationTask() {
		animation_task = null;
	}
	public	void	setAnimationTask(AnimationTask a) {
		if(a != null) {
			animation_task = a;
			requestRendering();
		}
		else {
			animation_task = null;
		}
	}
	public AnimationTask	getAnimationTask() {
		return(animation_task);
	}
	public boolean isRenderingRequested() {
		return(animation_task != null ? true : super.isRenderingRequested());
	}
	public void renderProlog(RenderContext context, RenderEngine rengine) {
		super.renderProlog(context, rengine);
		if(animation_task != null) animation_task.prepareNextFrame(context, rengine);
	}
	public void renderEpilog(RenderContext context, RenderEngine rengine) {
		super.renderEpilog(context, rengine);
		if(animation_task != null) {
			if(animation_task.hasMoreFrames()) {
				fireRenderableEvent(new RenderableEvent(this, RenderableEvent.TYPE_CHECK_RENDER_REQUEST));
			}
			else {
				AnimationTask t = animation_task;
				// Cleared before onFinished so that a task installed from onFinished is not wiped.
				animation_task = null;
				t.onFinished();
			}
		}
	}
}
