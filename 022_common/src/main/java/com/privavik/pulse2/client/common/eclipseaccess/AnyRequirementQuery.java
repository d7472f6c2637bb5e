package com.privavik.pulse2.client.common.eclipseaccess;

public class AnyRequirementQuery {
}
