package com.sybemex.bsalerts.bsalerts;

/**
 * A step that runs once a call has finished. It is also a Runnable, so NotificationsManager takes
 * it wherever a Runnable callback is taken.
 */
public interface CompletionHandler extends Runnable
{
    void handle();

    @Override
    default void run()
    {
        handle();
    }
}
