/*
 * Self-rescheduling loop that feeds simulated fixes while the simulator has listeners.
 */
package com.galrodor.map.geomap.gui.guidance;

class RouteFixRunnable implements Runnable{
	private RouteSimulator simulator;

	public RouteFixRunnable(RouteSimulator simulator){
		this.simulator = simulator;
	}
	
	public void run(){
		if(simulator.listener!=null){
			simulator.insertLocation();
			// Targets one fix per second: 150 ms spent since insertTime leaves an 850 ms delay.
			long delay = 1000L - (System.currentTimeMillis() - this.simulator.insertTime);
			if(delay<0) delay = 0;
			if(this.simulator.listener!=null)
				this.simulator.mapComponent.asyncExec(this, (int)delay);
		}
	}
}
