/*
 * Builds the two V2Ray screen view models, handing each the application; asking for any other
 * class throws IllegalArgumentException.
 */
package app.java.ang.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.java.ang.api.repository.AppRepository;

public class ViewModelProviderFactory implements ViewModelProvider.Factory {
    private final Application application;

    public ViewModelProviderFactory(Application application, AppRepository repository) {
        this.application = application;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Classes are compared exactly, so a subclass of either model falls through to the
        // exception.
        if (modelClass == ConnectViewModel.class) {
            return modelClass.cast(new ConnectViewModel(application));
        }
        if (modelClass == SplashViewModel.class) {
            return modelClass.cast(new SplashViewModel(application));
        }
        throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }
}
