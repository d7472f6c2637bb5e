/*
 * Supplies slide show image URLs in an endless cycle. The list is built from a comma-separated
 * order property whose entries name image properties, each resolved to a cached binary URL. With
 * end-of-life images enabled, the order and image properties switch to the EOL variants once the
 * configured EOL warning or EOL time has passed. The list is shuffled once at construction when
 * the randomize property is true, which is its default.
 */
package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SlideShowIterator implements Iterator<URL> {

    private List<URL> imageURLs;
    private int currentIndex;
    private final PropertyScope scope;
    private boolean randomize;
    /**
     * Read by readSlideShowImageURLs; it is still false while the first constructor runs.
     */
    boolean showEOLImages = false;
    
    public SlideShowIterator(PropertyScope scope) {
        this.scope = scope;
        this.currentIndex = 0;
        // The URL list is read here, and again by the end-of-life constructor.
        this.imageURLs = readSlideShowImageURLs(); 
        this.randomize = DelegatingPropertyService.getInstance().getBooleanProperty(
                "com.privavik.pulse.client.slideshow.randomize", scope, true);
        if (randomize) {
           Collections.shuffle(imageURLs); 
        }
    }

    public SlideShowIterator(PropertyScope scope, boolean eolImages) {
    	this(scope);
    	// The flag must be set before the second read so that the EOL property names are used and
    	// the shuffle applies to the new list.
    	this.showEOLImages = eolImages;
    	if (eolImages) {
    	    this.imageURLs = readSlideShowImageURLs();
    	    if (randomize) {
    	        Collections.shuffle(imageURLs);
    	    }
    	}
    }
    
    /**
     * True whenever any image exists, so iteration never ends on its own and callers must stop it
     * themselves.
     */
    public boolean hasNext() {
        return !imageURLs.isEmpty();
    }

    /**
     * Wraps back to the first image after the last, so with three images the indices go 0, 1, 2,
     * 0. Callers check hasNext first, since an empty list makes get(0) throw.
     */
    public URL next() {
        if (currentIndex >= imageURLs.size()) {
            currentIndex = 0;
        }
        return imageURLs.get(currentIndex++);
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    protected List<URL> readSlideShowImageURLs() {
        List<URL> imageURLs = new ArrayList<URL>(10);
        String slideShowOrder = DelegatingPropertyService.getInstance().getStringProperty(
                showEOLImages ? getImageOrderProperty() : "com.privavik.pulse.common.slideshow.order", scope, null);
        if (slideShowOrder != null) {
            // IDs are used exactly as split, so "a,b" looks up the prefix followed by a and then
            // by b; IDs with no cached binary are skipped.
            for (String id: slideShowOrder.split(",")) {
                String propertyId = (showEOLImages ? getImagePrefixProperty()  : "com.privavik.pulse.common.slideshow.image.") + id;
                URL imageURL = DelegatingPropertyService.getInstance().getBinaryCacheURL(propertyId, scope);
                if (imageURL != null) {
                    imageURLs.add(imageURL);
                }
            }
        }
        return imageURLs;   
    }
    
	private String getImagePrefixProperty() {
		String propertyId = "com.privavik.pulse.common.slideshow.image.";
		// EOL now is checked first and wins over the warning when both times have passed.
		if (isNowEOLed()){
			propertyId = "com.privavik.pulse.common.eol.now.slideshow.image.";
		} else if (isWarningAboutEOL()){
			propertyId = "com.privavik.pulse.common.eol.warning.slideshow.image.";
		}
		return propertyId;
	}

	private String getImageOrderProperty() {
		String orderProperty = "com.privavik.pulse.common.slideshow.order";
		if (isNowEOLed()){
			orderProperty = "com.privavik.pulse.common.eol.now.slideshow.order";
		} else if (isWarningAboutEOL()){
			orderProperty = "com.privavik.pulse.common.eol.warning.slideshow.order";
		}
		return orderProperty;
	}

	private boolean isWarningAboutEOL() {
		// The property holds an epoch millisecond time; a missing or non-numeric value means no
		// warning.
		String s = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.server.eol.warning", new SystemOverrideScope(), null);
		if (s==null){
			return false;
		}
		long aboutEOLTime = 0;
		try {
			aboutEOLTime = Long.valueOf(s);
		} catch (Exception e){
			return false;
		}

		// are we now EOL warning?
		if (System.currentTimeMillis() > aboutEOLTime){
			return true;
		}
		return false;
	}

	
	private boolean isNowEOLed() {
		// Same parsing as isWarningAboutEOL, applied to the end-of-life time itself.
		String s = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.server.eol.now", new SystemOverrideScope(), null);
		if (s==null){
			return false;
		}
		long EOLtime = 0;
		try {
			EOLtime = Long.valueOf(s);
		} catch (Exception e){
			return false;
		}
		
		// are we EOLed?
		if (System.currentTimeMillis() > EOLtime){
			return true;
		}
		return false;
	}

}
