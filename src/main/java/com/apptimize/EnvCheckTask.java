/*
 * Refreshes the monitor's controller when run, but only while the context's dispatcher is enabled.
 */
package com.apptimize;

class EnvCheckTask implements Runnable 
{
    final EnvironmentMonitor monitor;
    final ApptimizeContext env;
    
    EnvCheckTask(final EnvironmentMonitor monitor, final ApptimizeContext env) {
        this.monitor = monitor;
        this.env = env;
    }
    
    @Override
    public void run() 
    {
        if (!this.env.getDispatcher().isEnabled()) 
        {
            return;
        }
        
        // A null controller is skipped, and the task then does nothing.
        if (monitor.controller != null)
        {
            monitor.controller.refresh();
        }
    }
}
