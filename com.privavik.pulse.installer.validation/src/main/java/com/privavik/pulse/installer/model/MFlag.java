/*
 * An empty marker: a field holding one instead of null turns an option on.
 */
package com.privavik.pulse.installer.model;

public class MFlag {

}
