/*
 * Declares an empty class with no fields or methods.
 */
package com.privavik.pulse.tools.delivery.workservice.ui.module;

public class AgentWebServer {
}
