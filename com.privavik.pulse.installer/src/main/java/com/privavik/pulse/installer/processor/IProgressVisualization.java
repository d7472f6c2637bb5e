package com.privavik.pulse.installer.processor;

import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.IScopedContextProvider;

/**
 * What a progress module offers a processor beyond the progress monitor.
 */
public interface IProgressVisualization {

	void showNotification(ImageKey smallIcon, TextKey title, ImageKey largeIcon, TextKey message, Runnable cancelCallback,
			IScopedContextProvider contextProvider);

	void hideNotification();

	void showDetails(String details);
}
