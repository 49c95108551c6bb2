/*
 * Gives access to the current banner notification and clears it.
 */
package com.valbevan.fusionreactor.notifications;

public interface IBannerService {
    enum BannerPriority {
        INFO, WARN, ERROR
    }

    INotification getBanner();

    void clearBanner();

}
