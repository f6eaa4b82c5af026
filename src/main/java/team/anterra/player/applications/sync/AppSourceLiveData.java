package team.anterra.player.applications.sync;

import androidx.lifecycle.MutableLiveData;

import team.anterra.player.applications.catalog.AppSource;

/**
 * Carries one loaded app source into AppGroups.
 */
public class AppSourceLiveData extends MutableLiveData<AppSource> {
}
