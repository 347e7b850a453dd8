package com.galrodor.map.geomap.feature.loader;

import com.galrodor.debug.Profiler;
import com.galrodor.map.geomap.util.thread.Task;
import com.galrodor.map.geomap.util.thread.TaskEvent;
import com.galrodor.map.geomap.util.thread.TaskListener;
import com.galrodor.map.geomap.util.thread.WorkerThread;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Runs load requests on a WorkerThread and skips areas already loaded. Subclasses implement
 * handleRequests.
 */
public abstract class WorkerThreadFeatureLoader
	extends FeatureLoader
	implements TaskListener
{
	/** A static identifier used to report on the profiler.
	 */
	static final String PROFILER_KEY = "loading";

	protected WorkerThread worker_thread = null;
	protected Hashtable request_task_map = new Hashtable();
	protected RequestTask cur_request_task = null;
	protected boolean disposed = false;
	protected Object load_semaphor = new Object();
	protected Object handle_request_semaphor = new Object();
	protected boolean features_initialized = false;

	public WorkerThreadFeatureLoader()
	{
		super();
	}

	public WorkerThreadFeatureLoader(String name)
	{
		super(name);
	}

	public void setWorkerThread(WorkerThread worker_thread)
	{
		this.worker_thread = worker_thread;
	}

	public WorkerThread getWorkerThread()
	{
		return this.worker_thread;
	}

	public void fireLoadingStep()
	{
		this.fireFeatureLoaderEvent(new FeatureLoaderEvent(this, FeatureLoaderEvent.TYPE_LOADING_STEP));
		if (this.cur_request_task != null)
			this.cur_request_task.listener.handleRequestEvent(
				new RequestEvent(this.cur_request_task.block, RequestEvent.TYPE_REQUESTS_STEP));
	}

	/** Initialize additional data that has not been loaded so far.
	 * This could be e.g. information about a whole map or a selection
	 * of options (meta information).
	 * Give an implementation only if appropriate.
	 */
	protected void initializeFeatures()
		throws Exception
	{
	}

	/** Can be invoked by the internal loading method from time to time
	 * in order to abort a loading process.
	 * @return Whether the current process has been aborted.
	 */
	public boolean isAbortRequest()
	{
		if (this.cur_request_task == null) return false;
		return this.cur_request_task.abort;
	}

	/** Loads the given block, skipping it if all of its areas have
	 * already been loaded. Loading is serialized on load_semaphor.
	 * @param block A load-request represented by a feature load block.
	 */
	public void load(FeatureLoadBlock block)
		throws Exception
	{
		// A null result means every area of the block is already loaded. The block is still
		// registered and loadSkipped is called.
		FeatureLoadBlock request = this.filterRequests(block);
		if (request == null)
		{
			this.registerLoadedTiles(block);
			this.loadSkipped();
			return;
		}

		synchronized(this.load_semaphor)
		{
			// Initialization runs once. It is marked done and import-done is fired even on failure, so
			// a failing initializeFeatures is not retried on every load, and the exception is
			// still passed on.
			if (!this.features_initialized)
			{
				try
				{
					this.initializeFeatures();
					this.features_initialized = true;
					this.fireFeatureLoaderEvent(new FeatureLoaderEvent(this, FeatureLoaderEvent.TYPE_IMPORT_DONE));
				}
				catch(Exception e)
				{
					this.features_initialized = true;
					this.fireFeatureLoaderEvent(new FeatureLoaderEvent(this, FeatureLoaderEvent.TYPE_IMPORT_DONE));
					throw e;
				}
			}
			long start_time = 0;
			if (Profiler.enabled) start_time = System.currentTimeMillis();
			this.handleRequests(request);
			// Aborted loads are not registered, so their areas will be requested again.
			if (!this.isAbortRequest()) this.registerLoadedTiles(block);
			if (Profiler.enabled)
			{
				long time_diff = System.currentTimeMillis() - start_time;
				Profiler.output(PROFILER_KEY, time_diff,
					this.name+", heap size "+(Runtime.getRuntime().totalMemory()/1024)+"kB");
			}
		}
	}

	protected void loadSkipped()
	{
	}

	public void load(RequestTask task)
		throws Exception
	{
		// load(block) takes the same monitor again, which Java allows for the owning thread.
		// cur_request_task is cleared on both paths so isAbortRequest and getLoadStatus stop
		// seeing the task.
		synchronized(this.load_semaphor)
		{
			this.cur_request_task = task;
			try
			{
				this.load(task.block);
			}
			catch(Exception e)
			{
				this.cur_request_task = null;
				throw e;
			}
			this.cur_request_task = null;
		}
	}

	protected abstract void handleRequests(FeatureLoadBlock request)
		throws Exception;

	public synchronized void requestLoading(FeatureLoadBlock block, RequestListener listener)
	{
		// After dispose, new requests are dropped without notice.
		if (this.disposed) return;
		RequestTask task = new RequestTask(this);
		task.block = block;
		task.listener = listener;
		// The map is keyed by block, so a repeated request for one block replaces the earlier map
		// entry.
		this.request_task_map.put(block, task);
		this.worker_thread.addTask(task, this);
	}

	public synchronized void abortRequests(FeatureLoadBlock block)
	{
		Task task = (Task)this.request_task_map.get(block);
		if (task != null) this.worker_thread.abortTask(task);
	}

	public synchronized void abortAllRequests()
	{
		Enumeration tasks = this.request_task_map.elements();
		while(tasks.hasMoreElements())
		{
			RequestTask task = (RequestTask)tasks.nextElement();
			this.worker_thread.abortTask(task);
		}
	}

	public void dispose()
	{
		this.disposed = true;
		this.abortAllRequests();
	}

	public void handleTaskEvent(TaskEvent event)
	{
		RequestTask task = (RequestTask)event.task;
		// Done, aborted and error task events end a task and remove it from the map. A started
		// event is only passed on.
		if ((event.type == TaskEvent.TYPE_TASK_DONE) ||
			(event.type == TaskEvent.TYPE_TASK_ABORTED) ||
			(event.type == TaskEvent.TYPE_TASK_ERROR))
		{
			synchronized(this)
			{
				if (this.request_task_map.get(task.block) == task)
					this.request_task_map.remove(task.block);
			}
		}

		if (task.listener != null)
		{
			if (event.type == TaskEvent.TYPE_TASK_STARTED)
				task.listener.handleRequestEvent(new RequestEvent(task.block, RequestEvent.TYPE_REQUESTS_STARTED));
			else if (event.type == TaskEvent.TYPE_TASK_DONE)
				task.listener.handleRequestEvent(new RequestEvent(task.block, RequestEvent.TYPE_REQUESTS_DONE));
			else if (event.type == TaskEvent.TYPE_TASK_ABORTED)
				task.listener.handleRequestEvent(new RequestEvent(task.block, RequestEvent.TYPE_REQUESTS_ABORTED));
			else if (event.type == TaskEvent.TYPE_TASK_ERROR)
				task.listener.handleRequestEvent(new RequestEvent(task.block, event.exception));
		}
	}

	protected double getLoadProgress()
	{
		return 0.0;
	}

	protected String getLoadText()
	{
		return "Loading";
	}

	public void getLoadStatus(LoadStatus load_status)
	{
		load_status.load_progress = this.getLoadProgress();
		load_status.load_text = this.getLoadText();
		// The state is loading only while a task is being loaded.
		if (this.cur_request_task == null) load_status.load_state = LoadStatus.LOAD_STATE_IDLE;
		else load_status.load_state = LoadStatus.LOAD_STATE_LOADING;
	}

}
