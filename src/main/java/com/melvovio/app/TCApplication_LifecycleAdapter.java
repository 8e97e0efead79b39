package com.melvovio.app;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Lifecycle adapter that dispatches ON_START, ON_STOP and ON_DESTROY
 * events to the methods of a TCApplication instance.
 */
public class TCApplication_LifecycleAdapter implements GeneratedAdapter {

    final TCApplication application;

    TCApplication_LifecycleAdapter(TCApplication application) {
        this.application = application;
    }

    /**
     * Adapter for the lifecycle callbacks. Calls made for the any-event pass are ignored, and each
     * event maps to one callback.
     */
    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
   

        if (event == Lifecycle.Event.ON_DESTROY) {
            // With a logger, each callback runs only if the logger approves it, which lets it
            // block duplicate calls.
            if (!hasLogger || logger.approveCall("onAppDestroy", 1)) {
                this.application.onAppDestroy();
            }
            return;
        }
    
        // ON_STOP stops the clear timer and ON_START starts it again; a pause alone leaves it running.
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onAppBackgrounded", 1)) {
                this.application.onAppBackgrounded();
              
            }
            return;
        }

        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onAppForegrounded", 1)) {
                  this.application.onAppForegrounded();
        
            }
        }
        
        }
}
