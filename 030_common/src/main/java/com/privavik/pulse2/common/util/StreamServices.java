package com.privavik.pulse2.common.util;

public class StreamServices {
}
