package com.privavik.pulse.tools.delivery.admin.model;

/**
 * Indicates that the first object in a list/tree is to be selected when
 * available.
 * 
 */
public class FirstObjectAvailable {

}
