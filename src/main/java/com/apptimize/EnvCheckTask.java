package com.apptimize;

class EnvCheckTask implements Runnable 
{
    final EnvironmentMonitor this$0;
    final ApptimizeContext val$env;
    
    EnvCheckTask(final EnvironmentMonitor this$0, final ApptimizeContext val$env) {
        this.this$0 = this$0;
        this.val$env = val$env;
    }
    
    @Override
    public void run() 
    {
        if (!this.val$env.getDispatcher().isEnabled()) 
        {
            return;
        }
        
        if (this$0.controller != null)
        {
            this$0.controller.refresh();
        }
    }
}
