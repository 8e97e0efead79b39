/*
 * Gives each networking view model its own ContactRepository and NetworkingManager, both built
 * from the application, and one lifecycle observer that logs each event of a screen's lifecycle.
 * Subclasses attach it through any of the three attach methods and detach it with
 * removeLifecycleObserver on the same Lifecycle.
 */
package com.melvovio.app.modules.networking.view.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.melvovio.app.modules.networking.helper.ContactRepository;
import com.melvovio.app.modules.networking.helper.NetworkingManager;
import com.melvovio.app.utils.AppLogger;

/**
 * Base of the networking view models: the contact repository and the networking manager they
 * work through, and the watching of their screen's lifecycle (each change is logged).
 */
public class BaseViewModel extends AndroidViewModel {

    protected final ContactRepository repository;
    private final NetworkingManager networkingManager;
    /**
     * getClass() runs at each event, so the log names the concrete subclass rather than
     * BaseViewModel.
     */
    private final LifecycleEventObserver lifecycleObserver = (owner, event) ->
            AppLogger.Logger.log("Networking", getClass().getSimpleName() + ": screen " + event);

    public BaseViewModel(Application application) {
        super(application);
        repository = new ContactRepository(application);
        networkingManager = new NetworkingManager(application);
    }

    protected NetworkingManager networkingManager() {
        return networkingManager;
    }

    /**
     * On adding, the Lifecycle brings the observer up to its current state, so those catch-up
     * events are logged too.
     */
    protected void attachLifecycle(Lifecycle lifecycle) {
        lifecycle.addObserver(lifecycleObserver);
    }

    protected void addLifecycleObserver(LifecycleOwner owner) {
        attachLifecycle(owner.getLifecycle());
    }

    protected void observeEvents(LifecycleOwner owner) {
        attachLifecycle(owner.getLifecycle());
    }

    protected void removeLifecycleObserver(Lifecycle lifecycle) {
        lifecycle.removeObserver(lifecycleObserver);
    }
}
