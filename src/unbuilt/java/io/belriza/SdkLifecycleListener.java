package io.belriza;

/**
 * Methods given a BaseBelriZaSdk receive the instance; onResume, onStop and onDetach take no
 * arguments.
 */
interface SdkLifecycleListener {

    void onAttach(BaseBelriZaSdk sdk);

    String getSessionToken(BaseBelriZaSdk sdk);

    void onDetach();

    void onStart(BaseBelriZaSdk sdk);

    void onResume();

    void onStop();
}
