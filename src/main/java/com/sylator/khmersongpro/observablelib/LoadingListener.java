/*
 * Both ObservableListener and ObservablePlayerListener notify through these two methods.
 */
package com.sylator.khmersongpro.observablelib;

/**
 * Told when the stored data changed and when a data load starts or ends.
 */
public interface LoadingListener {
    void onDataChanged();

    void onLoadingChanged(boolean isLoading);
}
