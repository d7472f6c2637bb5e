package com.privavik.pulse2.client.properties;

public class BinaryProperty {
}
