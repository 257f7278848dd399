package app.network;

import android.app.Activity;

import java.util.ArrayList;

import org.json.JSONObject;

import session.PreferencesCleaner;

/**
 * Hands the agenda answers (QueryAgenda) to the screen that asked for them. The Activity
 * constructor registers the parent Activity as the first listener.
 */
public final class AgendaLoader extends ObservableBase<AgendaLoader.AgendaCallbacks> {

    public AgendaLoader(Activity parent) {
        super(parent);
    }

    public interface AgendaCallbacks extends PreferencesCleaner.SessionErrorListener {
        void onAgendaLoaded(ArrayList days);

        void appendTestDriveItems(ArrayList days);

        void onAvailableVehiclesLoaded(ArrayList days);

        void appendAvailabilityItems(ArrayList days);

        void onDealershipsLoaded(JSONObject json);

        void onDataCleared();
    }
}
