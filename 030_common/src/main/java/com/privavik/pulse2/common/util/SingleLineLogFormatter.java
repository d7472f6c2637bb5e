package com.privavik.pulse2.common.util;

public class SingleLineLogFormatter {
}
